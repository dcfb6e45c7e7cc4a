/*
 * Runs a form where the user picks a production organization and a scheduling scheme, reviews the
 * work-center rows filled in from that scheme, and starts an MPS scheduling calculation. Choosing
 * a scheme loads its outlook period and work-center rows into the entry grid, and edits to the
 * first-scheduling days and the outlook period are checked against each other. The calculate
 * operation checks the rows, refuses to start while the scheme holds a mutex lock, and checks that
 * the organization has a log number rule, asking the user when it has none. Starting saves a
 * runtime log, writes the scheme parameters through MPSUtil.getJedis() under a key built from the
 * log id, dispatches the calculation service, and then replaces this form with the log form.
 */
package kd.mmc.mps.formplugin.schedule;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

/**
 * 排程方案页面插件
 * 
 */
public class MpsShcedulingCalcPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(MpsShcedulingCalcPlugin.class);
	/**
	 * Entity number passed to the permission query that picks the default organization.
	 */
	private static final String MRP_PLS = "mps_pls";
	private static final String SCHEDULING_ORG = "scheduling_org";
	private static final String SCHEDULING_SCHEME = "scheduling_scheme";
	private static final String BEGINDATE = "begindate";
	private static final String START_CAL = "calculate";
	// 排程方案实体
	private static final String MPS_PROPLANSCHDEF = "mps_proplanschdef";
	/**
	 * Mutex group used with the scheme id and the scheme entity to look up locks held by a running
	 * calculation.
	 */
	private static final String MRP_MUTEX_GROUP_ID = "mmc.mps";
	/**
	 * Page-cache key that holds the pk of the log object built to test the code rule.
	 */
	private static final String CACULATELOG_CACHE = "caculateLog_cache";
	/**
	 * Runtime-log entity number, used for the code rule lookups and passed to both initRuntime and
	 * startCalc.
	 */
	private static final String MRP_CACULATE_lOG = "mrp_caculate_log";
	/**
	 * Callback id that links the missing-code-rule confirm dialog to confirmCallBack.
	 */
	private static final String CONFIRM_EXEC = "confirm_exec";

	/**
	 * Adds this plugin as the F7 listener on the scheme and organization fields, so that
	 * beforeF7Select runs before their lookups open.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit scheduling_scheme = this.getControl(SCHEDULING_SCHEME);
		scheduling_scheme.addBeforeF7SelectListener(this);
		BasedataEdit org = this.getView().getControl(SCHEDULING_ORG);
		org.addBeforeF7SelectListener(this);
	}

	/**
	 * Chooses the default organization: the current org if it is among the permitted ones,
	 * otherwise the first permitted org. If the list is empty but the user has all-org permission,
	 * the current org is used; otherwise the field stays blank.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		long userId = Long.parseLong(RequestContext.get().getUserId());

		// Queries the orgs where the user holds the given permission on mps_pls, within the app
		// whose number is mps.
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,
				BizAppServiceHelp.getAppIdByAppNumber("mps"), MRP_PLS, "47150e89000000ac");

		List<Long> orgIds = result.getHasPermOrgs();
		if (!orgIds.isEmpty()) {
			long orgid = RequestContext.get().getOrgId();
			if (orgIds.contains(orgid)) {
				this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
			} else {
				this.getModel().setValue(SCHEDULING_ORG, orgIds.get(0));
			}
		} else {
			if (result.hasAllOrgPerm()) {
				this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
			}
		}
	}

	/**
	 * Acts only on the calculate operation. judgeType runs before the loading indicator appears,
	 * so a failed check throws without showing it. The finally block hides the indicator even when
	 * beforeCalculate throws.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String key = op.getOperateKey();
		if (START_CAL.equals(key)) {
			this.judgeType();
			this.getView().showLoading(new LocaleString(
					ResManager.loadKDString("计算准备中，请稍等。", "MpsScheduleSummaryPlugin_1", "mmc-mps-formplugin")));
			try {
				beforeCalculate(e);
			} finally {
				this.getView().hideLoading();
			}
		}
	}

	/**
	 * Checks the grid before a calculation. The first row's scheduletype is recorded, and any
	 * later row whose type differs throws. Type B rows must also have an intgroup and a non-zero
	 * firstsday. Messages give 1-based row numbers: i = 2 is reported as row 3.
	 */
	private void judgeType() {
		DynamicObjectCollection entryentitys = this.getModel().getEntryEntity("entryentity");
		List<String> type = new ArrayList<>(entryentitys.size());
		int i= 0;
		for (DynamicObject entryentity : entryentitys) {
			String scheduletype = entryentity.getString("scheduletype");
			if(type.size()==0) {
				type.add(scheduletype);
			}else {
				if(!type.contains(scheduletype)) {
					throw new KDBizException(ResManager.loadKDString("不同的排产方式不允许在一个方案中计算。", "MpsShcedulingCalcPlugin_6", "mmc-mps-formplugin"));
				}
			}
			if("B".equals(scheduletype)) {
				Object intgroup = entryentity.get("intgroup");
				if(intgroup==null) {
					throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行的首排分组。", "MpsShcedulingCalcPlugin_5", "mmc-mps-formplugin"),i+1));
				}
				
				int firstsday = entryentity.getInt("firstsday");
				if(firstsday==0) {
					throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行的首排周期（天）。", "MpsShcedulingCalcPlugin_17", "mmc-mps-formplugin"),i+1));
				}
			}
			i++;
		}
		
	}
	

	/**
	 * 排程运算
	 */
	private void beforeCalculate(BeforeDoOperationEventArgs e) {
		// Assumes a scheme is selected; getPkValue is called on it without a null check.
		DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue(SCHEDULING_SCHEME);
		String schedulingSchemeId = schedulingScheme.getPkValue().toString();
		// 根据计划方案表的ID获取所有互斥的信息
		Map<String, String> lockMap = null;
		// try-with-resources closes the mutex. An IOException is only logged and lockMap stays
		// null, so the check below lets the calculation go on.
		try (DataMutex mutex = MutexFactory.createDataMutex()) {
			// 获取互斥所有信息
			lockMap = mutex.getLockInfo(schedulingSchemeId, MRP_MUTEX_GROUP_ID, MPS_PROPLANSCHDEF);
		} catch (IOException ioException) {
			log.info("获取互斥锁异常");
		}
		// Non-null lock info means a calculation holds this scheme, so the operation is cancelled.
		if (lockMap != null) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算",
							"ProdLineShcedulingPlugin_2", "mmc-mrp-formplugin"));
			e.setCancel(true);
			return;
		}
		// 查看是否有日志编码，没有提示
		DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_lOG);
		String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_lOG, caculateLog,
				((DynamicObject) this.getModel().getValue(SCHEDULING_ORG)).getPkValue().toString());
		// 判断运算日志编码是否为空,为空的话提示，不为空继续执行接下来的流程
		if (StringUtils.isBlank(number)) {
			// The dialog is asynchronous. The calculation continues only in confirmCallBack, and
			// only when the user answers Yes.
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_EXEC, this);
			String strs = String.format(
					ResManager.loadKDString("组织[%s]未找到运算日志编码规则，是否继续进行运算？如选择是，则采用系统内码作为运算日志编码。",
							"ProdLineShcedulingPlugin_3", "mmc-mrp-formplugin"),
					((DynamicObject) this.getModel().getValue(SCHEDULING_ORG)).getString("name"));
			// 把id存到页面缓存里面
			this.getPageCache().put(CACULATELOG_CACHE, caculateLog.getPkValue().toString());
			this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBack);
		} else {
			execSchedulingScheme();
		}

	}

	/**
	 * Checks the lock again, because another run may have started while the dialog was open.
	 * Answering No starts nothing. The operation has already passed at this point, so a lock is
	 * reported with a notification instead of a cancel.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (MessageBoxResult.Yes.equals(e.getResult()) && CONFIRM_EXEC.equals(e.getCallBackId())) {

			DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue(SCHEDULING_SCHEME);
			String schedulingSchemeId = schedulingScheme.getPkValue().toString();
			// 根据计划方案表的ID获取所有互斥的信息
			Map<String, String> lockMap = null;
			try (DataMutex mutex = MutexFactory.createDataMutex()) {
				// 获取互斥所有信息
				lockMap = mutex.getLockInfo(schedulingSchemeId, MRP_MUTEX_GROUP_ID, MPS_PROPLANSCHDEF);

			} catch (IOException ioException) {
				log.info("获取互斥锁异常");
			}
			if (lockMap != null) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算",
								"ProdLineShcedulingPlugin_2", "mmc-mrp-formplugin"));
				return;
			}
			execSchedulingScheme();
		}

	}

	/**
	 * The order of steps matters. initRuntime returns the log id, writeLog fills in and saves that
	 * log, and the parameters are stored under the log-id key before startCalc dispatches the run.
	 * The event id returned by startCalc is the one the log form opens.
	 */
	private void execSchedulingScheme() {
		// 初始化运行日志编码
		Long logid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
				"initRuntime", new Object[] { MRP_CACULATE_lOG });
		// 立即保存
		DynamicObject caculateLog = writeLog(logid);
		// 这里和需求计划不一样的地方，放到缓存中，不是单独字段
		Map<String, Object> planProgramMapData = getPlanProgramMapData();
		String planProgramMapDataValue = SerializationUtils.serializeToBase64(planProgramMapData);
		// The parameter map is serialized to Base64 first. For log id 1001, the key is
		// "mpscalc-1001mps_scheduleplan_plangrams_args".
		MPSUtil.getJedis().set("mpscalc-" + caculateLog.getLong("id") + "mps_scheduleplan_plangrams_args",
				planProgramMapDataValue);
		DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
		Long evntid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
				"startCalc",
				new Object[] { logid, null, org.getLong("id"), org.getString("name"),
						this.getView().getFormShowParameter().getFormId(), this.getView().getFormShowParameter().getFormName(), MRP_CACULATE_lOG });

		this.showLogForm(evntid);
	}

	/**
	 * 运算日志保存
	 */
	private DynamicObject writeLog(Long ctxId) {
		// 获取方案实体中的信息
		DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue(SCHEDULING_SCHEME);
		// 通过ID查询运行日志
		DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, MRP_CACULATE_lOG);
		DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
		caculateLog.set("createorg", org);
		caculateLog.set("useorg", org);
		caculateLog.set("status", "C");
		caculateLog.set("enable", "1");
		// 方案类型
		caculateLog.set("plantype", "MPS");
		// 方案ID
		caculateLog.set("plangram", schedulingScheme.getLong("id"));
		// 方案名称
		caculateLog.set("programname", schedulingScheme.getString("name"));
		// 方案编号
		caculateLog.set("programnumber", schedulingScheme.getString("number"));
		// 方案实体
		caculateLog.set("plangramentity", MPS_PROPLANSCHDEF);
		// 展望期起始日
		caculateLog.set("plandate", this.getModel().getValue(BEGINDATE));
		caculateLog.set("creator", RequestContext.get().getCurrUserId());
		caculateLog.set("startdate", new Date());
		caculateLog.set("operatmode", this.getView().getFormShowParameter().getFormName());
		caculateLog.set("operatmodekey", this.getView().getFormShowParameter().getFormId());
		caculateLog.set("runtype", "MPS");
		// A number is set only when the log has none: the code rule number when the rule yields
		// one, otherwise the log's own id as a string.
		if(caculateLog.getString("number")==null || "".equals(caculateLog.getString("number"))) {
			String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_lOG, caculateLog,
					org.getPkValue().toString());
			if(StringUtils.isNotEmpty(number)) {
				caculateLog.set("number", number);
			}else {
				caculateLog.set("number", caculateLog.getString("id"));
			}
		}
		
		SaveServiceHelper.update(caculateLog);
		return caculateLog;
	}

	/**
	 * Builds the map stored for the calculation: calDate, expectation and workCenterInfoList. Each
	 * row gives a map with workCenterId, scheduleType, firstDay and firstGroupId, the last only
	 * when intgroup is set. The workcenter on each row is read without a null check.
	 */
	private Map<String, Object> getPlanProgramMapData() {
		Map<String, Object> planProgramMap = new HashMap<>(4);
		Object begindate = this.getModel().getValue(BEGINDATE);
		Object expectation = this.getModel().getValue("expectation");
		planProgramMap.put("calDate", begindate);
		planProgramMap.put("expectation", expectation);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		List<Map<String, Object>> workcenterList = new ArrayList<>(8);
		for (DynamicObject dynamicObject : entryEntity) {
			Map<String, Object> workCenterInfoMap = new HashMap<>(8);
			workCenterInfoMap.put("workCenterId", dynamicObject.getDynamicObject("workcenter").getLong("id"));
			DynamicObject intgroup = dynamicObject.getDynamicObject("intgroup");
			if(intgroup!=null) {
				workCenterInfoMap.put("firstGroupId", intgroup.getLong("id"));
			}
			workCenterInfoMap.put("scheduleType", dynamicObject.getString("scheduletype"));
			workCenterInfoMap.put("firstDay", dynamicObject.getInt("firstsday"));
			workcenterList.add(workCenterInfoMap);
		}
		planProgramMap.put("workCenterInfoList", workcenterList);
		return planProgramMap;
	}

	/**
	 * Handles three fields. A scheme change rebuilds the grid. A firstsday change and an
	 * expectation change each revert the edit when a row's first-scheduling days would exceed the
	 * outlook period.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		if (SCHEDULING_SCHEME.equals(name)) {
			// 获取当前选择的方案，先单条处理 当选择计划方案
			// 获取方案的展望期
			if (newValue != null) {
				Object pkValue = ((DynamicObject) newValue).getPkValue();
				// Reloads the scheme to read its planoutlook and its workentry rows.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, MPS_PROPLANSCHDEF);
				BigDecimal planoutlook = dynamicObject.getBigDecimal("planoutlook");
				// Rows are cleared before expectation is set, so the expectation branch of this
				// handler finds no rows to compare against.
				this.getModel().deleteEntryData("entryentity");
				this.getModel().setValue("expectation", planoutlook);
				DynamicObjectCollection workentry = dynamicObject.getDynamicObjectCollection("workentry");
				// An empty workentry throws after the grid has already been cleared.
				if(workentry==null || workentry.size()==0) {
					throw new KDBizException(
							ResManager.loadKDString("请先维护排产方案的工作中心。", "MpsShcedulingCalcPlugin_4", "mmc-mps-formplugin"));
				}
				// Rows are created in bulk, and grid row i is then filled from workentry row i.
				this.getModel().batchCreateNewEntryRow("entryentity", workentry.size());
				for (int i = 0; i < workentry.size(); i++) {
					DynamicObject workRow = workentry.get(i);
					if(workRow.getDynamicObject("productionrules")==null) {
						throw new KDBizException(
								ResManager.loadKDString("请先维护排产方案的分线排产规则。", "MpsShcedulingCalcPlugin_20", "mmc-mps-formplugin"));
					}
					String scheduletype = workRow.getDynamicObject("productionrules").getString("productiontype");
					DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", i);
					entryentity.set("workcenter", workRow.get("workcenter"));
					entryentity.set("scheduletype", scheduletype);
					// Type B rows get the scheme's intgroup and a firstsday that defaults to
					// planoutlook. Other types have both fields disabled and left empty.
					if("B".equals(scheduletype)) {
						this.getView().setEnable(true, i,"intgroup","firstsday");
						entryentity.set("intgroup", workRow.get("intgroup"));
						entryentity.set("firstsday", planoutlook);
					}else {
						//禁用
						this.getView().setEnable(false, i,"intgroup","firstsday");
					}
				}
				this.getView().updateView("entryentity");
			}else {
				this.getModel().deleteEntryData("entryentity");
			}
		}else if("firstsday".equals(name)) {
			// The check is skipped when no grid row is selected. With expectation 30, entering 45
			// shows a tip and restores the old value, or 0 when there was none.
			if(newValue != null) {
				int day = (int) newValue;
				EntryGrid entryGrid = this.getControl("entryentity");
				int[] selectRows = entryGrid.getSelectRows();
				if(selectRows==null || selectRows.length==0) {
					return;
				}
				int row = e.getChangeSet()[0].getRowIndex();
				int expectation = (int) this.getModel().getValue("expectation");
				if(expectation < day) {
					this.getView().showTipNotification(ResManager
							.loadKDString("首排周期不能大于展望期。", "MpsShcedulingCalcPlugin_7", "mmc-mps-formplugin"));
					if (oldValue != null) {
						int oldday = (int) oldValue;
						this.getModel().setValue("firstsday", oldday, row);
					}else {
						this.getModel().setValue("firstsday", 0, row);
					}
							
				}
			}
		}else if("expectation".equals(name)) {
			// The check stops at the first row whose firstsday exceeds the new value. With rows of
			// 10 and 20 days, setting 15 shows a tip and reverts to the old value, or to 0.
			if(newValue != null) {
				int day = (int) newValue;
				DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
				for (DynamicObject dynamicObject : entryentity) {
					int firstsday = dynamicObject.getInt("firstsday");
					if(day < firstsday) {
						this.getView().showTipNotification(ResManager
								.loadKDString("展望期不能小于首排周期。", "MpsShcedulingCalcPlugin_8", "mmc-mps-formplugin"));
						if (oldValue != null) {
							int oldday = (int) oldValue;
							this.getModel().setValue("expectation", oldday);
						}else {
							this.getModel().setValue("expectation", 0);
						}
						return;
							
					}
				}
			}
		}
	}

	/**
	 * For the scheme lookup, an organization is required. The list is limited to schemes created
	 * by that organization with status C, enable 1, and capacalcway A or blank. The organization
	 * lookup gets no filter here.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		Control con = (Control) e.getSource();
		String key = con.getKey();
		if (SCHEDULING_SCHEME.equals(key)) {
			Object org = this.getModel().getValue(SCHEDULING_ORG);
			if(org==null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先录入生产组织。", "MpsShcedulingCalcPlugin_0", "mmc-mps-formplugin"));
				e.setCancel(true);
				return;
			}
			Long orgId = (Long) ((DynamicObject)org).getPkValue();
			QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
			QFilter statusFilter = new QFilter("status", "=", "C");
			QFilter enableFilter = new QFilter("enable", "=", "1");
			QFilter capacalcwayFilter = new QFilter("capacalcway", "=", "A").or("capacalcway", "=", ' ');

			ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
			param.getListFilterParameter().getQFilters().add(orgFilter);
			param.getListFilterParameter().getQFilters().add(statusFilter);
			param.getListFilterParameter().getQFilters().add(enableFilter);
			param.getListFilterParameter().getQFilters().add(capacalcwayFilter);
		}
	}
	
	/**
	 * Closes this form, then opens the mps_caculate_log bill in edit mode in a new main tab. The
	 * given id is used as both the pk and the custom "id" parameter.
	 */
	private void showLogForm(Long id) {
		this.getView().close();
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("mps_caculate_log");
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setPkId(id);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("id", id);
		this.getView().showForm(formShowParameter);
	}

}
