/*
 * Drives the list of initialization data records. It limits the organization filter to orgs
 * visible through the plan view and, unless the user has all-org permission, to permitted orgs.
 * Before an init it checks configuration records with fixed numbers and collects conflict text
 * into two builders. It stores the selected ids and a calc plan id in the page cache, the state
 * that invokeInitOp later reads. If conflict text exists the operation is cancelled and a Yes/No
 * dialog is shown, whose Yes answer runs invokeInitOp through confirmCallBack; otherwise a
 * successful operation reaches invokeInitOp through afterDoOperation.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mps.common.enums.InitContextEnum;
import kd.mmc.mps.common.util.MPSInitHelper;
import kd.mmc.mps.common.util.PlanViewOrgHelper;

/**
 * 初始化数据列表插件
 */
public class MPSInitDataList extends AbstractListPlugin {
    /**
     * Operation keys are compared case-insensitively: init_config and init start the helper calls
     * after success, and refresh reloads the list afterwards.
     */
    private static final String INIT_CONFIG = "init_config";
    private static final String INIT = "init";
    private static final String REFRESH = "refresh";
    /**
     * Entity number of the listed records, used both to load the selected rows and as the
     * permission entity when gathering permitted orgs.
     */
    private static final String MPS_INITDATA = "mps_initdata";
    /**
     * Page cache keys written in beforeDoOperation and read in invokeInitOp, so the confirmation
     * callback can run the init without the original operation arguments.
     */
    private static final String CALC_PLAN_ID = "calcPlanId";
    private static final String INIT_IDS = "init_ids";
    /**
     * Rebuilds the combo items of the first common filter column whose field name starts with org;
     * the break after one pass leaves any later org column untouched.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<Object> orgPks = new ArrayList<>(16);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn columnFilter = (CommonFilterColumn)filterColumn;
            if (!columnFilter.getFieldName().startsWith("org")) {
                continue;
            }
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            Long uid = RequestContext.get().getCurrUserId();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(uid, BizAppServiceHelp.getAppIdByAppNumber("mps"), MPS_INITDATA, "47150e89000000ac");
            columnFilter.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>(16);
            List<QFilter> qfilters = new ArrayList<>(3);
            QFilter permFilter = null;
            // The filters are combined by loadFromCache: the permission filter only when the user
            // lacks all-org permission, then the enabled flag and plan-view membership.
            if (!result.hasAllOrgPerm()) {
                permFilter = new QFilter("id", "in", result.getHasPermOrgs());
                qfilters.add(permFilter);
            }
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter pkFilter = new QFilter("id", "in", orgIds);
            qfilters.add(enableFilter);
            qfilters.add(pkFilter);
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", qfilters.toArray(new QFilter[0]));
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_org");
            DynamicObjectCollection orgColl = new DynamicObjectCollection(mainEntityType, null);
            // The null check keeps orgColl empty instead of failing when no map comes back.
            if (orgMap != null) {
                orgColl.addAll(orgMap.values());
            }
            for (DynamicObject org : orgColl) {
                Object orgPk = org.getPkValue();
                orgPks.add(orgPk);
                // Each item shows the org's localized name and uses its primary key as a string
                // value, which is why the default values below are strings as well.
                comboItems.add(new ComboItem(new LocaleString(org.getLocaleString("name").getLocaleValue()), orgPk.toString()));
            }
            columnFilter.setComboItems(comboItems);
            List<Object> defaultOrg = new ArrayList<>();
            long currentOrgId = RequestContext.get().getOrgId();
            // Keys are compared as Long after string conversion because getPkValue returns Object.
            // Example: current org 100 with items [100, 200] defaults to 100; with [200, 300] it
            // defaults to 200, the first loaded org; with no items it still defaults to 100.
            boolean match = orgPks.stream().map(org -> Long.valueOf(org.toString())).anyMatch(org -> org.equals(currentOrgId));
            if (!match && !ObjectUtils.isEmpty(orgColl)) {
                defaultOrg.add(String.valueOf(orgColl.get(0).getPkValue()));
            } else {
                defaultOrg.add(String.valueOf(currentOrgId));
            }
            columnFilter.setDefaultValues(defaultOrg);
            break;
        }
    }

    /**
     * F7 lookups on any filter field whose name contains org are narrowed to the plan-view org
     * ids, like the combo items above but without the permission filter.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        if (field != null && field.contains("org")) {
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            args.addCustomQFilter(orgFilter);
        }
    }

    /**
     * For donothing-type operations exactly one planning org must be selected, else the operation
     * is cancelled with a tip. For the init key, each selected record is checked by its init type,
     * conflict text is gathered, and any text cancels the operation in favour of a confirmation
     * dialog.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        final String key = op.getOperateKey();
        final IListView listView = (IListView) this.getView();
        final List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        final ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if(StringUtils.equalsIgnoreCase(op.getType(),"donothing")){
            if (!checkUseOrg(selectedMainOrgIds,args)){
                return;
            }
        }
        // useOrgId is the first selected org, or null when none is selected; operations that are
        // not donothing type skip the one-org check, so the createorg filters below can receive
        // null.
        final Long useOrgId = selectedMainOrgIds.isEmpty() ? null : selectedMainOrgIds.get(0);
        if (StringUtils.equalsIgnoreCase(key, INIT)) {
            StringBuilder msg = new StringBuilder();
            StringBuilder calcMsg = new StringBuilder();
            List<Long> ids = getPkValues(selectedRows);
            final QFilter qFilter = new QFilter("id", "in", ids);
            // calcId stays 0 unless an AlgoModule row leaves text in calcMsg; because calcMsg
            // accumulates over all rows, each later AlgoModule row then overwrites it with its own
            // id.
            Long calcId = 0L;
            DynamicObject[] datas = BusinessDataServiceHelper.load(MPS_INITDATA, "id,inittype,initstatus", new QFilter[]{qFilter});
            for (DynamicObject data : datas) {
                ILocaleString inittype = data.getLocaleString("inittype");
                Long id = data.getLong("id");
                // The localized init type is mapped to an enum; only AlgoModule takes the first
                // branch, every other result takes the entity-mapping branch.
                InitContextEnum initContextEnum = InitContextEnum.fromName(inittype);
                // tipMessage gathers records whose ctrlstrategy is 7, tipMessage_public records
                // created by another org; both map an org number to record numbers joined with 、.
                // sb and sb1 collect numbers until getTipMessage formats and clears them.
                Map<String, String> tipMessage = new HashMap<>(16);
                Map<String, String> tipMessage_public = new HashMap<>(16);
                StringBuilder sb = new StringBuilder();
                StringBuilder sb1 = new StringBuilder();
                if (initContextEnum ==  InitContextEnum.AlgoModule){
                    List<String> numberList = new ArrayList<>(16);
                    numberList.add("Schedule_Caculate_S");
                    QFilter qFilter_org = new QFilter("createorg","=",useOrgId);
                    QFilter qFilter_number = new QFilter("number","in",numberList);
                    final QFilter[] qFilters = new QFilter[]{new QFilter("ctrlstrategy","=","5").and("createorg","=",useOrgId)};
                    // Calc plan configs of the selected org with the fixed number: strategy 5
                    // gives a blocking line, any other strategy a regenerate question, both
                    // appended to calcMsg.
                    DynamicObjectCollection mrp_calplanconfig = QueryServiceHelper.query("mrp_calplanconfig", "number,id,ctrlstrategy", new QFilter[]{qFilter_org,qFilter_number});
                    for (DynamicObject dynamicObject : mrp_calplanconfig) {
                        if("5".equals(dynamicObject.getString("ctrlstrategy"))){
                            calcMsg.append(String.format(ResManager.loadKDString("当前组织下计算方案配置存在编码为%1$s，且控制策略与初始化不同的数据，无法初始化操作。","MPSInitDataList_14","mmc-mps-formplugin", new Object[0]),dynamicObject.getString("number"))).append("\r\n");
                        } else{
                            calcMsg.append(String.format(ResManager.loadKDString("当前组织下计算方案配置存在编码为%1$s的私有数据，是否重新生成？","MPSInitDataList_15","mmc-mps-formplugin", new Object[0]),dynamicObject.getString("number"))).append("\r\n");
                        }
                    }
                    numberList.clear();
                    numberList.add("CalcNo");
                    numberList.add("CalcVehicleStartTime");
                    numberList.add("ReportLog_S");
                    numberList.add("SchedulePlan_getdata");
                    numberList.add("Schedu_plan");
                    // Business plan records are split by strategy, 5 into sb for the blocking text
                    // and others into sb1 for the regenerate question; getTipMessage clears each
                    // builder, so sb is empty before the algorithm-register loop reuses it.
                    DynamicObjectCollection mrp_businessplan = QueryServiceHelper.query("mrp_businessplan", "number,id,ctrlstrategy", new QFilter[]{qFilter_org,qFilter_number});
                    for (DynamicObject dynamicObject : mrp_businessplan) {
                        if("5".equals(dynamicObject.getString("ctrlstrategy"))){
                            sb.append(dynamicObject.getString("number")).append("、");
                        } else{
                            sb1.append(dynamicObject.getString("number")).append("、");
                        }

                    }
                    String mess = ResManager.loadKDString("当前组织下业务方案配置存在编码为%1$s且控制策略与初始化不同的数据，无法初始化操作。","MPSInitDataList_19","mmc-mps-formplugin", new Object[0]);
                    this.getTipMessage(sb, calcMsg, mess);
                    mess = ResManager.loadKDString("当前组织下业务方案配置存在编码为%1$s的私有数据，是否重新生成？","MPSInitDataList_20","mmc-mps-formplugin", new Object[0]);
                    this.getTipMessage(sb1, calcMsg, mess);
                    numberList.clear();
                    numberList.add("CalcNo");
                    numberList.add("CalcVehicleStartTime");
                    numberList.add("ReportLog_S");
                    numberList.add("SchedulePlan_getdata");
                    numberList.add("schedu_plan");
                    // Algorithm registers are queried without an org filter: strategy 7 rows are
                    // grouped by creating org into tipMessage, other rows created by the selected
                    // org go to sb, and rows of other orgs go to tipMessage_public.
                    DynamicObjectCollection mrp_algoregister = QueryServiceHelper.query("mrp_algoregister", "number,id,ctrlstrategy,createorg,createorg.number", new QFilter[]{qFilter_number});
                    for (DynamicObject dynamicObject : mrp_algoregister) {
                        if("7".equals(dynamicObject.getString("ctrlstrategy"))){
                            this.putMessToMap(dynamicObject,tipMessage);
                        } else{
                            Long createorg = dynamicObject.getLong("createorg");
                            // Long.equals returns false for a null useOrgId, so with no selected
                            // org such rows always land in tipMessage_public.
                            if(createorg.equals(useOrgId)){
                                sb.append(dynamicObject.getString("number")).append("、");
                            } else{
                                this.putMessToMap(dynamicObject,tipMessage_public);
                            }
                        }
                    }
                    mess = ResManager.loadKDString("当前组织下算法注册配置存在编码为%1$s的全局共享数据，是否重新生成？","MPSInitDataList_21","mmc-mps-formplugin", new Object[0]);
                    this.getTipMessage(sb, calcMsg, mess);
                    mess = ResManager.loadKDString("组织下%1$s算法注册配置存在编码为%2$s，且控制策略与初始化不同的数据，无法初始化操作。","MPSInitDataList_16","mmc-mps-formplugin", new Object[0]);
                    appendMessage(tipMessage, calcMsg, mess);
                    mess = ResManager.loadKDString("组织%1$s下算法注册配置存在编码为%2$s的全局共享数据，无法进行初始化。","MPSInitDataList_17","mmc-mps-formplugin", new Object[0]);
                    appendMessage(tipMessage_public, calcMsg, mess);
                    // Any calc text, even text from an earlier row, marks the current row as the
                    // calc plan id passed to initMpsData.
                    if(calcMsg.length()>0){
                        calcId = id;
                    }
                } else{
                    // Other init types check field-transfer mappings and resource registers; their
                    // text goes to msg, which the dialog shows after calcMsg.
                    List<String> numberList = new ArrayList<>(16);
                    numberList.add("planorderToPlsorder_S");
                    numberList.add("mftorderToAssignedorder_S");
                    numberList.add("RouteMapping_S");
                    numberList.add("ResourceMapping_S");
                    numberList.add("Performed matching");
                    numberList.add("saleToschedu");
                    numberList.add("mps_scheduleplan toRes");

                    QFilter qFilter_number = new QFilter("number","in",numberList);
                    // Same partition as the algorithm registers: strategy 7 by creating org, other
                    // rows of the selected org into sb, rows of other orgs by org into
                    // tipMessage_public.
                    DynamicObjectCollection mrp_billfieldtransfer = QueryServiceHelper.query("mrp_billfieldtransfer", "number,id,ctrlstrategy,createorg,createorg.number", new QFilter[]{qFilter_number});
                    for (DynamicObject dynamicObject : mrp_billfieldtransfer) {
                        if("7".equals(dynamicObject.getString("ctrlstrategy"))){
                            this.putMessToMap(dynamicObject,tipMessage);
                        } else{
                            Long createorg = dynamicObject.getLong("createorg");
                            if(createorg.equals(useOrgId)){
                                sb.append(dynamicObject.getString("number")).append("、");
                            } else{
                                this.putMessToMap(dynamicObject,tipMessage_public);
                            }
                        }
                    }
                    String beginMess = ResManager.loadKDString("当前组织下实体字段映射存在编码为%1$s的全局共享数据，是否重新生成？","MPSInitDataList_11","mmc-mps-formplugin", new Object[0]);
                    this.getTipMessage(sb, msg, beginMess);

                    beginMess = ResManager.loadKDString("组织%1$s下实体字段映射存在编码为%2$s，且控制策略与初始化不同的数据，无法初始化操作。","MPSInitDataList_23","mmc-mps-formplugin", new Object[0]);
                    this.appendMessage(tipMessage, msg, beginMess);

                    beginMess = ResManager.loadKDString("组织%1$s下实体字段映射存在编码为%2$s的全局共享数据，无法进行初始化。","MPSInitDataList_13","mmc-mps-formplugin", new Object[0]);
                    this.appendMessage(tipMessage_public, msg, beginMess);
                    // Fresh maps keep resource register conflicts apart from the field-mapping
                    // ones already formatted into msg; sb is empty again at this point.
                    tipMessage = new HashMap<>(16);
                    tipMessage_public = new HashMap<>(16);
                    numberList.clear();
                    numberList.add("Reserved plan");
                    numberList.add("Pending schedule");
                    numberList.add("ResourceModel");
                    numberList.add("RouteModel");
                    // Resource registers follow the same strategy and org rules as the field
                    // mappings, with their own message templates.
                    DynamicObjectCollection mrp_resourceregister_cf = QueryServiceHelper.query("mrp_resourceregister_cf", "number,id,ctrlstrategy,createorg,createorg.number", new QFilter[]{qFilter_number});
                    for (DynamicObject dynamicObject : mrp_resourceregister_cf) {
                        if("7".equals(dynamicObject.getString("ctrlstrategy"))){
                            this.putMessToMap(dynamicObject,tipMessage);
                        } else{
                            Long createorg = dynamicObject.getLong("createorg");
                            if(createorg.equals(useOrgId)){
                                sb.append(dynamicObject.getString("number")).append("、");
                            } else{
                                this.putMessToMap(dynamicObject,tipMessage_public);
                            }
                        }
                    }
                    beginMess = ResManager.loadKDString("前组织下资源注册模型存在编码为%1$s的全局共享数据，是否重新生成？","MPSInitDataList_25","mmc-mps-formplugin", new Object[0]);
                    this.getTipMessage(sb, msg, beginMess);

                    beginMess = ResManager.loadKDString("组织%1$s下资源注册模型存在编码为%2$s，且控制策略与初始化不同的数据，无法初始化操作。","MPSInitDataList_24","mmc-mps-formplugin", new Object[0]);
                    this.appendMessage(tipMessage, msg, beginMess);

                    beginMess = ResManager.loadKDString("组织%1$s下资源注册模型存在编码为%2$s的全局共享数据，无法进行初始化。","MPSInitDataList_18","mmc-mps-formplugin", new Object[0]);
                    this.appendMessage(tipMessage_public, msg, beginMess);
                }

            }
            // The cache is written whether or not a dialog follows, so both paths into
            // invokeInitOp read the same ids; calcId is stored as 0 when no AlgoModule row
            // produced calc text.
            this.getPageCache().put(CALC_PLAN_ID,calcId.toString());
            this.getPageCache().put(INIT_IDS,SerializationUtils.toJsonString(ids));
            // Calc text comes first, then mapping text, in one Yes/No dialog whose callback id is
            // the operation key; cancelling stops the operation itself, leaving confirmCallBack to
            // start the init on Yes.
            if(msg.length() > 0 || calcMsg.length() > 0){
                final ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(key, this);
                confirmCallBack.setView(this.getView());
                StringBuilder tip = new StringBuilder();
                if(calcMsg.length() > 0){
                    tip.append(calcMsg).append("\r\n");
                }
                if(msg.length() > 0){
                    tip.append(msg).append("\r\n");
                }
                this.getView().showConfirm(tip.toString(), MessageBoxOptions.YesNo, confirmCallBack);
                args.setCancel(true);
                return;
            }

        }
    }

    /**
     * Appends one line per org: the template's first slot gets the org number, the second the
     * joined record numbers. Example: {"A": "n1、n2"} with "Org %1$s has %2$s" appends "Org A has
     * n1、n2" and a line break; an empty map adds nothing.
     */
    private void appendMessage(Map<String, String> tipMessage, StringBuilder calcMsg, String beginMess) {
        if(tipMessage.size() != 0){
            for (Map.Entry<String,String> mapEntry : tipMessage.entrySet()) {
                String orgNumber = mapEntry.getKey();
                String value = mapEntry.getValue();
                calcMsg.append(String.format(beginMess,orgNumber,value)).append("\r\n");
            }

        }
    }

