/*
 * List-page plugin for the mps_scheduledata records that reacts to toolbar clicks, hyperlink
 * clicks and the callbacks of the dialogs it opens. A toolbar click first reads the selection
 * through getSelectId. That call also writes the selected ids, and the admitted rows' source bill,
 * entry and schedule-date data, into the page cache. The dialogs opened next, and the
 * closedCallBack handlers that run when they close, read those cache entries back, so the
 * selection step must run before any dialog opens. Handlers that change records load them, change
 * only rows that pass a status rule, save them, write operation logs built by createOpLog and
 * refresh the list. Data fetching runs an external calculation under a per-organization data
 * mutex, and export fills a template-defined sheet from the selected records.
 */
package kd.mmc.mps.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;
import kd.mmc.mps.business.helper.OperateLogHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.WorkcentreUtils;
import kd.mmc.mps.mservice.license.MpsLicense;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;

/**
 * 待排生产单-列表插件
 */
public class ScheduledataList extends AbstractListPlugin implements MpsLicense {

	private static Log log = LogFactory.getLog(ScheduledataList.class);

	/**
	 * Entity key of the listed records, used for loads, queries, the mutex key and every
	 * operation-log entry.
	 */
	private static final String MPS_SCHEDULEDATA = "mps_scheduledata";
	private static final String MPS_PROPLANSCHDEF = "mps_proplanschdef";
	private static final String MPS = "mps";
	/**
	 * Entity of the calculation log that createNewLog builds and whose id is handed to the
	 * calculation service.
	 */
	private static final String MRP_CACULATE_LOG = "mrp_caculate_log";
	private static final String PLANPROGRAMID = "planprogram.id";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Runs after the base handling and delegates to mpsPreOpen, which comes from the
		// MpsLicense interface.
		mpsPreOpen(e);
	}

	/**
	 * 当前组织默认赋值
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Only common filter columns whose field name begins with "org" and that have no default
		// are filled. The current organization is preferred when it is among the permitted
		// production organizations.
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn columnFilter = (CommonFilterColumn) filterColumn;
			if (columnFilter.getFieldName().startsWith("org")) {
				List<Object> defaultValues = filterColumn.getDefaultValues();
				if (defaultValues == null || defaultValues.size() == 0) {
					List<Long> hasPermOrg = MPSScheduleUtils.getHasPermOrg(MPS_SCHEDULEDATA, MPS);
					Set<Long> productOrg = MPSScheduleUtils.getProductOrg(hasPermOrg);
					if (productOrg.size() != 0) {
						long orgid = RequestContext.get().getOrgId();
						if (productOrg.contains(orgid)) {
							columnFilter.setDefaultValues(new Object[] { String.valueOf(orgid) });
						} else {
							// Falls back to whichever permitted production organization the set
							// yields first.
							columnFilter.setDefaultValues(new Object[] { productOrg.toArray()[0].toString() });
						}
					} else {
						getView().showTipNotification(ResManager.loadKDString("当前页面无有权限的组织，请先授权。",
								"scheduledataList_36", "mmc-mps-formplugin", new Object[0]));
						// Returning here also ends the loop, so any later org column gets no
						// default either.
						return;
					}
				}
			}
		}
	}

	/**
	 * 列表按钮事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The item key picks the action. The dialog-opening branches pass this same key to
		// showPage as the callback action id, which closedCallBack matches on.
		String itemKey = evt.getItemKey();
		// 获取数据
		if ("getdata".equals(itemKey)) {
			getModelData();
		} else if ("appoint".equals(itemKey)) {
			// 指定
			if (checkStatus()) {
				// checkStatus has just refreshed the page-cache selection that
				// appointWorkcenterOrDate later reads back as idList. The dialog opens only if
				// every selected row is pending and not abnormal.
				showPage("mps_appoint", itemKey);
			}
		} else if ("cleardate".equals(itemKey)) {
			// 清除排程日期
			cleardate();
		} else if ("markstatus".equals(itemKey)) {
			// 状态标注
			List<Long> selectId = getSelectId();
			// getSelectId was called for its side effect too: the idList it cached is what
			// markStatus loads when the dialog closes.
			if (selectId.size() != 0) {
				showPage("mps_makestatus", itemKey);
			}
		} else if ("assistschedu".equals(itemKey)) {
			// 辅助排程
			List<Long> workcentreIdList = checkData();
			// checkData, called just before, throws if the selection spans more than one work
			// centre, so mixed rows never reach the dialog. This call then refreshes the
			// page-cache lists.
			List<Long> orderData = getSelectId();
			Map<Long, String> unaccessData = getUnaccessData();
			// unAccessTips removes not-admitted ids from orderData in place, so the size check
			// below counts only admitted rows.
			String tips = unAccessTips(orderData, unaccessData);
			if (tips != null && !tips.isEmpty()) {
				getView().showTipNotification(tips);
			}
			if (orderData.size() != 0) {
				// The dialog receives the page-cache lists written by getSelectId, not orderData
				// itself.
				openAssistscheduPage(workcentreIdList);
			}

		} else if ("overallschedu".equals(itemKey)) {
			// 整单排程
			showPage("mps_pls", itemKey);
		} else if ("checknatural".equals(itemKey)) {
			// 自然约束检查
			List<Long> orderData = getSelectId();
			if (orderData.size() != 0) {
				checkNatural(orderData);
			}
		} else if ("access".equals(itemKey)) {
			// 是否准入=是
			List<Long> orderData = getSelectId();
			if (orderData.size() != 0) {
				accessData(orderData, true);
			}
		} else if ("unaccess".equals(itemKey)) {
			// 是否准入=否
			List<Long> orderData = getSelectId();
			if (orderData.size() != 0) {
				accessData(orderData, false);
			}

		} else if ("exportbylist".equals(itemKey)) {
			// The string user id of the request is parsed to a Long for the creator and user-list
			// filters below.
			Long userId = Long.parseLong(RequestContext.getOrCreate().getUserId());

			List<QFilter> filters = new ArrayList<>(4);
			// Together the filters look up an import template of the mps_scheduleplan business
			// object with the fixed number below. The template must be visible to this user
			// through its apply-scope, creator or user-list fields.
			filters.add(new QFilter("bizobject.number", "=", "mps_scheduleplan"));
			filters.add(new QFilter("templatetype", "=", "IMPT")
					.and(new QFilter("enable", "=", "1")).or(new QFilter("templatetype", "is null", null)));
			// 生产排程-待排生产单
			filters.add(new QFilter("number", "=", "mps_scheduleplan_IMPT_S"));
			filters.add(new QFilter("applyscope", "=", "0").or("creator", "=", userId)
					.or(new QFilter("applyscope", "=", "1").and("users.fbasedataid.id", "in", userId)));
			// The current user's data rule on import templates, when one exists, narrows the
			// result further.
			QFilter dataRule = DataRulePermissionUtil.getDataRule(RequestContext.get().getCurrUserId(),
					this.getView().getPageCache().get("CheckRightAppId"), "bos_importtemplate");
			if (dataRule != null) {
				filters.add(dataRule);
			}

			// At most two keys are fetched and only the first is used. With no match nothing is
			// exported and no message is shown.
			List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",
					filters.toArray(new QFilter[] {}), "", 2);
			if (pkIds.size() > 0) {
				downloadTemplate(pkIds.get(0));
			}
		} else if("setplangram".equals(itemKey)) {
			// 设置方案
			openSetPlanGramPage();
		} else if ("viewdetailconfig".equals(itemKey)) {
			// 查看详细配置
			List<Long> selectId = getSelectId();
			// Exactly one selected row is required. The count comes from getSelectId, which
			// includes rows whether or not they are admitted.
			if (selectId.size() > 1 || selectId.size() <= 0) {
				getView().showTipNotification(ResManager.loadKDString("必须选择且只能选择一行数据进行【查看详细配置】操作。",
						"MpsSchedulePlanListPlugin_4", "mmc-mps-formplugin", new Object[0]));
				return;
			}
			MPSScheduleUtils.doViewDetailConfig(getSelectedRows(), getView(), MPS_SCHEDULEDATA);
		}
	}

	/**
	 * Sets scheduledate to null on every selected record whatever its status, saves and refreshes.
	 * With no selection nothing happens.
	 */
	private void cleardate() {
		List<Long> selectId = getSelectId();
		if (selectId.size() != 0) {
			DynamicObject[] load = BusinessDataServiceHelper.load(MPS_SCHEDULEDATA, "id,scheduledate",
					new QFilter[] { new QFilter("id", "in", selectId) });
			for (DynamicObject dynamicObject : load) {
				dynamicObject.set("scheduledate", null);
			}
			SaveServiceHelper.save(load);
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * 未准入的单据
	 */
	private Map<Long, String> getUnaccessData() {
		// Maps selected record id to document number for rows whose access flag is false. The map
		// is empty when nothing is selected.
		ListSelectedRowCollection selectedRows = getSelectedRows();
		List<Long> idList = new ArrayList<>(8);
		Map<Long, String> unAccessId = new HashMap<>(8);
		if (selectedRows.size() == 0) {
			return unAccessId;
		}
		for (ListSelectedRow selectedRow : selectedRows) {
			Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
			idList.add((Long) primaryKeyValue);
		}
		// 校验是否为未准入
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(MpsAssistScheduPlugin.class.getName(), MPS_SCHEDULEDATA,
				"sourcebillid,id,sourceentryid,access,number",
				new QFilter[] { new QFilter("id", "in", idList) }, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Boolean access = row.getBoolean("access");
				if (!access) {
					unAccessId.put(row.getLong("id"), row.getString("number"));
				}
			}
		}

		return unAccessId;
	}

	/**
	 * 未准入提示信息
	 */
	private String unAccessTips(List<Long> orderData, Map<Long, String> accessMap) {
		// Iterates over a copy because orderData itself is edited inside the loop. Removing from
		// the list being iterated would throw a ConcurrentModificationException.
		List<Long> orderData_clone = new ArrayList<>(orderData);
		String tip = "";
		StringBuilder sb = new StringBuilder();
		if (accessMap.size() != 0) {
			for (Long id : orderData_clone) {
				if (accessMap.containsKey(id)) {
					// id is a Long, so List.remove(Object) removes the matching value, not the
					// element at that index.
					orderData.remove(id);
					sb.append(accessMap.get(id)).append(",");
				}
			}
			// The trailing comma is cut off before formatting; numbers A01 and A02 give "A01,A02"
			// in the message.
			tip = String.format(ResManager.loadKDString("待排产订单单据编码：%1$s为未准入数据，不参与计算。",
					"MpsSchedulePlanListPlugin_6", "mmc-mps-formplugin", new Object[0]),
					sb.substring(0, sb.length() - 1));
		}

		// An empty string is returned when every selected row is admitted, and the caller then
		// shows no tip.
		return tip;
	}

	/**
	 * 打开 设置方案 页面
	 */
	private void openSetPlanGramPage() {
		// The first value of the list's org.id filter becomes the org parameter; an empty value
		// throws before the dialog opens.
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "mps_setplangram");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		ControlFilters controlFilters = getControlFilters();
		List<Object> filter = controlFilters.getFilter("org.id");
		Object orgId = filter.get(0);
		if (orgId == null || orgId.toString().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请先选择生产组织。", "scheduledataList_2", "mmc-mps-formplugin", new Object[0]));
		}
		showParameter.setCustomParam("org", orgId.toString());
		// The calc callback opens the calculation log when the dialog returns a log id.
		showParameter.setCloseCallBack(new CloseCallBack(this, "calc"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * Asks the metadata service for the template's export layout as JSON and parses it into
	 * ExportWriterFormat objects for the exporter.
	 */
	private List<ExportWriterFormat> loadExportFormat(String entityNumber, long templateId) {
		MetadataService metaService = (MetadataService) ServiceFactory.getService(MetadataService.class);
		String formatJson = metaService.getExportWriter(entityNumber, templateId, null, null);
		return JSONObject.parseArray(formatJson, ExportWriterFormat.class);
	}

	private void downloadTemplate(Object templateId) {
		String fileName = ResManager.loadKDString("待排产订单导出数据", "DownloadTemplatePlugin_0", "bos-import",
				new Object[0]);
		// The file name gets a zero-padded month-day suffix; 5 March gives "_0305".
		LocalDate now = LocalDate.now();

		if (!StringUtils.isBlank("mps_scheduleplan")) {
			fileName = fileName + "_" + String.format("%02d", now.getMonthValue())
					+ String.format("%02d", now.getDayOfMonth());
			// The cast assumes the template primary key is a Long.
			List<ExportWriterFormat> formats = loadExportFormat("mps_scheduleplan", (Long) templateId);
			// The exporter is built on sheet1 from the template layout. setDataToSheet then fills
			// the rows below the template's field-key row.
			ListDataExporter exporter = new ListDataExporter("sheet1", formats, false);
			Map<Object, DynamicObject> scheduleData = getScheduleData();
			// getScheduleData returns null only when no row is selected.
			if (scheduleData == null) {
				getView().showTipNotification(ResManager.loadKDString("无数据导出。", "scheduledataList_31",
						"mmc-mps-formplugin", new Object[0]));
				return;
			}
			setDataToSheet(scheduleData, exporter);
			// flush writes the workbook and returns the URL of the temporary file.
			// addFilePermission registers that file, and the view then downloads it.
			String url = exporter.flush(fileName, 60);

			// 授予导出临时文件的下载权限
			addFilePermission(url, getView().getFormShowParameter().getServiceAppId(), MPS_SCHEDULEDATA,
					"4730fc9f000004ae");

			getView().download(url);
		}

	}

	/**
	 * 增加导出临时文件的操作者的读权限, 有这个配置权限，就有下载权限
	 * 
	 * @param url
	 */
	public void addFilePermission(String url, String appid, String entity, String permissionid) {

		// The temporary file id is read from the url's id parameter and becomes part of the cache
		// key.
		String tempFileId = UrlUtil.getParam(url, "id");
		Map<String, Object> refEntitiyMap = new HashMap<String, Object>(2);
		refEntitiyMap.put("entityNum", entity);
		refEntitiyMap.put("appId", appid);
		refEntitiyMap.put("permissionItemId", permissionid);
		// The map stored under TempFileCheckId:<id> ties the file to this entity, app and
		// permission item, with a timeout of 60*60*2 = 7200.
		DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("", true);
		redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 60 * 60 * 2);
	}

	/**
	 * 将待排生产单数据写入到设置好的模板
	 * 
	 * @param exporter
	 */
	private void setDataToSheet(Map<Object, DynamicObject> scheduleData, ListDataExporter exporter) {
		// Row 2 of the template holds one field key per column, such as "number" or "org.name".
		// getLastCellNum is one past the last used column index, so the inner loop covers every
		// column.
		SXSSFRow row_field = exporter.getRow(2);
		// 获取需要写入数据字段
		short lastCellNum = row_field.getLastCellNum();
		// Data rows start at row 4, one per record in the map's iteration order; three records
		// fill rows 4, 5 and 6.
		int num = 4;
		for (DynamicObject dynamicObject : scheduleData.values()) {
			SXSSFRow row = exporter.getRow(num);
			for (int i = 0; i < lastCellNum; i++) {
				// 遍历设置的模板字段，依次获取字段信息并写入指定模板
				SXSSFCell cell = row_field.getCell(i);
				String stringCellValue = cell.getStringCellValue();
				Object dataBySchedule = getDataBySchedule(stringCellValue, dynamicObject);
				// A cell that already exists in the target row is left untouched. A null value
				// still creates an empty cell.
				if (row.getCell(i) == null) {
					SXSSFCell newCell = row.createCell(i);
					if (dataBySchedule != null) {
						newCell.setCellValue(dataBySchedule.toString());
					}
				}
			}
			num++;
		}
	}

	/**
	 * Resolves one template field key against a record, returning "" whenever the property cannot
	 * be found.
	 */
	private Object getDataBySchedule(String stringCellValue, DynamicObject dynamicObject) {
		DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
		if (stringCellValue.contains(".")) {
			// 如果包含.多层取值的情况
			String[] split = stringCellValue.split("\\.");
			String s = split[0];
			// Template prefixes that differ from the entity's property names are renamed first;
			// "scheduleplan.number" reads the number of planprogram.
			if ("configuredcode".equals(s)) {
				s = "configurecode";
			} else if ("scheduleplan".equals(s)) {
				s = "planprogram";
			} else if ("totalworkcenter".equals(s)) {
				s = "totalworkcentre";
			} else if ("sourcebilltypeid".equals(s)) {
				s = "sourcebilltype";
			} else if ("datasourceid".equals(s)) {
				s = "sourcebillid";
			}
			// An unknown property and an empty reference both yield "".
			if (dynamicObjectType.getProperty(s) != null) {
				DynamicObject fieldDyn = dynamicObject.getDynamicObject(s);
				String field = split[1];
				if (fieldDyn != null) {
					// 有值则返回该字段的真实值
					return fieldDyn.get(field);
				}
				return "";
			} else {
				return "";
			}
		} else {
			// 如果不包含.单层取值的情况
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// 处理名称不一致的问题
			if ("sheduledate".equals(stringCellValue)) {
				stringCellValue = "scheduledate";
			} else if ("scheduleqty".equals(stringCellValue)) {
				// A scheduleqty column is filled from plsqty, and productionid from the record's
				// own id.
				stringCellValue = "plsqty";
			} else if ("datasourceid".equals(stringCellValue)) {
				stringCellValue = "sourcebillid";
			} else if ("sourceentryseq".equals(stringCellValue)) {
				stringCellValue = "entryseq";
			} else if ("productionid".equals(stringCellValue)) {
				stringCellValue = "id";
			}
			if (dynamicObjectType.getProperty(stringCellValue) != null) {
				Object value = dynamicObject.get(stringCellValue);
				if (value instanceof Date) {
					// 如果是定义类型是日期类，则返回以字符串形式返回：年-月-日
					return sdf.format((Date) value);
				} else if (value instanceof BigDecimal) {
					// toPlainString avoids exponent notation, so a value of 1E+3 is written as
					// 1000.
					return ((BigDecimal) value).toPlainString();
				} else {
					return dynamicObject.get(stringCellValue);
				}
			}
			return "";
		}
	}

	/**
	 * 获取导出数据
	 */
	private Map<Object, DynamicObject> getScheduleData() {
		// Returns null rather than an empty map when nothing is selected, which downloadTemplate
		// reports as no data to export.
		List<Long> selectId = getSelectId();
		if (selectId.size() == 0) {
			return null;
		}
		QFilter qFilter = new QFilter("id", "in", selectId);
		// loadFromCache returns the records keyed by primary key; only the map's values feed the
		// sheet rows.
		return BusinessDataServiceHelper.loadFromCache(MPS_SCHEDULEDATA, new QFilter[] { qFilter });
	}

	/**
	 * 准入或反准入
	 * 
	 * @param orderData
	 *            生产订单id
	 * @param isaccess
	 *            true: 准入,false:反准入
	 */
	private void accessData(List<Long> orderData, boolean isaccess) {
		// Log entries are collected here and handed to OperateLogHelper only after the records are
		// saved.
		List<Map<String, Object>> fieldsMapList = new ArrayList<>(16);
		DynamicObject[] scheduledata = BusinessDataServiceHelper.load(MPS_SCHEDULEDATA,
				"workcentre,totalworkcentre,scheduledate,number,schedustatus,abnormal,org,access,accessdate",
				new QFilter[] { new QFilter("id", "in", orderData) });
		List<DynamicObject> dnyList = new ArrayList<>(scheduledata.length);
		for (DynamicObject dynamicObject : scheduledata) {
			long orgId = dynamicObject.getDynamicObject("org").getLong("id");
			String number = dynamicObject.getString("number");
			String schedustatus = dynamicObject.getString("schedustatus");
			boolean abnormal = dynamicObject.getBoolean("abnormal");
			boolean access = dynamicObject.getBoolean("access");
			// A row is changed only if it is pending (status A), not abnormal, and its access flag
			// differs from the target. Admitting 5 rows of which 2 are already admitted changes 3.
			if ("A".equals(schedustatus) && !abnormal) {
				if ((isaccess && !access) || (!isaccess && access)) {
					// 准入或反准入
					String opreatName;
					String desc;
					String operatenum;
					if (isaccess) {
						// Admission stamps the current time; revoking it clears the date.
						dynamicObject.set("accessdate", new Date());
						opreatName = ResManager.loadKDString("准入", "scheduledataList_20", "mmc-mps-formplugin", new Object[0]);
						desc = String.format(ResManager.loadKDString("待排产计划单：%1$s准入成功。", "scheduledataList_21",
								"mmc-mps-formplugin", new Object[0]), number);
						operatenum = "access";
					} else {
						dynamicObject.set("accessdate", null);
						opreatName = ResManager.loadKDString("反准入", "scheduledataList_24", "mmc-mps-formplugin", new Object[0]);
						desc = String.format(ResManager.loadKDString("待排产计划单：%1$s反准入成功。", "scheduledataList_26",
								"mmc-mps-formplugin", new Object[0]), number);
						operatenum = "unaccess";
					}
					dynamicObject.set("access", isaccess);
					createOpLog(fieldsMapList, orgId, dynamicObject.getLong("id"), opreatName, desc, operatenum);
					dnyList.add(dynamicObject);
				}
			}
		}
		// Nothing is saved or logged when no row qualified.
		if (dnyList.size() != 0) {
			SaveServiceHelper.save(dnyList.toArray(new DynamicObject[] {}));
			OperateLogHelper.genOperateLog(fieldsMapList);
		}

		String tip;
		String successTip;
		if (isaccess) {
			tip = ResManager.loadKDString("只有单据状态=待排&批准准入=否&异常=否的数据支持准入，请检查数据。",
					"scheduledataList_22", "mmc-mps-formplugin", new Object[0]);
			successTip = ResManager.loadKDString("准入成功。", "scheduledataList_23", "mmc-mps-formplugin", new Object[0]);
		} else {
			tip = ResManager.loadKDString("只有单据状态=待排&批准准入=是&异常=否的数据支持反准入，请检查数据。",
					"scheduledataList_27", "mmc-mps-formplugin", new Object[0]);
			successTip = ResManager.loadKDString("反准入成功。", "scheduledataList_25", "mmc-mps-formplugin", new Object[0]);
		}

		// Any skipped row turns the result into the rule tip instead of success. In the example
		// above 3 != 5, so the tip shows even though 3 rows were saved.
		if (dnyList.size() != scheduledata.length) {
			getView().showTipNotification(tip);
		} else {
			getView().showSuccessNotification(successTip);
		}

		getView().invokeOperation("refresh");
	}

	/**
	 * 自然约束检查
	 */
	@SuppressWarnings("unused")
	private void checkNatural(List<Long> orderData) {
	}

	/**
	 * 打开辅助排程页面
	 * 
	 * @param workcenterIdList
	 */
	private void openAssistscheduPage(List<Long> workcenterIdList) {
		// getProductOrg throws when no main organization is selected, so the dialog never opens
		// without one.
		DynamicObject org = getProductOrg();
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "mps_assistschedu");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		// The work centre list from checkData holds at most one id and is Base64-serialized like
		// the cache entries.
		showParameter.setCustomParam("workcenterIdList", SerializationUtils.serializeToBase64(workcenterIdList));
		// These are the Base64 strings cached by the latest getSelectId call, passed through
		// without decoding.
		showParameter.setCustomParam("orderData", getPageCache().get("sourcebillidList"));
		showParameter.setCustomParam("sourcebillentryids", getPageCache().get("sourcebillentryids"));
		showParameter.setCustomParam("sourcebillentryIdToScheduData",
				getPageCache().get("sourcebillentryIdToScheduData"));
		showParameter.setCustomParam("scheduId", getPageCache().get("scheduId"));
		// orgId is sent only when the organization record was found.
		if (org != null) {
			Long orgId = org.getLong("id");
			showParameter.setCustomParam("orgId", orgId.toString());
		}
		showParameter.setCloseCallBack(new CloseCallBack(this, "calc"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 辅助排程，需要校验的数据。所选数据只能属于同一个工作中心，否则报错。
	 */
	private List<Long> checkData() {
		// The first row's work centre is recorded, and every later row must match it or the method
		// throws. An empty selection returns an empty list.
		List<Long> workcentreIdList = new ArrayList<>(1);
		List<Long> idList = getSelectId();
		if (idList.size() == 0) {
			return workcentreIdList;
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("checkstaus", MPS_SCHEDULEDATA,
				"schedustatus,abnormal,workcentre", new QFilter[] { new QFilter("id", "in", idList) }, "")) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				Long workcentreId = next.getLong("workcentre");
				// 将待排产数据所属的工作中心存入缓存，遍历后，判断是否为唯一。若不唯一，报错。
				if (workcentreIdList.size() == 0) {
					if (!workcentreIdList.contains(workcentreId)) {
						workcentreIdList.add(workcentreId);
					}
					continue;
				}
				if (!workcentreIdList.contains(workcentreId)) {
					// 若不唯一，报错。
					throw new KDBizException(ResManager.loadKDString("选择的数据存在多个工作中心，请重新选择数据。",
							"MpsScheduleSummaryPlugin_6", "mmc-mps-formplugin", new Object[0]));
				}
			}
		}
		return workcentreIdList;
	}

	/**
	 * 检查状态
	 * 
	 * @return true：数据选择正确，false：选择错误
	 */
	private boolean checkStatus() {
		// Passes only when every selected row is pending (status A) and not abnormal. The first
		// failing row shows the tip and returns false; an empty selection returns false without a
		// message.
		List<Long> idList = getSelectId();
		if (idList.size() == 0) {
			return false;
		}

		try (DataSet dataSet = QueryServiceHelper.queryDataSet("checkstaus", MPS_SCHEDULEDATA, "schedustatus,abnormal",
				new QFilter[] { new QFilter("id", "in", idList) }, "")) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				String schedustatus = next.getString("schedustatus");
				Boolean abnormal = next.getBoolean("abnormal");
				if ("A".equals(schedustatus) && !abnormal) {
					continue;
				} else {
					getView().showTipNotification(
							ResManager.loadKDString("不能指定退回、关闭或者异常的数据，请检查。", "scheduledataList_7",
									"mmc-mps-formplugin", new Object[0]));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 获取选择的行
	 * 
	 * @return 存放选中行主键的集合
	 */
	private List<Long> getSelectId() {
		// Returns the ids of all selected rows, admitted or not, while caching admitted-only data
		// for the dialogs.
		ListSelectedRowCollection selectedRows = getSelectedRows();
		List<Long> idList = new ArrayList<>(8);
		List<Long> scheduId = new ArrayList<>(8);
		List<Long> sourcebillidList = new ArrayList<>(8);
		List<Long> sourcebillentryIdList = new ArrayList<>(8);
		Map<Long, Long> sourcebillentryIdToScheduData = new HashMap<>(8);
		// With nothing selected an empty list is returned, and the page cache keeps its previous
		// entries.
		if (selectedRows.size() == 0) {
			return sourcebillidList;
		}
		for (ListSelectedRow selectedRow : selectedRows) {
			Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
			idList.add((Long) primaryKeyValue);
		}
		// 将选择的数据，只保留准入的生产订单id
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(MpsAssistScheduPlugin.class.getName(), MPS_SCHEDULEDATA,
				"sourcebillid,id,sourceentryid,access,number,scheduledate",
				new QFilter[] { new QFilter("id", "in", idList) }, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Boolean access = row.getBoolean("access");
				// Only admitted rows feed the source bill, schedule id, source entry and date
				// lists. Selecting 11, 12 and 13 with 12 not admitted caches scheduId [11, 13] but
				// returns [11, 12, 13].
				if (access) {
					sourcebillidList.add(row.getLong("sourcebillid"));
					scheduId.add(row.getLong("id"));
					sourcebillentryIdList.add(row.getLong("sourceentryid"));
					Date scheduledate = row.getDate("scheduledate");
					if (scheduledate != null) {
						// Keyed by source entry id, with the schedule date as epoch milliseconds.
						// Rows without a date are left out, and a repeated entry id keeps the last
						// date read.
						sourcebillentryIdToScheduData.put(row.getLong("sourceentryid"), scheduledate.getTime());
					}
				}
			}
		}
		// openAssistscheduPage, markStatus and appointWorkcenterOrDate read these five Base64
		// entries back, so they reflect the selection at the latest toolbar click.
		getView().getPageCache().put("idList", SerializationUtils.serializeToBase64(idList));
		getView().getPageCache().put("sourcebillidList", SerializationUtils.serializeToBase64(sourcebillidList));
		getView().getPageCache().put("scheduId", SerializationUtils.serializeToBase64(scheduId));
		getView().getPageCache().put("sourcebillentryids", SerializationUtils.serializeToBase64(sourcebillentryIdList));
		getView().getPageCache().put("sourcebillentryIdToScheduData",
				SerializationUtils.serializeToBase64(sourcebillentryIdToScheduData));
		return idList;
	}

	/**
	 * 单子欠料数量，点击后弹出标准排程版本已分配界面
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only the mateqty column is handled. Its default hyperlink action is cancelled, and the
		// mps_scheduassgined record whose scheduid equals the clicked row's key opens in a modal;
		// nothing opens when no such record exists.
		BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		String fieldName = evt.getFieldName();
		ListSelectedRow currentRow = evt.getCurrentRow();
		Object logPk = currentRow.getPrimaryKeyValue();

		if ("mateqty".equals(fieldName)) {
			args.setCancel(true);
			BillShowParameter formShowParameter = new BillShowParameter();
			formShowParameter.setFormId("mps_scheduassgined");
			DynamicObject query = QueryServiceHelper.queryOne("mps_scheduassgined", "id",
					new QFilter[] { new QFilter("scheduid", "=", logPk) });
			if (query != null) {
				formShowParameter.setPkId(query.get("id"));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(formShowParameter);
			}
		}
	}

	/**
	 * 指定、标注状态和整单排程的弹框显示
	 */
	private void showPage(String sign, String actionId) {
		// mps_pls opens in a new main tab and the other forms open as modals. actionId becomes the
		// close-callback key that closedCallBack routes on.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(sign);
		if ("mps_pls".equals(sign)) {
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		} else {
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		}
		if ("mps_appoint".equals(sign)) {
			// The appoint dialog gets the selected main organization's id; getProductOrg throws if
			// none is selected.
			DynamicObject productOrg = getProductOrg();
			formShowParameter.setCustomParam("org", productOrg.getLong("id"));
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		getView().showForm(formShowParameter);
	}

	/**
	 * 获取数据：生成运算日志并启动运算，完成后刷新列表
	 */
	private void getModelData() {

		// getProductOrg runs before the mutex is created, so a missing organization throws without
		// touching any lock.
		DynamicObject productOrg = getProductOrg();
		Long orgid = productOrg.getLong("id");
		DataMutex mutex = MutexFactory.createDataMutex();
		try {
			/** 互斥的几个处理 **/
			Map<String, String> lockInfo_botton = mutex.getLockInfo(orgid.toString(), MPS,
					MPS_SCHEDULEDATA);
			// Existing lock info for this organization on mps_scheduledata means another fetch
			// holds it. The click is then refused without acquiring the lock.
			if (lockInfo_botton != null) {
				getView().showTipNotification(
						ResManager.loadKDString("当前生产组织正在获取数据,请稍后。",
								"scheduledataList_4", "mmc-mps-formplugin", new Object[0]));
				return;

			}
			// The lock is keyed by organization id, so fetches for different organizations can run
			// side by side. Every path below releases it.
			mutex.require(orgid.toString(), MPS, MPS_SCHEDULEDATA, "getdata", true);
			// 获取计划方案的编码、id、名称
			DynamicObject planprogram = getPlanProgram();
			if (planprogram != null) {
				getView().showLoading(
						new LocaleString(
								ResManager.loadKDString("计算准备中，请稍等。",
										"MpsScheduleSummaryPlugin_1",
										"mmc-mps-formplugin", new Object[0])));
				// 生成本次运算日志
				DynamicObject caculateLog = createNewLog(planprogram, productOrg);
				// The calculation service receives the new log id, the organization id and name,
				// the key mps_scheduleplan_branch, the form name and the log entity. These match
				// the values stored on the log by createNewLog.
				String orgName = productOrg.getString("name");
				// 启动运算
				DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
						new Object[] { caculateLog.getLong("id"), null, orgid, orgName, "mps_scheduleplan_branch",
								getView().getFormShowParameter().getFormName(), MRP_CACULATE_LOG });

				// 轮询状态
				String statuc = MPSScheduleUtils.pollingStatus(caculateLog.getLong("id"));
				// pollingStatus returns the log's calculation status. "A" counts as success and
				// refreshes the list; any other status reports failure and points to the log.
				if ("A".equals(statuc)) {
					getView().invokeOperation("refresh");
					getView().showSuccessNotification(
							ResManager.loadKDString("获取成功。", "scheduledataList_28",
									"mmc-mps-formplugin", new Object[0]));
				} else {
					getView().showTipNotification(
							ResManager.loadKDString("获取失败，详情请查看运算日志。",
									"scheduledataList_34", "mmc-mps-formplugin", new Object[0]));
				}
				mutex.release(orgid.toString(), MPS_SCHEDULEDATA, "getdata");
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择计划方案。", "scheduledataList_5",
								"mmc-mps-formplugin", new Object[0]));
				mutex.release(orgid.toString(), MPS_SCHEDULEDATA, "getdata");
			}
		} catch (Exception e) {
			// 释放锁
			mutex.release(orgid.toString(), MPS_SCHEDULEDATA, "getdata");
			// The lock is released before the error is rethrown as a KDBizException that carries
			// only the message.
			throw new KDBizException(e.getMessage());
		} finally {
			// Runs on every path, including the early return, so the loading mask is hidden and
			// the mutex handle closed. A failure to close is only logged.
			getView().hideLoading();
			try {
				mutex.close();
			} catch (Exception e) {
				log.info("mutex is error");
			}
		}

	}

	/**
	 * 获取当前组织，如果没选择，则提示
	 * 
	 * @return
	 */
	private DynamicObject getProductOrg() {
		// Uses the first selected main organization and throws when none is selected.
		List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
		if (selectedMainOrgIds == null || selectedMainOrgIds.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请先选择生产组织。", "scheduledataList_2", "mmc-mps-formplugin", new Object[0]));
		}
		Long orgid = selectedMainOrgIds.get(0);
		Map<Object, DynamicObject> org_id_dy = BusinessDataServiceHelper.loadFromCache("bos_org",
				new QFilter[] { new QFilter("id", "=", orgid) });
		// A null map means the organization could not be loaded from cache.
		if (org_id_dy == null) {
			throw new KDBizException(ResManager.loadKDString("当前组织不存在。", "scheduledataList_3", "mmc-mps-formplugin", new Object[0]));
		}
		return org_id_dy.get(orgid);

	}

	/**
	 * 弹窗关闭回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Each action id matches the key given when the dialog was opened. Closing a dialog
		// without return data does nothing.
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		if ("appoint".equals(actionId)) {
			// 指定
			if (returnData != null) {
				appointWorkcenterOrDate(returnData);
			}
		} else if ("markstatus".equals(actionId)) {
			// 状态标注
			if (returnData != null) {
				markStatus(returnData);
			}
		} else if ("calc".equals(actionId) && returnData != null) {
			// The calc dialogs return the id of a calculation log as a Long.
			showLogForm((Long) returnData);
		}

	}

	/**
	 * 显示运算日志界面
	 */
	private void showLogForm(Long id) {
		// Opens the log record in edit status in a new main tab, passing the id both as primary
		// key and as a custom parameter.
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("mps_caculate_log");
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setPkId(id);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("id", id);
		getView().showForm(formShowParameter);
	}

	/**
	 * 状态标注
	 * 
	 * @param returnData
	 *            状态标注页面返回的数据，退回时需要关联订单池退回
	 */
	private void markStatus(Object returnData) {
		List<Map<String, Object>> fieldsMapList = new ArrayList<>(16);

		// idList is the selection cached by getSelectId when the mark-status button was clicked,
		// and the records are reloaded here.
		List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64(getPageCache().get("idList"));
		@SuppressWarnings("unchecked")
		Map<String, Object> returnMessage = (Map<String, Object>) SerializationUtils
				.deSerializeFromBase64(returnData.toString());
		DynamicObject[] scheduledata = BusinessDataServiceHelper.load(MPS_SCHEDULEDATA,
				"number,schedustatus,abnormal,returndate,returnreason,org,access,orderpoolid", 
				new QFilter[] { new QFilter("id", "in", idList) });
		List<DynamicObject> dnyList = new ArrayList<>(scheduledata.length);
		String operatename = ResManager.loadKDString("状态标注", "scheduledataList_13", "mmc-mps-formplugin",
				new Object[0]);
		String operatenum = "markstatus";

		Object radiogroupfield = returnMessage.get("radiogroupfield");// 状态标注
		Object renturnreason = returnMessage.get("renturnreason");// 退回原因
		for (DynamicObject dynamicObject : scheduledata) {
			long orgId = dynamicObject.getDynamicObject("org").getLong("id");
			String schedustatus = dynamicObject.getString("schedustatus");
			String number = dynamicObject.getString("number");
			// Option "1" sets rows back to pending (A), "2" returns them (C) and "3" closes them
			// (B). Each row is checked against the chosen option's own status rule.
			if ("1".equals(radiogroupfield)) {
				// 异常处理
				boolean abnormal = dynamicObject.getBoolean("abnormal");
				// 状态为关闭且异常，改为待排并清空退回日期、退回原因及异常标记。
				if (abnormal && "B".equals(schedustatus)) {
					dynamicObject.set("schedustatus", "A");
					dynamicObject.set("returndate", null);
					dynamicObject.set("returnreason", "");
					dynamicObject.set("abnormal", false);
					dnyList.add(dynamicObject);
					String desc = String.format(
							ResManager.loadKDString("待排产计划单：%1$s标注成功，标注状态：%2$s。", "scheduledataList_12",
									"mmc-mps-formplugin", new Object[0]),
							number,
							ResManager.loadKDString("待排", "scheduledataList_14", "mmc-mps-formplugin", new Object[0]));
					createOpLog(fieldsMapList, orgId, dynamicObject.getLong("id"), operatename, desc, operatenum);
				} else if (!abnormal && !"A".equals(schedustatus) && !"C".equals(schedustatus)) {
					// 非异常且状态不为待排、退回，改为待排并清空退回日期、退回原因。
					dynamicObject.set("schedustatus", "A");
					dynamicObject.set("returndate", null);
					dynamicObject.set("returnreason", "");
					dnyList.add(dynamicObject);
					String desc = String.format(
							ResManager.loadKDString("待排产计划单：%1$s标注成功，标注状态：%2$s。", "scheduledataList_12",
									"mmc-mps-formplugin", new Object[0]),
							number,
							ResManager.loadKDString("待排", "scheduledataList_14", "mmc-mps-formplugin", new Object[0]));
					createOpLog(fieldsMapList, orgId, dynamicObject.getLong("id"), operatename, desc, operatenum);
				}
			} else if ("2".equals(radiogroupfield)) {
				// 退回
				boolean access = dynamicObject.getBoolean("access");
				// 状态为待排, 并且准入=否
				if (!access && "A".equals(schedustatus)) {
					// Returned rows get no operation log yet; their log depends on the order-pool
					// write further down.
					dynamicObject.set("schedustatus", "C");
					dynamicObject.set("returndate", new Date());
					dynamicObject.set("returnreason", renturnreason);
					dnyList.add(dynamicObject);
				}
			} else if ("3".equals(radiogroupfield)) {
				// 关闭
				if (!"B".equals(schedustatus)) {
					dynamicObject.set("schedustatus", "B");
					dnyList.add(dynamicObject);
					String desc = String.format(
							ResManager.loadKDString("待排产计划单：%1$s标注成功，标注状态：%2$s。", "scheduledataList_12",
									"mmc-mps-formplugin", new Object[0]),
							number,
							ResManager.loadKDString("关闭", "scheduledataList_16", "mmc-mps-formplugin", new Object[0]));
					createOpLog(fieldsMapList, orgId, dynamicObject.getLong("id"), operatename, desc, operatenum);
				}
			}
		}
		// Collects the failure messages from order-pool writes, which are shown instead of the
		// general return tip.
		List<String> errorList = new ArrayList<>(8);
		if (dnyList.size() != 0) {
			// 退回时还需要更新订单池退回原因
			if ("2".equals(radiogroupfield)) {
				// dataToorder groups changed record ids by order-pool id, idToorder finds a record
				// by its id, and map holds one return reason per pool.
				Map<Long, Set<Long>> dataToorder = new HashMap<>(8);
				Map<Long, DynamicObject> idToorder = new HashMap<>(8);
				Map<Long, String> map = new HashMap<>(8);
				for (DynamicObject o : dnyList) {
					// 订单池id
					Long orderpoolid = o.getLong("orderpoolid");
					// Records without an order-pool id (null or 0) stay in the save list but are
					// not grouped, so they get no operation log.
					if (orderpoolid == null || orderpoolid == 0) {
						continue;
					}
					String returnreason = o.getString("returnreason");
					// When several records share a pool, the reason of the last one read is kept.
					map.put(orderpoolid, returnreason);
					// 以订单池id为key，收集待排id
					if (dataToorder.containsKey(orderpoolid)) {
						Set<Long> longs = dataToorder.get(orderpoolid);
						longs.add(o.getLong("id"));
					} else {
						Set<Long> longs = new HashSet<>(8);
						longs.add(o.getLong("id"));
						dataToorder.put(orderpoolid, longs);
					}
					idToorder.put(o.getLong("id"), o);

				}
				// 需要修改的订单池id-退回原因
				if (map.size() != 0) {
					// 退回失败的订单池
					List<Long> orderPoolIds = new ArrayList<>(8);
					// The helper returns pool id mapped to a failure message for the pools it
					// could not update; an empty map means every pool was updated.
					Map<Long, String> longStringMap = MPSScheduleUtils.writeOrderPool_return(map);
					if (longStringMap.size() != 0) {
						// 找出退回失败的订单池
						for (Map.Entry<Long, String> mapEntry : longStringMap.entrySet()) {
							Long key = mapEntry.getKey();
							Set<Long> longs = dataToorder.get(key);
							if (longs != null) {
								orderPoolIds.add(key);
							}
						}
					}
						// Records of failed pools are dropped from the save list and reported.
						// With pools P1 and P2 each holding one record and P2 failing, only P1's
						// record is saved and logged.
						for (Map.Entry<Long, Set<Long>> mapEntry : dataToorder.entrySet()) {
							// 订单池id
							Long orderpoolId = mapEntry.getKey();
							// 待排数据id
							Set<Long> value = mapEntry.getValue();
							if (orderPoolIds.contains(orderpoolId)) {
								// 不成功
								for (Long id : value) {
									DynamicObject dynamicObject = idToorder.get(id);
									dnyList.remove(dynamicObject);
									String desc = String.format(
											ResManager.loadKDString("待排产计划单：%1$s标注失败，标注状态：%2$s。原因：%3$s",
													"scheduledataList_35", "mmc-mps-formplugin", new Object[0]),
											dynamicObject.getString("number"),
											ResManager.loadKDString("退回", "scheduledataList_15", "mmc-mps-formplugin",
													new Object[0]),
											longStringMap.get(orderpoolId));
									errorList.add(desc);
								}
							} else {
								// 成功
								for (Long id : value) {
									DynamicObject dynamicObject = idToorder.get(id);
									String desc = String.format(
											ResManager.loadKDString("待排产计划单：%1$s标注成功，标注状态：%2$s。",
													"scheduledataList_12", "mmc-mps-formplugin", new Object[0]),
											dynamicObject.getString("number"),
											ResManager.loadKDString("退回", "scheduledataList_15", "mmc-mps-formplugin",
													new Object[0]));
									createOpLog(fieldsMapList, dynamicObject.getDynamicObject("org").getLong("id"),
											dynamicObject.getLong("id"), operatename, desc, operatenum);
								}
							}
						}

				}
			}
			// The save runs after the order-pool write, so a record dropped for a failed pool
			// stays unchanged in the database.
			SaveServiceHelper.save(dnyList.toArray(new DynamicObject[] {}));
			OperateLogHelper.genOperateLog(fieldsMapList);

		}
		// Any unsaved row, whether rejected by the status rule or dropped after a pool failure,
		// triggers a tip instead of success.
		if (dnyList.size() != scheduledata.length) {
			if ("1".equals(radiogroupfield)) {
				getView().showTipNotification(ResManager.loadKDString("只有关闭且异常=否才能改成“待排”。",
						"scheduledataList_8", "mmc-mps-formplugin", new Object[0]));
			} else if ("2".equals(radiogroupfield)) {
				StringBuilder sb = new StringBuilder();
				if (errorList.size() != 0) {
					for (String s : errorList) {
						sb.append(s).append("\n");
					}
					getView().showTipNotification(sb.toString());
				} else {
					getView().showTipNotification(ResManager.loadKDString("只有待排状态和准入状态=否才能改成“退回”。",
							"scheduledataList_9", "mmc-mps-formplugin", new Object[0]));
				}
			} else if ("3".equals(radiogroupfield)) {
				getView().showTipNotification(ResManager.loadKDString("只有待排和退回状态才能改成“关闭”。",
						"scheduledataList_10", "mmc-mps-formplugin", new Object[0]));
			}
		} else {
			getView().showSuccessNotification(
					ResManager.loadKDString("状态标注成功。", "scheduledataList_11", "mmc-mps-formplugin", new Object[0]));
		}
		getView().invokeOperation("refresh");
	}

	/**
	 * 指定工作中心或排程日期
	 * 
	 * @param returnData
	 *            指定页面返回的数据
	 */
	private void appointWorkcenterOrDate(Object returnData) {
		List<Map<String, Object>> fieldsMapList = new ArrayList<>(16);
		// idList comes from the selection that checkStatus cached through getSelectId when the
		// appoint button was clicked.
		List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64(getPageCache().get("idList"));
		Map<String, Object> returnMessage = (Map<String, Object>) SerializationUtils
				.deSerializeFromBase64(returnData.toString());
		// The dialog may return a work centre, a date or both. An absent key leaves that field
		// untouched.
		Object workcenter = null;
		if (returnMessage.containsKey("workcenter")) {
			workcenter = returnMessage.get("workcenter");
		}
		Object date = null;
		if (returnMessage.containsKey("date")) {
			date = returnMessage.get("date");
		}
		DynamicObject[] scheduledata = BusinessDataServiceHelper.load(MPS_SCHEDULEDATA,
				"workcentre,totalworkcentre,scheduledate,number,schedustatus,abnormal,org",
				new QFilter[] { new QFilter("id", "in", idList) });
		List<DynamicObject> dnyList = new ArrayList<>(scheduledata.length);
		// 组织下所有的配置工作中心和汇总工作中心
		Map<Long, Map<Long, Set<Long>>> orgWorkcenter = WorkcentreUtils.getOrgWorkcenter();

		// 若是状态待排且异常为否的，才可以指定。且只是指定工作中心或者排程日期
		for (DynamicObject dynamicObject : scheduledata) {
			long orgId = dynamicObject.getDynamicObject("org").getLong("id");
			String number = dynamicObject.getString("number");
			String schedustatus = dynamicObject.getString("schedustatus");
			boolean abnormal = dynamicObject.getBoolean("abnormal");
			if ("A".equals(schedustatus) && !abnormal) {
				if (workcenter != null) {
					dynamicObject.set("workcentre", workcenter);
					// The cast assumes the dialog returns the work centre as a Long id. The lookup
					// uses the organization-to-work-centre map loaded once before the loop.
					Long totalWorkcenter = WorkcentreUtils.getTotalWorkcenter(orgWorkcenter, (Long) workcenter, orgId);
					// 如果可以匹配到汇总工作中心，则插入汇总工作中心。若不能，则直接将配置工作中心插入到汇总工作中心
					if (totalWorkcenter != null) {
						dynamicObject.set("totalworkcentre", totalWorkcenter);
					} else {
						dynamicObject.set("totalworkcentre", workcenter);
					}
				}
				if (date != null) {
					dynamicObject.set("scheduledate", date);
				}
				// 生成日志
				String desc = String.format(ResManager.loadKDString("待排产计划单：%1$s指定成功", "scheduledataList_37",
						"mmc-mps-formplugin", new Object[0]), number);
				// A log entry is added for every qualifying row, even when the dialog returned
				// neither value.
				createOpLog(fieldsMapList, orgId, dynamicObject.getLong("id"),
						ResManager.loadKDString("指定", "scheduledataList_19", "mmc-mps-formplugin", new Object[0]), desc,
						"appoint");
				dnyList.add(dynamicObject);
			}
		}
		if (dnyList.size() != 0) {
			SaveServiceHelper.save(dnyList.toArray(new DynamicObject[] {}));
			OperateLogHelper.genOperateLog(fieldsMapList);
		}
		if (dnyList.size() != scheduledata.length) {
			getView().showTipNotification(
					ResManager.loadKDString("只有待排状态且异常=否才能指定。", "scheduledataList_17", "mmc-mps-formplugin", new Object[0]));
		} else {
			getView().showSuccessNotification(
					ResManager.loadKDString("指定成功。", "scheduledataList_18", "mmc-mps-formplugin", new Object[0]));
		}
		getView().invokeOperation("refresh");
	}

	/**
	 * 获取计划方案
	 * 
	 * @return
	 */
	private DynamicObject getPlanProgram() {
		// The organization comes from the first value of the list's org.id filter, and an empty
		// value throws.
		ControlFilters controlFilters = getControlFilters();
		List<Object> filter = controlFilters.getFilter("org.id");
		Object orgId = filter.get(0);
		if (orgId == null || orgId.toString().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请先选择生产组织。", "scheduledataList_2", "mmc-mps-formplugin", new Object[0]));
		}
		QFilter statusFilter = new QFilter("status", "=", 'C');// 已审核
		QFilter enableFilter = new QFilter("enable", "=", '1');// 已启用
		// 组织设置的计划方案
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("mps_setplangram", "plangram",
				new QFilter[] { new QFilter("org", "=", Long.parseLong(orgId.toString())) });
		// A configured plan that is not audited or not enabled makes the method return null. It
		// does not fall through to the default-plan search.
		if (dynamicObject != null) {
			// 有设置的排程方案，就用设置的，否则就直接走下面的逻辑
			long planprogramid = dynamicObject.getLong("plangram");
			QFilter idFilter = new QFilter("id", "=", planprogramid);
			return QueryServiceHelper.queryOne(MPS_PROPLANSCHDEF, "id, number, name",
					new QFilter[] { statusFilter, enableFilter, idFilter });
		} else {
			// Without a configured plan, the first audited, enabled default plan visible to the
			// organization through the base-data filter is used.
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(MPS_PROPLANSCHDEF, Long.parseLong(orgId.toString()));
			// 默认排程方案
			QFilter isdefaultscheFilter = new QFilter("isdefaultsche", "=", '1');
			DynamicObjectCollection query = QueryServiceHelper.query(MPS_PROPLANSCHDEF, "id, number, name",
					new QFilter[] { baseDataFilter, isdefaultscheFilter, statusFilter, enableFilter });
			if (query != null && query.size() != 0) {
				return query.get(0);
			} else {
				// As a last resort, a default plan with control strategy 5 is accepted only if
				// exactly one exists. Otherwise null is returned, which getModelData reports as no
				// plan selected.
				DynamicObjectCollection query_other = QueryServiceHelper.query(MPS_PROPLANSCHDEF, "id, number, name",
						new QFilter[] {
								new QFilter("ctrlstrategy", "=", "5").and("isdefaultsche", "=", Character.valueOf('1')),
								statusFilter, enableFilter });
				if (query_other != null && query_other.size() != 0 && query_other.size() <= 1) {
					return query_other.get(0);
				}
				return null;
			}
		}
	}

	/**
	 * 创建运算日志表数据
	 */
	private DynamicObject createNewLog(DynamicObject planprogram, DynamicObject productOrg) {
		DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_LOG);
		// The id is set before the code-rule call, which receives the whole object.
		Long id = ORM.create().genLongId(MRP_CACULATE_LOG);
		caculateLog.set("id", id);
		// The number comes from the code rule for the organization. When the rule gives null, the
		// id is used as the number further down.
		String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_LOG, caculateLog, productOrg.getString("id"));
		caculateLog.set("number", number);
		// 创建/使用组织：当前组织
		caculateLog.set("createorg", productOrg);
		caculateLog.set("useorg", productOrg);
		caculateLog.set("plantype", "MPS");
		caculateLog.set("plangram", planprogram.getLong("id"));
		caculateLog.set("programname", planprogram.getString("name"));
		caculateLog.set("programnumber", planprogram.getString("number"));
		// 方案实体：mps_proplanschdef
		caculateLog.set("plangramentity", MPS_PROPLANSCHDEF);
		// 运算日期
		caculateLog.set("plandate", new Date());
		// 创建人
		caculateLog.set("creator", RequestContext.get().getUserId());
		// 运行模式：需求页面名称
		caculateLog.set("operatmode", getView().getFormShowParameter().getFormName());
		caculateLog.set("operatmodekey", "mps_scheduleplan_branch");
		// The log starts in calculation status D; getModelData later reads the status through
		// pollingStatus, treating A as success.
		caculateLog.set("calculatestatus", "D");
		caculateLog.set("startdate", new Date());
		caculateLog.set("ctrlstrategy", "7");
		caculateLog.set("isllc", Boolean.FALSE);
		caculateLog.set("isbomcheck", Boolean.FALSE);
		caculateLog.set("isallowdateinpast", Boolean.FALSE);
		caculateLog.set("iscommon", Boolean.FALSE);
		caculateLog.set("iscustomize", Boolean.FALSE);
		caculateLog.set("isselection", Boolean.FALSE);
		caculateLog.set("isnotsetup", Boolean.FALSE);
		caculateLog.set("runtype", "MPS");
		if (number == null) {
			caculateLog.set("number", id.toString());
		}
		// Saved before startCalc is invoked, which receives this log's id.
		ORM.create().save(caculateLog);
		BaseDataServiceHelper.clearCache(caculateLog);

		return caculateLog;
	}

	/**
	 * 生成操作日志
	 * 
	 * @param fieldsMapList
	 *            日志集合
	 * @param orgId
	 *            组织id
	 * @param entityId
	 *            单据主键id
	 * @param operatename
	 *            操作名称
	 * @param desc
	 *            操作描述
	 * @param operatenum
	 *            操作编码
	 */
	private void createOpLog(List<Map<String, Object>> fieldsMapList, Long orgId, Long entityId, String operatename,
			String desc, String operatenum) {
		// Only appends the entry to the list. Callers pass the list to
		// OperateLogHelper.genOperateLog after saving, so nothing is written if they skip that
		// step.
		Map<String, Object> logMap = new HashMap<>(6);
		logMap.put("createorg", orgId);
		logMap.put("operateentity", MPS_SCHEDULEDATA);
		logMap.put("operatenum", operatenum);
		logMap.put("operatename", operatename);
		logMap.put("operatedesc", desc);
		logMap.put("opentityid", entityId);
		fieldsMapList.add(logMap);
	}

}
