/*
 * Drives the filter panel and result list of a capacity scheduling detail report. When the page
 * opens, it picks a permitted production organization, that organization's effective scheduling
 * plan and today as the date range. It narrows four F7 pickers by the chosen plan or organization
 * and checks the filter before each query. It hides the time unit field whenever the plan's
 * capacalcway is "A". Work center and resource ids passed in the show parameter are forwarded to
 * the query only once, which is tracked with page cache flags. Clicking a hyperlink in the report
 * opens the source bill, in view mode, whose type and number are held in that row.
 */
package kd.mmc.mps.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.ReportQueryUtils;

public class CapacityScheduReportDetailPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取基础资料控件
        BasedataEdit workcenter = this.getControl("workcenter");
        workcenter.addBeforeF7SelectListener(this);
        // 订单模型
        BasedataEdit datasources = this.getControl("datasource");
        datasources.addBeforeF7SelectListener(this);
        // 查询方案
        BasedataEdit queryplan = this.getControl("queryplan");
        queryplan.addBeforeF7SelectListener(this);
        // 计量单位
        BasedataEdit timeunit = this.getControl("timeunit");
        timeunit.addBeforeF7SelectListener(this);

        // 报表超链接点击
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取有使用组织权限的组织
        List<Long> hasPermOrg = MPSScheduleUtils.getHasPermOrg("mps_capacityschedureport", "mps");
        // 获取有产品权限的组织
        Set<Long> productOrg = MPSScheduleUtils.getProductOrg(hasPermOrg);
        // Stays 0 only on the early-return path, where it is never used.
        Long orgId = 0L;
        // Without a permitted production organization, the method returns before org, queryplan
        // and the two dates get defaults, so the filter stays empty and beforeQuery will reject
        // it.
        if (productOrg.size() == 0) {
            // 无权限，需要授权提示信息
            this.getView().showTipNotification(ResManager.loadKDString("当前页面无有权限的组织，请先授权。", "scheduledataList_36", "mmc-mps-formplugin"));
            return;
        }
        // 如果当前登入的组织存在这些有权限的组织里面，设置默认值为当前组织，否则设置为出现的第一个
        long orgid = RequestContext.get().getOrgId();
        // The login organization is preferred when it is permitted. Otherwise the first element in
        // the set's iteration order is used, so the fallback depends on how the set orders its
        // ids.
        if (productOrg.contains(orgid)) {
            // 设置组织
            this.getModel().setValue("org", orgid);
            orgId = orgid;
        } else {
            this.getModel().setValue("org", productOrg.toArray()[0]);
            orgId = (Long) productOrg.toArray()[0];
        }
        // 获取生效排程方案
        DynamicObject planProgram = MPSScheduleUtils.getPlanProgram(orgId);
        if (planProgram != null) {
            // 设置查询方案
            this.getModel().setValue("queryplan", planProgram.getLong("id"));
            // With calculation way "A", checkData does not require a time unit, so the field is
            // hidden from the start.
            if ("A".equals(planProgram.getString("capacalcway"))) {
                this.getView().setVisible(false, "timeunit");
            }
        }
        // The start and end dates are both set to the current moment, so the default range covers
        // a single day.
        this.getModel().setValue("begindate", new Date());
        this.getModel().setValue("enddate", new Date());
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
        Date filterEndDate = filterInfo.getDate("enddate");
        Date filterbeginDate = filterInfo.getDate("begindate");
        DynamicObject timeunit = filterInfo.getDynamicObject("timeunit");
        // 检查数据
        List<String> errorInfo = checkData(org, queryplan, filterbeginDate, filterEndDate, timeunit);
        if (errorInfo.size() != 0) {
            throw new KDBizException(errorInfo.get(0));
        }
        // 获取参数
        Map<String, Object> cus = new HashMap<>(8);
        Object workcenter = this.getView().getFormShowParameter().getCustomParam("workcenter");
        // The "size" flag means the work center from the show parameter applies only to the first
        // query on this page. Later refreshes use the filter panel alone. "size1" does the same
        // for actresource.
        if (workcenter != null && this.getPageCache().get("size") == null) {
            this.getView().getPageCache().put("size", "1");
            cus.put("workcenter", workcenter);
            queryParam.setCustomParam(cus);
        }
        Object actresource = this.getView().getFormShowParameter().getCustomParam("actresource");
        if (actresource != null && this.getPageCache().get("size1") == null) {
            this.getView().getPageCache().put("size1", "1");
            cus.put("actresource", actresource);
            queryParam.setCustomParam(cus);
        }

        // 设置计量单位是否可见
        if (queryplan != null) {
            if ("A".equals(queryplan.getString("capacalcway"))) {
                this.getView().setVisible(false, "timeunit");
            } else {
                this.getView().setVisible(true, "timeunit");
            }
        } else {
            this.getView().setVisible(false, "timeunit");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取属性名称
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // 根据属性来处理对应的逻辑
        if ("org".equals(name)) {
            // 判断当前值是否不为空
            Object newValue = changeSet[0].getNewValue();
            if (newValue != null) {
                // 组织变化，清空相关字段
                this.getModel().setValue("workcenter", null);
                this.getModel().setValue("datasource", null);
                this.getModel().setValue("actresource_query", null);
                Long orgId = ((DynamicObject) newValue).getLong("id");
                // 获取生效排程方案
                DynamicObject planProgram = MPSScheduleUtils.getPlanProgram(orgId);
                if (planProgram != null) {
                    // 设置查询方案
                    this.getModel().setValue("queryplan", planProgram.getLong("id"));
                } else {
                    this.getModel().setValue("queryplan", null);
                }
            }
        } else if ("queryplan".equals(name)) {
            // 查询方案变化，清空相关字段
            this.getModel().setValue("workcenter", null);
            this.getModel().setValue("datasource", null);
            this.getModel().setValue("actresource_query", null);
            Object newValue = changeSet[0].getNewValue();
            if (newValue != null) {
                // This reads the plan back from the model as a DynamicObject, so that capacalcway
                // can be checked just as it is in beforeQuery.
                DynamicObject queryplan = (DynamicObject) this.getModel().getValue("queryplan");
                if ("A".equals(queryplan.getString("capacalcway"))) {
                    this.getView().setVisible(false, "timeunit");
                } else {
                    this.getView().setVisible(true, "timeunit");
                }
            } else {
                this.getView().setVisible(false, "timeunit");
            }
        }
    }


    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // The morecapacity cell is coloured only when the hidden numeric column exceeds 100. For
        // example, 120 is coloured and 100 is not.
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("morecapacity");
        cellStyleRule.setForeColor("#f90d58");
        cellStyleRule.setCondition("morecapacity_num > 100");
        cellStyleRules.add(cellStyleRule);

    }

    /**
     * 检查数据
     *
     * @param org            组织
     * @param queryplan      查询方案
     * @param filterbeginDate 起始日期
     * @param filterEndDate   结束日期
     * @param timeunit       计量单位
     * @return 返回错误信息
     */
    private List<String> checkData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate, Date filterEndDate, DynamicObject timeunit) {
        // The checks run in this order: organization, plan, both dates, and then time unit. The
        // time unit is required only when the plan's capacalcway is not "A". For example, a plan
        // with way "B" and no unit yields message CapacityScheduReportPlugin_9.
        List<String> errorInfo = new ArrayList<>(8);
        if (org == null) {
            errorInfo.add(ResManager.loadKDString("组织不能为空。", "CapacityScheduReportPlugin_2", "mmc-mps-formplugin"));
            return errorInfo;
        }
        if (queryplan == null) {
            errorInfo.add(ResManager.loadKDString("查询方案不能为空。", "CapacityScheduReportPlugin_3", "mmc-mps-formplugin"));
            return errorInfo;
        }
        if (filterbeginDate == null || filterEndDate == null) {
            errorInfo.add(ResManager.loadKDString("日期范围不能为空。", "CapacityScheduReportPlugin_4", "mmc-mps-formplugin"));
            return errorInfo;
        }
        if (timeunit == null && !"A".equals(queryplan.getString("capacalcway"))) {
            errorInfo.add(ResManager.loadKDString("计量单位不能为空。", "CapacityScheduReportPlugin_9", "mmc-mps-formplugin"));
            return errorInfo;
        }
        return errorInfo;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Each branch adds one QFilter to the picker's list. A missing prerequisite throws a
        // KDBizException, which stops the picker from opening.
        String name = evt.getProperty().getName();
        if ("workcenter".equals(name)) {
            // 获取查询方案
            Object queryplan = this.getModel().getValue("queryplan");
            if (queryplan == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择查询方案。", "CapacityScheduReportPlugin_1", "mmc-mps-formplugin"));
            }
            // 根据查询方案，获取所有的工作中心
            List<Long> workcenter = new ArrayList<>(8);
            // Work centers come from the plan's workentry rows, so the picker shows only the
            // centers configured on that plan.
            getWorkcenterList(workcenter, (DynamicObject) queryplan);
            // 工作中心控件，根据查询方案的工作中心进行过滤
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = new QFilter("id", QCP.in, workcenter);
            parameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("datasource".equals(name)) {
            // 获取查询方案
            Object queryplan = this.getModel().getValue("queryplan");
            if (queryplan == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择查询方案。", "CapacityScheduReportPlugin_1", "mmc-mps-formplugin"));
            }
            // 订单模型下拉框，获取根据设置来的
            Set<Long> orderModelId = getOrderModelId((DynamicObject) queryplan);
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = new QFilter("id", QCP.in, orderModelId);
            parameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("queryplan".equals(name)) {
            // 获取组织信息
            Object org = this.getModel().getValue("org");
            if (org == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择组织。", "CapacityScheduReportPlugin_6", "mmc-mps-formplugin"));
            }
            Long id = ((DynamicObject) org).getLong("id");
            // 查询方案控件，根据组织进行过滤
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            // This is the platform's standard base data visibility filter for plans, applied for
            // the chosen organization's id.
            QFilter mps_proplanschdef = BaseDataServiceHelper.getBaseDataFilter("mps_proplanschdef", id);
            parameter.getListFilterParameter().getQFilters().add(mps_proplanschdef);
        } else if ("timeunit".equals(name)) {
            // 计量单位，查询对应的时间方式
            List<Long> timeunitValue = ReportQueryUtils.getTimeunitValue();
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qFilter = new QFilter("id", QCP.in, timeunitValue);
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * 获取订单模型id集合
     *
     * @param queryplan 当前生效的查询方案
     * @return 订单模型id集合
     */
    public Set<Long> getOrderModelId(DynamicObject queryplan) {
        // The full plan is loaded because both entry collections are needed. Ids from the order
        // entries and the data entries are merged into one set, which drops duplicates.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(queryplan.getLong("id"), "mps_proplanschdef");
        DynamicObjectCollection orderEntryColl = plan.getDynamicObjectCollection("order_entryentity");
        Set<Long> idSet = new HashSet<>(orderEntryColl.size());
        if (orderEntryColl != null && !orderEntryColl.isEmpty()) {
            for (DynamicObject order : orderEntryColl) {
                boolean isCalculate = false;
                // A null flag is treated as false, so the row is left out.
                if (order.get("isincalculate") != null) {
                    isCalculate = order.getBoolean("isincalculate");
                }
                if (isCalculate && order.get("resourceconfig") != null) {
                    idSet.add(order.getLong("resourceconfig_id"));
                }
            }
        }
        DynamicObjectCollection dataEntryColl = plan.getDynamicObjectCollection("data_entryentity");
        if (dataEntryColl != null && !dataEntryColl.isEmpty()) {
            for (DynamicObject order : dataEntryColl) {
                boolean isCalculate = false;
                if (order.get("dataisincalculate") != null) {
                    isCalculate = order.getBoolean("dataisincalculate");
                }
                if (isCalculate && order.get("dataresourceconfig") != null) {
                    // The same rule applies to the data entries: the row must be flagged for
                    // calculation and must have a resource configuration.
                    idSet.add(order.getLong("dataresourceconfig_id"));
                }
            }
        }
        return idSet;
    }

    /**
     * 根据查询方案获取工作中心
     *
     * @param workcenter 工作中心
     * @param queryplan  查询方案
     */
    private void getWorkcenterList(List<Long> workcenter, DynamicObject queryplan) {
        // Selecting a field of the workentry entry returns one row per entry line of the plan, so
        // each configured work center id is appended to the caller's list.
        DynamicObjectCollection query = QueryServiceHelper.query("mps_proplanschdef", "id,workentry.workcenter", new QFilter[]{new QFilter("id", QCP.equals, queryplan.getLong("id"))});
        for (DynamicObject dynamicObject : query) {
            workcenter.add(dynamicObject.getLong("workentry.workcenter"));
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 获取点击的行
        int row = evt.getRowIndex();
        ReportList reportList = (ReportList) evt.getSource();
        AbstractReportListModel reportModel = reportList.getReportModel();
        // 获取当前行的所有数据
        DynamicObject dyn = reportModel.getRowData(row);
        if (dyn == null) {
            return;
        }
        // 获取单据类型
        DynamicObject sourcetype = dyn.getDynamicObject("sourcetype");
        if (sourcetype == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先配置单据类型。", "CapacityScheduReportDetailPlugin_1", "mmc-mps-formplugin"));
            return;
        }
        // The source type's number is used as the form id to open, and the row's "number" column
        // as the bill number to look up.
        String pageNumber = dyn.getDynamicObject("sourcetype")
                .getString("number");
        String billno = dyn.getString("number");
        // 打开页面
        showPage(pageNumber, billno);
    }

    /**
     * 打开页面
     *
     * @param pageNumber 单据标识
     * @param billno     具体单据码
     */
    private void showPage(String pageNumber, String billno) {
        // 默认为查看页面
        // 要显示的单据参数
        BillShowParameter parameter = new BillShowParameter();
        // 设置必要的参数属性
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);

        // 根据单据标识创建空对象，用于判断字段是否存在
        DynamicObject dynamicObject = ORM.create().newDynamicObject(pageNumber);
        IDataEntityProperty property_billno = dynamicObject.getDataEntityType().getProperties().get("billno");
        parameter.setFormId(pageNumber);
        if (property_billno != null) {
            // This turns the bill number into a primary key. For example, a report row whose
            // number is found in the target form's billno field opens that record. If no record
            // matches, a hint is shown and no form opens.
            DynamicObject query = QueryServiceHelper.queryOne(pageNumber, "id", new QFilter[]{new QFilter("billno", QCP.equals, billno)});
            if (query != null) {
                parameter.setPkId(query.getLong("id"));
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不存在相关数据", "CapacityScheduReportDetailPlugin_2", "mmc-mps-formplugin"));
                return;
            }
        } else {
            IDataEntityProperty property_number = dynamicObject.getDataEntityType().getProperties().get("number");
            if (property_number != null) {
                // 查询主键
                DynamicObject query = QueryServiceHelper.queryOne(pageNumber, "id", new QFilter[]{new QFilter("number", QCP.equals, billno)});
                if (query != null) {
                    parameter.setPkId(query.getLong("id"));
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不存在相关数据", "CapacityScheduReportDetailPlugin_2", "mmc-mps-formplugin"));
                    return;
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不存在相关数据", "CapacityScheduReportDetailPlugin_2", "mmc-mps-formplugin"));
                return;
            }
        }

        // This is reached only after setPkId has run on one of the two lookup paths.
        this.getView().showForm(parameter);
    }
}