    /**
     * Groups record numbers by creating org number. Example: records n1 and n2 both created by org
     * A yield the entry "A" -> "n1、n2".
     */
    private void putMessToMap(DynamicObject dynamicObject, Map<String,String> tipMessage) {
        String orgNumber = dynamicObject.getString("createorg.number");
        if(tipMessage.containsKey(orgNumber)){
            String s = tipMessage.get(orgNumber);
            s = s + "、" + dynamicObject.getString("number");
            tipMessage.put(orgNumber, s);
        }else{
            tipMessage.put(orgNumber, dynamicObject.getString("number"));
        }
    }

    /**
     * Drops the trailing 、, clears sb for reuse and formats the joined numbers into the template's
     * single slot. Example: "n1、n2、" becomes "n1、n2". An empty sb adds no line.
     */
    private void getTipMessage(StringBuilder sb, StringBuilder calcMsg, String mess) {
        if (sb.length() != 0) {
            String substring = sb.substring(0, sb.length() - 1);
            sb.setLength(0);
            String format = String.format(mess, substring);
            calcMsg.append(format).append("\r\n");
        }
    }

    /**
     * Zero or several selected main orgs show a tip and cancel the operation; only exactly one
     * passes.
     */
    private boolean checkUseOrg(List<Long> selectedMainOrgIds, BeforeDoOperationEventArgs args) {
        if (selectedMainOrgIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择计划组织。", "MPSInitDataList_7","mmc-mps-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Collects the primary keys of the selected rows in selection order; each key is cast to Long,
     * so a key of another type throws ClassCastException.
     */
    private List<Long> getPkValues(ListSelectedRowCollection selectedRows) {
        List<Long> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long id = (Long)row.getPrimaryKeyValue();
            ids.add(id);
        }
        return ids;
    }

    /**
     * Runs the init helpers only after the operation itself succeeded; the init key gets here only
     * when beforeDoOperation found no conflict text.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (StringUtils.equalsIgnoreCase(key, INIT_CONFIG) && e.getOperationResult().isSuccess()) {
            invokeInitConfigOp();
        } else if (StringUtils.equalsIgnoreCase(key, INIT) && e.getOperationResult().isSuccess()) {
            invokeInitOp();
        }
    }

    /**
     * 初始化配置数据
     */
    private void invokeInitConfigOp() {
        // Uses the first selected org and returns without refreshing when none is selected.
        final IListView listView = (IListView) this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        if (selectedMainOrgIds.isEmpty()) {
            return;
        }
        MPSInitHelper.initConfigData(selectedMainOrgIds.get(0));
        this.getView().invokeOperation(REFRESH);
    }

    /**
     * 初始化选中的数据
     */
    private void invokeInitOp() {
        // Passes the cached ids, the cached calc plan id (0 when blank) and the first selected org
        // with the form's app id to initMpsData. Missing or empty ids return with no refresh or
        // message; with no org selected, the helper is skipped but the list is still refreshed and
        // the success tip still shown.
        final IListView listView = (IListView) this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        List<Long> ids = null;
        if (!selectedMainOrgIds.isEmpty()) {
            Long useOrgId = selectedMainOrgIds.get(0);
            String calcStr = getPageCache().get(CALC_PLAN_ID);
            long calcId = 0L;
            if (StringUtils.isNotBlank(calcStr)) {
                calcId = Long.parseLong(calcStr);
            }
            String jsonStr = getPageCache().get(INIT_IDS);
            if (StringUtils.isNotBlank(jsonStr)) {
                ids = SerializationUtils.fromJsonStringToList(jsonStr, Long.class);
            }
            if (ids == null || ids.isEmpty()) {
                return;
            }
            MPSInitHelper.initMpsData(useOrgId, ids, calcId, this.getView().getFormShowParameter().getAppId());
        }
        this.getView().invokeOperation(REFRESH);
        this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "MPSInitDataList_8","mmc-mps-formplugin", new Object[0]));
    }

    /**
     * Only a Yes answer to the dialog whose callback id is init starts the initialization; any
     * other answer leaves the cancelled operation as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes && INIT.equals(e.getCallBackId())) {
            invokeInitOp();
        }
    }
}
