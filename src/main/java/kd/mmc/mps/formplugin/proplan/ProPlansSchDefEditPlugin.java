/*
 * Drives the editing form of the process-plan scheduling-method definition bill. New data takes
 * its calendar and work shift from the creating org's default-org record, or falls back to that
 * org's flagged calendar. initMatchItem keeps the must-input flags of the match items, line rules
 * and route model in step with the route rule and capacity calculation way; it runs after data
 * binding and again whenever the route rule changes. Changing one of the four model fields
 * rebuilds the matching entry from resource data configs, and changing a work-center row clears
 * that row's dependent rules. F7 lookups are narrowed per field, and submit is blocked when
 * work-center rows or required line rules are missing.
 */
package kd.mmc.mps.formplugin.proplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msplan.business.helper.PlanProgramHelper;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * @Description 工序计划排产方式定义单据插件
 */
public class ProPlansSchDefEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    // 组织编码
    private static final String ORG_NUMBER = "orgnumber";
    // 组织分录
    private static final String OEG_ENTRYENTIRY = "orgentryentity";
    // 订单模型分录
    private static final String ORDER_MOD_ENTRY = "order_entryentity";
    // 领料数据模型分录
    private static final String DATA_ENTRYENTITY = "data_entryentity";
    // 工艺工序模型分录
    private static final String ROUTE_ENTRYENTITY = "route_entryentity";
    // 资源需求模型分录
    private static final String RESOURCES_ENTRYENTITY = "resources_entryentity";
    // 订单模型
    private static final String ORDER_MOD = "ordermod";
    // 数据管理模型
    private static final String DATAMODEL = "datamodel";
    // 资源数据配置
    private static final String RES_CONFIG = "resourceconfig";
    // 主对象
    private static final String ENTITY_OBJ = "entityobject";
    // 资源登记与数据配置对象
    private static final String MRP_RESOURCE_DATA_CONFIG = "mrp_resource_dataconfig";
    // 生产车间分录
    private static final String WORKENTRY = "workentry";
    // 生产车间
    private static final String WORKCENTER = "workcenter";
    // 生产车间分录--分线排场规则
    private static final String PRODUCTIONRULES = "productionrules";
    // 生产车间分录--换型车间规则
    private static final String PROCHANGERULES = "prochangerules";
    // 工艺工序规则
    private static final String ROUTERULE = "routerule";
    // 工序数据模型
    private static final String ROUTEMODEL = "routemodel";
    // 资源需求模型
    private static final String RESOURCESMODEL = "resourcesmodel";
    // 优先级规则
    private static final String PRIORITYDEFINE = "prioritydefine";
    // 基础工作班
    private static final String WORKSHIFT_WORK = "workshift_work";

    /**
     * Runs only when a creating org is set, so a bill without one keeps blank calendar and work
     * shift.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (getModel().getValue("createorg") != null) {
            DynamicObject org = (DynamicObject) getModel().getValue("createorg");
            Object pkValue = org.getPkValue();
            // 联动默认组织取值
            QFilter qf3 = new QFilter("status", "=", "C");
            QFilter qf4 = new QFilter("enable", "=", "1");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("fmm_defaultorg", "id,calendar,classsysteam", new QFilter[]{new QFilter("createorg", "=", pkValue), qf3, qf4});
            if (dynamicObject != null) {
                getModel().setValue("calendar", dynamicObject.get("calendar"));
                getModel().setValue("workshift", dynamicObject.get("classsysteam"));
            }
            // 联动组织缺省日历
            if (getModel().getValue("calendar") == null) {
                QFilter qf1 = new QFilter("createorg", "=", pkValue);
                QFilter qf2 = new QFilter("isfault", "=", "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne("mpdm_calendar", "id", new QFilter[]{qf1, qf2, qf3, qf4});
                if (queryOne != null) {
                    getModel().setValue("calendar", queryOne.get("id"));
                }
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ORDER_MOD);
        // 组织编码
        BasedataEdit orgnumber = this.getControl(ORG_NUMBER);
        if (null != orgnumber) {
            orgnumber.addBeforeF7SelectListener(this);
        }
        // 生产车间
        BasedataEdit workcenter = this.getControl(WORKCENTER);
        if (null != workcenter) {
            workcenter.addBeforeF7SelectListener(this);
        }
        // 生产车间分录--分线排场规则
        BasedataEdit productionrules = this.getControl(PRODUCTIONRULES);
        if (null != productionrules) {
            productionrules.addBeforeF7SelectListener(this);
        }
        // 生产车间分录--换型车间规则
        BasedataEdit prochangerules = this.getControl(PROCHANGERULES);
        if (null != prochangerules) {
            prochangerules.addBeforeF7SelectListener(this);
        }
        // 优先级规则
        BasedataEdit prioritydefine = this.getControl(PRIORITYDEFINE);
        if (null != prioritydefine) {
            prioritydefine.addBeforeF7SelectListener(this);
        }
        // 基础工作班
        BasedataEdit workshift_work = this.getControl(WORKSHIFT_WORK);
        if (null != workshift_work) {
            workshift_work.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initMatchItem();
    }

    /**
     * Both route rule and capacity calculation way default to A when blank. Route rule B makes
     * both match items mandatory, and any other value makes them optional. Capacity way A makes
     * the line rule mandatory and the route model optional, and any other value reverses this.
     * Example: route rule blank and capacity way B gives route rule A, optional match items, an
     * optional line rule and a mandatory route model.
     */
    private void initMatchItem() {
        // 编制单据时缺省值
        Object routerule = this.getModel().getValue(ROUTERULE);
        Object capacalcway = this.getModel().getValue("capacalcway");
        String type = "A";
        if (routerule != null && !routerule.toString().isEmpty()) {
            type = routerule.toString();
        } else {
            // A blank route rule is written back as A, so the form shows the same value that drove
            // the flags below.
            this.getModel().setValue(ROUTERULE, type);
        }
        // 设置能力计算方式默认值
        if (capacalcway == null || capacalcway.toString().isEmpty()) {
            this.getModel().setValue("capacalcway", "A");
        }

        BasedataEdit arrangedmatchitem = this.getView().getControl("arrangedmatchitem");
        BasedataEdit routematchitem = this.getView().getControl("routematchitem");
        BasedataEdit productionrules = this.getView().getControl(PRODUCTIONRULES);
        if ("B".equals(type)) {
            arrangedmatchitem.setMustInput(true);
            routematchitem.setMustInput(true);
        } else {
            arrangedmatchitem.setMustInput(false);
            routematchitem.setMustInput(false);
        }
        // 能力计算方式联动分线排场规则，工序工艺模型必录性
        Object capacalcway_o = this.getModel().getValue("capacalcway");
        String capacalcway_s = "A";
        if (capacalcway_o != null) {
            capacalcway_s = capacalcway_o.toString();
        }
        BasedataEdit routemodel = this.getView().getControl(ROUTEMODEL);
        // 能力计算方式为 A 时分线排场规则必填
        if ("A".equals(capacalcway_s)) {
            productionrules.setMustInput(true);
            // 工序数据模型不必填
            routemodel.setMustInput(false);
        } else {
            routemodel.setMustInput(true);
            // 分线排场可以不必填
            productionrules.setMustInput(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        if (event == null) {
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isEmpty(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();

        // 订单数据模型(分录字段) --》资源登记与数据配置
        if (StringUtils.equalsIgnoreCase(propertyName, ORDER_MOD)) {
            for (ChangeData changeData : changeDatas) {
                this.propertyChangedOrderMod(changeData, ORDER_MOD_ENTRY);
            }
        }
        // 生产车间（分录字段） --》车间日历 --》分线排场规则 --》换型车间规则
        else if (StringUtils.equalsIgnoreCase(propertyName, WORKCENTER)) {
            for (ChangeData changeData : changeDatas) {
                this.propertyChangedWorkcenter(changeData);
            }
        }
        // 领料数据模型(分录字段) --》资源登记与数据配置
        else if (StringUtils.equalsIgnoreCase(propertyName, DATAMODEL)) {
            for (ChangeData changeData : changeDatas) {
                this.propertyChangedOrderMod(changeData, DATA_ENTRYENTITY);
            }
        }
        // 分线排场规则（分录字段） --》换型车间规则 必录性，取值范围
        else if (StringUtils.equalsIgnoreCase(propertyName, PRODUCTIONRULES)) {
            for (ChangeData changeData : changeDatas) {
                this.propertyChangedProductionrules(changeData);
            }
        }
        // 工艺工序规则变更时 --》匹配项，分线排场规则，工序工艺模型 必录性
        else if (StringUtils.equalsIgnoreCase(propertyName, ROUTERULE)) {
            this.initMatchItem();
        }
        // 工序数据模型
        else if (StringUtils.equalsIgnoreCase(propertyName, ROUTEMODEL)) {
            for (ChangeData changeData : changeDatas) {
                this.propertyChangedOrderMod(changeData, ROUTE_ENTRYENTITY);
            }
        }
        // 资源需求模型
        else if (StringUtils.equalsIgnoreCase(propertyName, RESOURCESMODEL)) {
            for (ChangeData changeData : changeDatas) {
                this.propertyChangedOrderMod(changeData, RESOURCES_ENTRYENTITY);
            }
        }
        // 能力计算方式变更时 --》分线排场规则，工序工艺模型 必录性
        else if (StringUtils.equalsIgnoreCase(propertyName, "capacalcway")) {
            for (ChangeData changeData : changeDatas) {
                Object oldObject = changeData.getOldValue();
                Object newObject = changeData.getNewValue();
                // An unchanged value (same string, ignoring case) returns from the whole handler,
                // not only this iteration.
                if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
                    return;
                }
                //分线排场规则
                BasedataEdit productionrules = this.getView().getControl(PRODUCTIONRULES);
                // Here B is the tested value: B makes the line rule optional and the route model
                // mandatory, while null or any other value, A included, does the reverse.
                if (newObject != null && "B".equals(newObject.toString())) {
                    productionrules.setMustInput(false);
                } else {
                    productionrules.setMustInput(true);
                }

                BasedataEdit routemodel = this.getView().getControl(ROUTEMODEL);
                if (newObject != null && "B".equals(newObject.toString())) {
                    routemodel.setMustInput(true);
                } else {
                    routemodel.setMustInput(false);
                }
            }
        }
    }

    /**
     * Only a non-null new line rule is handled; clearing the field leaves the row as it is. The
     * rule's productiontype is loaded by ID. Type A clears and disables the row's intgroup and
     * changeover rule and makes the changeover rule optional. Any other type also clears both, but
     * enables them and makes the changeover rule mandatory. The enable state applies to row index
     * only, while the must-input flag is set on the column control for all rows.
     */
    private void propertyChangedProductionrules(ChangeData changeData) {
        Object newObject = changeData.getNewValue();
        int index = changeData.getRowIndex();
        if (newObject != null) {
            Long id = ((DynamicObject) newObject).getLong("id");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("mps_productionrules", "productiontype", new QFilter[]{new QFilter("id", "=", id)});
            // 【A：自由分线】不进线取值。
            if ("A".equals(dynamicObject.getString("productiontype"))) {
                this.getModel().setValue("intgroup", null, index);
                this.getModel().setValue(PROCHANGERULES, null, index);
                this.getView().setEnable(false, index, new String[]{"intgroup", PROCHANGERULES});
                BasedataEdit prochangerules = this.getView().getControl(PROCHANGERULES);
                prochangerules.setMustInput(false);
            } else {
                this.getModel().setValue("intgroup", null, index);
                this.getModel().setValue(PROCHANGERULES, null, index);
                this.getView().setEnable(true, index, new String[]{"intgroup", PROCHANGERULES});
                BasedataEdit prochangerules = this.getView().getControl(PROCHANGERULES);
                prochangerules.setMustInput(true);
            }
        }
    }

    // 生产车间（分录字段） --》车间日历 --》分线排场规则 --》换型车间规则
    private void propertyChangedWorkcenter(ChangeData changeData) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        int index = changeData.getRowIndex();
        if (newObject != null) {
            long id = ((DynamicObject) newObject).getLong("id");
            // 若【生产车间】变更，则【车间日历】取值为《车间定义》对应【当前日历】
            DynamicObject query = QueryServiceHelper.queryOne("mpdm_workcentre", "id,calendar", new QFilter[]{new QFilter("id", "=", id)});
            this.getModel().setValue("workcalendar", query.get("calendar"), index);
        }
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        this.getModel().setValue(PRODUCTIONRULES, null, index);
        this.getModel().setValue(PROCHANGERULES, null, index);
    }

    // 数据模型（分录字段） --》资源登记与数据配置
    private void propertyChangedOrderMod(ChangeData changeData, String sign) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        if (!(newObject instanceof DynamicObject)) {
            this.getModel().deleteEntryData(sign);
        } else {
            this.getModel().deleteEntryData(sign);
            DynamicObject resRegistConfig = (DynamicObject) newObject;
            long resRegistId = resRegistConfig == null ? 0L : (Long) resRegistConfig.getPkValue();
            QFilter qFilterId = new QFilter("cgnumber", "=", resRegistId);
            QFilter qFilterEnable = new QFilter("enable", "=", "1");
            String selectProPerty = "id,billfieldtransfer.srcbill srcbill";
            QFilter[] qFilters = {qFilterId, qFilterEnable};
            DynamicObjectCollection resDataConfigs = QueryServiceHelper.query(MRP_RESOURCE_DATA_CONFIG, selectProPerty, qFilters);
            // With no matching configs the entry stays empty, and the view is not refreshed
            // through updateView.
            if (resDataConfigs == null || resDataConfigs.isEmpty()) {
                return;
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Rows are created in one batch between beginInit and endInit, and the entry is then
            // refreshed in the view explicitly.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // Fields must be added in the order of the Object[] given to addRow: seq, entity
            // object, resource config. Each entry has its own column names, and any sign other
            // than the three tested falls through to the route entry's columns.
            vs.addField("seq", new Object[0]);
            if (StringUtils.equalsIgnoreCase(sign, ORDER_MOD_ENTRY)) {
                vs.addField(ENTITY_OBJ, new Object[0]);
                vs.addField(RES_CONFIG, new Object[0]);
            } else if (StringUtils.equalsIgnoreCase(sign, DATA_ENTRYENTITY)) {
                vs.addField("dataentityobject", new Object[0]);
                vs.addField("dataresourceconfig", new Object[0]);
            } else if (StringUtils.equalsIgnoreCase(sign, RESOURCES_ENTRYENTITY)) {
                vs.addField("resourcesentityobject", new Object[0]);
                vs.addField("resourcesresourceconfig", new Object[0]);
            } else {
                vs.addField("routeentityobject", new Object[0]);
                vs.addField("routeresourceconfig", new Object[0]);
            }
            for (int i = 0; i < resDataConfigs.size(); ++i) {
                DynamicObject resDataConfig = resDataConfigs.get(i);
                // 保存了单据转换类型，源单据单据体标识：
                Object srcbill = resDataConfig.get("srcbill");
                if (srcbill != null && PlanProgramHelper.entityObjectIsExist(srcbill)) {
                    // seq comes from the query position, so a skipped config leaves a gap.
                    // Example: of configs 0, 1 and 2, if 1 has no srcbill, the rows get seq 1 and
                    // 3.
                    vs.addRow(new Object[]{i + 1, srcbill, resDataConfig.get("id")});
                }
            }
            model.batchCreateNewEntryRow(sign, vs);
            model.endInit();
            this.getView().updateView(sign);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        ListShowParameter lsp = (fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null);
        ListFilterParameter lfp = (lsp == null ? null : lsp.getListFilterParameter());
        List<QFilter> qFilterList = new ArrayList<>();

        if (StringUtils.equalsIgnoreCase(key, ORG_NUMBER)) {
            List<Object> ids = new ArrayList<>();
            DynamicObjectCollection orgEntrys = this.getModel().getEntryEntity(OEG_ENTRYENTIRY);
            for (DynamicObject entry : orgEntrys) {
                DynamicObject org = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, ORG_NUMBER);
                if (org != null) {
                    ids.add(org.getPkValue());
                }
            }
            // The list also holds the current row's own org, so an org already chosen anywhere in
            // the entry, this row included, is hidden from the lookup.
            QFilter qFilter = new QFilter("id", "not in", ids);
            qFilterList.add(qFilter);
        } else if (StringUtils.equalsIgnoreCase(key, WORKCENTER)) {
            List<Object> workCenterIds = new ArrayList<>();
            DynamicObjectCollection workCenterEntrys = this.getModel().getEntryEntity(WORKENTRY);
            for (DynamicObject workCenterEntry : workCenterEntrys) {
                DynamicObject workCenter = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(workCenterEntry, WORKCENTER);
                if (workCenter != null) {
                    workCenterIds.add(workCenter.getPkValue());
                }
            }
            // Same rule as the org entry: each work center can appear in only one row.
            QFilter qFilter = new QFilter("id", "not in", workCenterIds);
            qFilterList.add(qFilter);
        } else if (StringUtils.equalsIgnoreCase(key, PRODUCTIONRULES) || StringUtils.equalsIgnoreCase(key, PROCHANGERULES)) {
            // Line and changeover rules both follow the work center of the current work-center
            // row. A row without a work center sees only rules that have no work center.
            int currentIndex = this.getModel().getEntryCurrentRowIndex(WORKENTRY);
            DynamicObject workCenter = (DynamicObject) this.getModel().getValue(WORKCENTER, currentIndex);
            if (workCenter != null) {
                QFilter qFilter = new QFilter("workcenter", "in", workCenter.getPkValue());
                qFilterList.add(qFilter);
            } else {
                QFilter qFilter = new QFilter("workcenter", "is null", null);
                qFilterList.add(qFilter);
            }
        } else if (StringUtils.equalsIgnoreCase(key, PRIORITYDEFINE)) {
            QFilter qFilter = new QFilter("fieldtype", "=", "mps");
            qFilterList.add(qFilter);
        } else if (StringUtils.equalsIgnoreCase(key, WORKSHIFT_WORK)) {
            // 只给当前组织下的班组可见
            if (this.getModel().getValue("createorg") != null) {
                DynamicObject org = (DynamicObject) getModel().getValue("createorg");
                Object pkValue = org.getPkValue();
                QFilter mpdm_classsystem = BaseDataServiceHelper.getBaseDataFilter("mpdm_classsystem", (Long) pkValue);
                qFilterList.add(mpdm_classsystem);
            }
        }
        // The built filters are set on lfp in place of the list it held.
        if (!qFilterList.isEmpty() && lfp != null) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        FormOperate operate = (FormOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        if ("submit".equals(operateKey)) {
            DynamicObjectCollection workentry = this.getModel().getEntryEntity(WORKENTRY);
            if (workentry == null || workentry.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先维护工作中心。", "ProductionRulesEditPlugin_5", "mmc-mps-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            // This condition is the exact opposite of the one above, so at most one of the two
            // tips is shown.
            if (workentry != null && workentry.size() != 0) {
                Object capacalcway_o = this.getModel().getValue("capacalcway");
                String capacalcway = "A";
                if (capacalcway_o != null) {
                    capacalcway = capacalcway_o.toString();
                }
                // 能力计算方式为 A 时，分线排场规则必须维护
                if ("A".equals(capacalcway)) {
                    for (DynamicObject dynamicObject : workentry) {
                        if (dynamicObject.get(PRODUCTIONRULES) == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先维护分线排场规则。", "ProductionRulesEditPlugin_3", "mmc-mps-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }
}
