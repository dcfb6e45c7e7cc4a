/*
 * Backs the assist-scheduling dialog, which collects the inputs for one master-schedule run and
 * starts that run. The opener passes work center, org, order and source-entry data as custom
 * parameters. afterCreateNewData and propertyChanged fill the form from the chosen scheduling
 * scheme, and beforeF7Select narrows the scheme lookup. On the calculate operation the inputs are
 * validated and the scheme lock is checked. A calculation log is then created, the arguments are
 * stored through MPSUtil.getJedis() under a key built from the log id, and startCalc is
 * dispatched. The log number can come straight from the code rule or, when the rule gives nothing,
 * through a confirm dialog and the page cache.
 */
package kd.mmc.mps.formplugin.schedule;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

/**
 * @Title: MpsAssistScheduPlugin
 * @Description: 辅助排程计算插件
 */
public class MpsAssistScheduPlugin extends AbstractFormPlugin implements BeforeF7SelectListener  {

    /**
     * Used only to record a failed lock lookup and the order ids sent to the calculation.
     */
    private static final Log log = LogFactory.getLog(MpsAssistScheduPlugin.class);

    /**
     * Entity name of the scheduling scheme. It is used as the lock's entity type and is written to
     * each log's plangramentity field.
     */
    private static final String PLANPROGRAM = "mps_proplanschdef";
    /**
     * Group id that, together with the scheme id and PLANPROGRAM, identifies the lock checked
     * before every calculation.
     */
    private static final String MRP_MUTEX_GROUP_ID = "mmc.mps";
    // 运算日志对象标识
    private static final String MRP_CACULATE_lOG = "mrp_caculate_log";
    private static final String SCHEDULING_SCHEME = "plangram";//排程方案
    private static final String SCHEDULING_ORG = "org";//组织
    /**
     * Callback id that ties the confirm dialog shown in beforeCalculate to the Yes branch in
     * confirmCallBack.
     */
    private static final String CONFIRM_EXEC = "confirm_exec";
    /**
     * Page cache key that carries the log number across the confirm round trip, from
     * beforeCalculate to confirmCallBack.
     */
    private static final String CACULATELOG_CACHE = "caculateLog_cache";//运算日志

    /**
     * Fills defaults for a new dialog. The work center comes from the opener's list, and the
     * scheme is resolved from the org's setting or the org's default scheme. The outlook and
     * schedule type are then copied from the scheme entry for that work center.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        //赋值工作中心
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter is a base64-serialized list and is used without a null check, so the
        // opener is expected to always pass it, even when it is empty.
        String workcenterIdList = (String) formShowParameter.getCustomParam("workcenterIdList");
        List<Long> workCenterList = (List<Long>) SerializationUtils.deSerializeFromBase64(workcenterIdList);
        if(workCenterList.size() != 0){
            // Only the first id is used even when several are passed; the field is then locked so
            // the run stays tied to the opener's work center.
            this.getModel().setValue("workcenter",workCenterList.get(0));
            //设置工作中心字段不允许修改
            this.getView().setEnable(false,"workcenter");
        }
        //赋值组织并查询有效排产方案
        String orgId = (String) formShowParameter.getCustomParam("orgId");
        // The org id arrives as a string; Long.valueOf throws NumberFormatException if it is not
        // numeric.
        if(orgId != null){
            this.getModel().setValue("org",Long.valueOf(orgId));
            QFilter orgFilter = new QFilter("createorg", QCP.equals, Long.valueOf(orgId));
            QFilter isdefaultscheFilter = new QFilter("isdefaultsche", QCP.equals, true);
            QFilter statusFilter = new QFilter("status", QCP.equals, 'C');
            QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
            //优先查询组织的配置默认方案
            DynamicObject planprogram = QueryServiceHelper.queryOne("mps_setplangram", "plangram", new QFilter[] {new QFilter("org",QCP.equals, Long.valueOf(orgId)) });
            // The scheme id is resolved in two steps. The org's mps_setplangram record wins if one
            // exists. Otherwise the org's default scheme is used, limited to the status and enable
            // values that the error messages elsewhere describe as audited and enabled.
            Long id = null;
            if(planprogram == null){
                planprogram = QueryServiceHelper.queryOne("mps_proplanschdef", "id, number, name", new QFilter[] { orgFilter,isdefaultscheFilter , statusFilter, enableFilter });
                if(planprogram != null){
                    id = planprogram.getLong("id");
                }
            }else{
                id = planprogram.getLong("plangram");
            }
            // The full scheme is loaded because queryOne returns only the listed columns, while
            // the work entries and planoutlook are needed here.
            if (planprogram != null) {
                //查询配置列表的配置字段
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "mps_proplanschdef");
                DynamicObjectCollection workentry = dynamicObject.getDynamicObjectCollection("workentry");
                if(!(workentry == null || workentry.size() == 0 )){
                    for (DynamicObject worlcenterEntry : workentry) {
                        DynamicObject workcenter = worlcenterEntry.getDynamicObject("workcenter");
                        // Every entry is checked, so if several entries name work centers from the
                        // list, the values of the last match remain. For example, with a list of
                        // [101] and entries for 100 and 101, only the entry for 101 sets the
                        // fields.
                        if(workcenter != null && !(workCenterList.size() == 0) && workCenterList.contains(workcenter.getLong("id"))){
                            BigDecimal planoutlook = dynamicObject.getBigDecimal("planoutlook");
                            this.getModel().setValue("expectation",planoutlook);
                            this.getModel().setValue("plangram",id);
                            this.setTypeAndEnable(worlcenterEntry,planoutlook);
                        }
                    }
                }
            }
        }
        //排产起始
        this.getModel().setValue("bengindate",new Date());
    }

    /**
     * Registers this plugin for both lookups so that beforeF7Select can filter them; only the
     * plangram lookup is actually narrowed there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取工作中心和排产方案控件
        BasedataEdit workcenter = (BasedataEdit) this.getView().getControl("workcenter");
        BasedataEdit plangram = (BasedataEdit) this.getView().getControl("plangram");
        workcenter.addBeforeF7SelectListener(this);
        plangram.addBeforeF7SelectListener(this);
    }

    /**
     * Reacts to three fields and reads only the first change set entry. firstday and expectation
     * check each other and restore the previous value, or 0 when there was none, whenever the pair
     * becomes inconsistent.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // A new scheme clears firstday, resets the outlook from its planoutlook and reapplies the schedule type
        // from the entry that matches the current work center. Clearing the scheme, which makes
        // the new value null, changes nothing.
        if("plangram".equals(name)){
            if(newValue != null){
                //排产方案改变时设置展望期
                Object pkValue = ((DynamicObject) newValue).getPkValue();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "mps_proplanschdef");
                BigDecimal planoutlook = dynamicObject.getBigDecimal("planoutlook");
                this.getModel().setValue("firstday",null);
                this.getModel().setValue("expectation",planoutlook);
                DynamicObjectCollection workentry = dynamicObject.getDynamicObjectCollection("workentry");
                // The exception is thrown after firstday is cleared and expectation updated, so the
                // outlook keeps the new scheme's value even though the change is rejected.
                if(workentry == null || workentry.size() == 0){
                    throw new KDBizException(ResManager.loadKDString("请先维护排产方案的工作中心。", "MpsShcedulingCalcPlugin_4", "mmc-mps-formplugin", new Object[0]));
                }
                for(int i = 0 ; i < workentry.size();i++){
                    DynamicObject dynamicObject_plan = workentry.get(i);
                    Object workcenter = dynamicObject_plan.get("workcenter");
                    if(workcenter != null){
                        Long workceter_entry = ((DynamicObject) workcenter).getLong("id");
                        Object workcenter_page = this.getModel().getValue("workcenter");
                        if(workcenter_page != null){
                            Long workcenterid_page = ((DynamicObject) workcenter_page).getLong("id");
                            // Both ids are boxed Long values, so equals compares the values; with
                            // == this would fail for ids outside the small cached range.
                            if(workcenterid_page.equals(workceter_entry)){
                                setTypeAndEnable(dynamicObject_plan,planoutlook);
                            }
                        }
                    }
                }
            }
        }else if("firstday".equals(name)){
            // Both values are unboxed to int, so expectation must already be set. Example: with an
            // expectation of 30 and firstday set to 45, a tip is shown and firstday returns to its
            // old value, or to 0 if it had none.
            if(newValue != null){
                //首排周期
                int day = (Integer) newValue;
                int expectation = (int) this.getModel().getValue("expectation");
                if(expectation < day){
                    this.getView().showTipNotification(ResManager.loadKDString("首排周期不能大于展望期。", "MpsShcedulingCalcPlugin_7", "mmc-mps-formplugin", new Object[0]));
                    if(oldValue != null){
                        int oldday = (Integer) oldValue;
                        this.getModel().setValue("firstday",oldday);
                    }else{
                        this.getModel().setValue("firstday",0);
                    }
                }
            }
        }else if("expectation".equals(name)){
            //展望期
            if(newValue != null){
                // Mirror of the firstday rule. Example: with firstday at 10 and the expectation
                // changed to 7, a tip is shown and the expectation is restored.
                int day = (Integer) newValue;
                int firstsday = (int) this.getModel().getValue("firstday");
                if(day < firstsday){
                    this.getView().showTipNotification(ResManager.loadKDString("展望期不能小于首排周期。", "MpsShcedulingCalcPlugin_8", "mmc-mps-formplugin", new Object[0]));
                    if(oldValue != null){
                        int oldday = (Integer) oldValue;
                        this.getModel().setValue("expectation",oldday);
                    }else{
                        this.getModel().setValue("expectation",0);
                    }
                }
            }
        }
    }
    //判断排产类型设置字段是否可改以及设置值
    private void setTypeAndEnable(DynamicObject dynamicObject_plan,BigDecimal planoutlook){
        // The entry must have a production rule, because its productiontype is read without a null
        // check. The type field is locked so it always follows the scheme rather than user input.
        String scheduletype = dynamicObject_plan.getDynamicObject("productionrules").getString("productiontype");
        this.getModel().setValue("scheduletype",scheduletype);
        this.getView().setEnable(false,"scheduletype");

        // For batch production, the first group and first period become required and editable. The
        // group defaults to the entry's intgroup and the period to the scheme's outlook, so
        // firstday starts equal to the expectation and passes the mutual check.
        if("B".equals(scheduletype)){
            //成批生产
            BasedataEdit firstgroup = (BasedataEdit)this.getControl("firstgroup");
            firstgroup.setMustInput(true);
            DecimalEdit firstday = (DecimalEdit)this.getControl("firstday");
            firstday.setMustInput(true);
            //开放首排分组和首排期间
            this.getView().setEnable(true,"firstgroup","firstday");
            this.getModel().setValue("firstgroup",dynamicObject_plan.get("intgroup"));
            //首排周期默认取排产方案展望期
            this.getModel().setValue("firstday",planoutlook);
        }else{
            //备货型
            //设置首排分组和首排周期为非必填
            BasedataEdit firstgroup = (BasedataEdit)this.getControl("firstgroup");
            firstgroup.setMustInput(false);
            DecimalEdit firstday = (DecimalEdit)this.getControl("firstday");
            firstday.setMustInput(false);
            //不开放首排分组和首排期间
            this.getView().setEnable(false,"firstgroup","firstday");
            // Clearing these fields means that judgeType skips the batch checks and that no
            // firstGroupId is sent with the calculation arguments.
            this.getModel().setValue("firstgroup",null);
            this.getModel().setValue("firstday",null);
        }
    }

    /**
     * Only the calculate operation is handled. judgeType throws KDBizException on any invalid
     * input, which stops the operation before anything is computed or locked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();
        //真正计算的操作
        if ("calculate".equals(key)) {
            //预先校验计算条件
            judgeType();
            Object workcenter = getModel().getValue("workcenter");
           if(workcenter == null){
               getView().showTipNotification(ResManager.loadKDString("工作中心为空，请先指定工作中心。", "MpsScheduleSummaryPlugin_2", "mmc-mps-formplugin", new Object[0]));
               e.setCancel(true);
               return;
           }
            // The loading mask is shown on the parent view, and the finally block removes it even
            // when beforeCalculate throws. When the confirm dialog is shown, the mask is already
            // gone by the time the user answers.
            IFormView parentView = this.getView().getParentView();
            parentView.showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍等。", "MpsScheduleSummaryPlugin_1", "mmc-mps-formplugin", new Object[0])));
            try {
                //点击计算按钮触发算法服务
                beforeCalculate(e);
            } finally {
                parentView.hideLoading();
            }
        }
    }


    /**
     * 弹窗确认回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Handles only a Yes answer to the confirm shown by beforeCalculate. The lock is checked
        // again because time passes between the first check and the answer.
        super.confirmCallBack(e);
        if (MessageBoxResult.Yes.equals(e.getResult()) && CONFIRM_EXEC.equals(e.getCallBackId())) {
            // 获取排程方案
            DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue(SCHEDULING_SCHEME);
            String schedulingSchemeId = schedulingScheme.getPkValue().toString();

            // 判断排产方案是否正在运算，锁是否被占用
            Map<String, String> lockMap = null;
            // try-with-resources closes the mutex handle. On IOException the failure is only
            // logged and lockMap stays null, so the run continues as if the scheme were unlocked.
            try (DataMutex mutex = MutexFactory.createDataMutex()) {
                lockMap = mutex.getLockInfo(schedulingSchemeId, MRP_MUTEX_GROUP_ID, PLANPROGRAM);
            } catch (IOException e2) {
                log.info("获取互斥锁异常");
            }
            // 判断排产方案是否正在运算，锁是否被占用
            if (lockMap != null) {
                // A non-null lock info map means someone holds the scheme's lock, so the run is
                // refused.
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算",
                                "ProdLineShcedulingPlugin_2", "mmc-mrp-formplugin", new Object[0]));
                return;
            }
            // Reads the value that beforeCalculate cached just before showing the confirm.
            // createNewLog turns a value of "0" into the log's own generated id.
            execSchedulingScheme(this.getPageCache().get(CACULATELOG_CACHE));

        }
    }
    /**
     * Validates in a fixed order. First come the batch fields. Then comes the scheme's order
     * model, and then, for the entry that matches the page's work center, its production rule, the
     * rule's capacity definition and, for batch rules, the changeover rule. The first failure
     * throws.
     */
    private void judgeType() {
                // 校验计算参数获取排产方案		
		String scheduletype = this.getModel().getDataEntity().getString("scheduletype");
		// The type is read from the data entity rather than the scheme, so it reflects what
		// setTypeAndEnable last wrote.
		if("B".equals(scheduletype)){
			//成批生产填写首排分组和首排周期。
			Object intgroup = this.getModel().getValue("firstgroup");
			if(intgroup == null){
				throw new KDBizException(ResManager.loadKDString("请填写首排分组。", "MpsShcedulingCalcPlugin_15", "mmc-mps-formplugin", new Object[0]));
			}
			// A value of 0 is treated as not filled in, so a first period of zero days is rejected
			// for batch production.
			int firstsday = this.getModel().getDataEntity(true).getInt("firstday");
			if(firstsday == 0){
				throw new KDBizException(ResManager.loadKDString("请填写首排周期（天）。", "MpsShcedulingCalcPlugin_16", "mmc-mps-formplugin", new Object[0]));
			}
		}        
        // Without a scheme, none of the scheme-based checks run.
        Object plangram = this.getModel().getValue("plangram");
        if (plangram != null) {
            long id = ((DynamicObject) plangram).getLong("id");
            //获取工作中心ID
            Object workcenter_page = this.getModel().getValue("workcenter");
            // Defaults to 0L, so with no work center on the page no entry matches and the rule
            // checks are skipped.
            Long workcenterId_page = 0L;
            if (workcenter_page != null) {
                workcenterId_page = ((DynamicObject) workcenter_page).getLong("id");

            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "mps_proplanschdef");

            //订单模型
            DynamicObject ordermod = dynamicObject.getDynamicObject("ordermod");
            //校验订单模型是否在资源维护界面中
            if (ordermod != null) {
                long ordermodId = ordermod.getLong("id");
                // The order model's id is looked up in mrp_resourceregister_cf with the audited
                // and enabled filters; the scheme's model must be registered there.
                QFilter[] filters = new QFilter[]
                        {
                                new QFilter("id","=",ordermodId).and("status", "=", "C").and("enable", "=", "1")
                        };
                DynamicObject dynamicObject_resourceregister_cf = BusinessDataServiceHelper.loadSingle("mrp_resourceregister_cf", filters);
                //判断是否存在该订单模型
                if (dynamicObject_resourceregister_cf == null) {
                    throw new KDBizException(ResManager.loadKDString("不存在已审核可用的订单模型。", "MpsShcedulingCalcPlugin_11", "mmc-mps-formplugin", new Object[0]));
                }
            }
            //分线排产规则
            DynamicObjectCollection workentry = dynamicObject.getDynamicObjectCollection("workentry");
            if(!(workentry == null || workentry.size() == 0)){
                for (DynamicObject worlcenterEntry : workentry) {
                    DynamicObject workcenter = worlcenterEntry.getDynamicObject("workcenter");
                    if (workcenter != null) {
                        // Only the entry for the page's work center is checked, so invalid rules
                        // on other entries do not block the run.
                        if (workcenterId_page.equals(workcenter.getLong("id"))) {
                            //工作中心在排产方案中存在
                            Object productionrulesId = worlcenterEntry.getDynamicObject("productionrules").get("id");
                            QFilter[] filter = new QFilter[]
                                    {
                                            new QFilter("id", "=", productionrulesId).and("status", "=", "C").and("enable", "=", "1")
                                    };
                            //获取分线排产规则
                            DynamicObject dynamicObject_productionrules = BusinessDataServiceHelper.loadSingle("mps_productionrules", filter);
                            //判断分线排产规则是否存在可用状态
                            if (dynamicObject_productionrules == null) {
                                throw new KDBizException(ResManager.loadKDString("排产方案定义中不存在已审核可用的分线排产规则。", "MpsShcedulingCalcPlugin_9", "mmc-mps-formplugin", new Object[0]));
                            }
                            //产能定义
                            long capacitydefId = dynamicObject_productionrules.getDynamicObject("capacitydefinition").getLong("id");
                            // Existence is enough for the capacity definition, so exists is used
                            // rather than loading the record.
                            QFilter[] filter_capacitydef = new QFilter[]
                                    {
                                            new QFilter("id", "=", capacitydefId).and("status", "=", "C").and("enable", "=", "1")
                                    };
                            //查询产能定义是存在为已审并为可用状态
                            boolean capacitydefExists = QueryServiceHelper.exists("mps_capacitydef", filter_capacitydef);
                            //判断产能定义是否存在可用状态
                            if (!capacitydefExists) {
                                throw new KDBizException(ResManager.loadKDString("排产方案定义的分线排产规则中不存在已审核产能定义。", "MpsShcedulingCalcPlugin_10", "mmc-mps-formplugin", new Object[0]));
                            }
                            //设置方案排产类型,B需判断换产规则
                            String productiontype = dynamicObject_productionrules.getString("productiontype");
                            // The changeover rule is checked only for batch rules that name one; a
                            // batch entry without a changeover rule passes.
                            if ("B".equals(productiontype)) {
                                //成批生产完善换产规则判断
                                DynamicObject prochangerules = worlcenterEntry.getDynamicObject("prochangerules");
                                if (prochangerules != null) {
                                    QFilter[] prochangerules_filter = new QFilter[]
                                            {
                                                    new QFilter("id", "=", prochangerules.get("id")).and("status", "=", "C").and("enable", "=", "1")
                                            };
                                    //获取换产规则,可用状态且存在
                                    DynamicObject dynamicObject_prochangerules = BusinessDataServiceHelper.loadSingle("mps_prochangerules", prochangerules_filter);
                                    if (dynamicObject_prochangerules == null) {
                                        throw new KDBizException(ResManager.loadKDString("不存在已审核可用的换产规则。", "MpsShcedulingCalcPlugin_12", "mmc-mps-formplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Runs after validation. It rechecks that the scheme is still audited and enabled, refuses a
     * locked scheme, and then asks the code rule for a log number per org. A blank number leads to
     * a confirm dialog; otherwise the run starts at once.
     */
    private void beforeCalculate(BeforeDoOperationEventArgs e) {

        // 获取排程方案参数
        DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue(SCHEDULING_SCHEME);
        String schedulingSchemeId = schedulingScheme.getPkValue().toString();

        // Char literals are passed as filter values here, matching the status and enable
        // conditions used elsewhere in the form.
        QFilter statusFilter = new QFilter("status", "=", 'C');
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter idFilter = new QFilter("id", "=", schedulingScheme.getPkValue());
        DynamicObject query =
                QueryServiceHelper.queryOne("mps_proplanschdef", "id, number, name", new QFilter[] {statusFilter, enableFilter, idFilter });
        // This branch shows a tip and returns without setting cancel, unlike the lock branch
        // below.
        if (query == null) {
            this.getView().showTipNotification(ResManager.loadKDString("计划方案为未审核或禁用状态，请检查。",
                    "scheduledataList_30", "mmc-mps-formplugin", new Object[0]));
            return;
        }

        // 判断排产方案是否正在运算，锁是否被占用
        Map<String, String> lockMap = null;
        // Same lock lookup as in confirmCallBack; an IOException is logged and treated as no lock.
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            lockMap = mutex.getLockInfo(schedulingSchemeId, MRP_MUTEX_GROUP_ID, PLANPROGRAM);
        } catch (IOException e2) {
            log.info("获取互斥锁异常");
        }
        // 判断排产方案是否正在运算，锁是否被占用
        if (lockMap != null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算",
                            "ProdLineShcedulingPlugin_2", "mmc-mrp-formplugin", new Object[0]));
            // Cancelling keeps the framework from continuing the calculate operation while another
            // run holds the lock.
            e.setCancel(true);
            return;
        }

        // 创建运算日志对象用于获取编码
        DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_lOG);
        // 按组织获取运算日志编码
        String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_lOG, caculateLog,
                ((DynamicObject) this.getModel().getValue(SCHEDULING_ORG)).getPkValue().toString());

        // 判断运算日志编码规则是否为空
        if (StringUtils.isBlank(number)) {// 运算日志编码为空
            // 询问用户是否继续运算？
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_EXEC, this);
            // Formats the org's name into the message so the user sees which org lacks a numbering
            // rule.
            String strs = String.format(ResManager.loadKDString(
                    "组织[%s]未找到运算日志编码规则，是否继续进行运算？如选择是，则采用系统内码作为运算日志编码。", "ProdLineShcedulingPlugin_3", "mmc-mrp-formplugin",
                    new Object[0]), ((DynamicObject) this.getModel().getValue(SCHEDULING_ORG)).getString("name"));
            // Caches the primary key of the unsaved log object as the number. On Yes, that string
            // is passed to execSchedulingScheme, and createNewLog replaces "0" with the generated
            // id.
            getPageCache().put(CACULATELOG_CACHE, caculateLog.getPkValue().toString());
            // The run continues only through confirmCallBack; No simply closes the dialog and
            // nothing is created.
            this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBack);
        } else {
            // 直接运算
            execSchedulingScheme(number);
        }
    }

    /**
     * 执行排程方案
     *
     * @param number 运算日志编码
     */
    private void execSchedulingScheme(String number) {

        // The log is created first because its id keys both the stored arguments and the
        // dispatched call.
        DynamicObject caculateLog = createNewLog(number);
        Map<String, Object> planProgramMapData = getPlanProgramMapData();
        long logid = caculateLog.getLong("id");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Long orgid = org.getLong("id");
        String orgName = org.getString("name");
        String planProgramMapDataValue = SerializationUtils.serializeToBase64(planProgramMapData);
        // Key example: log id 123 gives mpscalc-123mps_scheduleplan_plangrams_args. The receiving
        // side has to build the same key from the log id it is passed.
        MPSUtil.getJedis().set("mpscalc-"+caculateLog.getLong("id")+"mps_scheduleplan_plangrams_args", planProgramMapDataValue);
        // Starts the calculation through the dispatch service, passing the log id, org id and
        // name, the operation key mps_pls, this form's name, and the log entity name.
        Long evntid= (Long) DispatchServiceHelper.invokeBizService("mpscmm",
                "msplan","IMRPCalcRuntimeService", "startCalc", new Object[] {logid,null,orgid,orgName,"mps_pls", getView().getFormShowParameter().getFormName(),MRP_CACULATE_lOG });
        // 返回运算日志ID并关闭动态表单
        getView().returnDataToParent(caculateLog.getPkValue());
        // The parent receives the log's primary key before the dialog closes, so it can follow the
        // run.
        getView().close();
    }

    //组装排产计算参数
    private Map<String, Object> getPlanProgramMapData() {
        // Builds the argument map for the calculation service: the midnight start date, the
        // outlook, the order and source-entry data, and a one-element list describing the work
        // center.
        Map<String, Object> planProgramMap = new HashMap<>(4);
        List<Long> sourcebillentryids = new ArrayList<>(8);
        List<Long> scheduId = new ArrayList<>(8);
        Map<Long, Long> sourcebillentryIdToScheduData = new HashMap<>(8);
        // When the opener passes source entry ids, the schedule ids and the entry-to-date map are
        // expected alongside them, because both are deserialized without null checks.
        Object sourcebillids_object = this.getView().getFormShowParameter().getCustomParam("sourcebillentryids");
        if (sourcebillids_object != null) {
            sourcebillentryids = (List<Long>) SerializationUtils.deSerializeFromBase64(sourcebillids_object.toString());
            Object scheduId_object = this.getView().getFormShowParameter().getCustomParam("scheduId");
            scheduId = (List<Long>) SerializationUtils.deSerializeFromBase64(scheduId_object.toString());
            sourcebillentryIdToScheduData=(Map<Long, Long>) SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("sourcebillentryIdToScheduData"));
        }
        // getOrderData may append to sourcebillentryids and the date map in place. Because those
        // same objects are put into the map below, any rows it adds are sent as well.
        List<Long> orderData = getOrderData(sourcebillentryids, sourcebillentryIdToScheduData);
        log.info("orderData"+orderData.toString());
        // 从界面上获取工作中心
        Object workcenter = getModel().getValue("workcenter");
        if (workcenter == null) {
            throw new KDBizException(ResManager.loadKDString("工作中心为空。", "MpsShcedulingCalcPlugin_14", "mmc-mps-formplugin", new Object[0]));
        }
        //判断可排订单是否存在
        if(orderData.size() == 0){
            throw new KDBizException(ResManager.loadKDString("可排订单为空。", "MpsShcedulingCalcPlugin_13", "mmc-mps-formplugin", new Object[0]));
        }
        //起始日期
        Object bengindate = getModel().getValue("bengindate");
        // Truncates to midnight in the server's default time zone. For example, 14:35:10.250 on
        // some day becomes 00:00:00.000 on that same day, matching the plandate written to the
        // log.
        if (bengindate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) bengindate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date time = calendar.getTime();
            planProgramMap.put("calDate", time);
        } else {
            planProgramMap.put("calDate", null);
        }
        //展望期
        Object expectation = getModel().getValue("expectation");
        planProgramMap.put("expectation", expectation);

        planProgramMap.put("orderData", orderData);
        planProgramMap.put("sourcebillentryids", sourcebillentryids);
        planProgramMap.put("scheduId", scheduId);
        // The entry-to-date map is sent under a key name that differs from the custom parameter it
        // came from.
        planProgramMap.put("sourcebillentryidsToAppointData", sourcebillentryIdToScheduData);
        //工作中心信息
        List<Map<String, Object>> workcenterList = new ArrayList<>(8);
        // Only one work center is ever sent, although the service receives a list.
        Map<String, Object> workCenterInfoMap = new HashMap<>(8);

        workCenterInfoMap.put("workCenterId", ((DynamicObject) getModel().getValue("workcenter")).getLong("id"));
        //首排分组
        Object intgroup = getModel().getValue("firstgroup");
        if(intgroup != null){
            // firstGroupId is omitted entirely for non-batch types, because setTypeAndEnable
            // cleared the group.
            workCenterInfoMap.put("firstGroupId", ((DynamicObject) intgroup).getLong("id"));
        }
        //排产类型
        workCenterInfoMap.put("scheduleType", getModel().getValue("scheduletype"));
        //首排周期
        workCenterInfoMap.put("firstDay", getModel().getValue("firstday"));
        workcenterList.add(workCenterInfoMap);

        planProgramMap.put("workCenterInfoList", workcenterList);

        return planProgramMap;
    }

    /**
     * Returns the opener's order ids when any were passed. Only when that list is empty are rows
     * read from mps_scheduledata for the current org, work center and scheme, filling the three
     * collections in place. The orderData parameter must be present, and the work center, scheme
     * and org must be set in that case.
     */
    private List<Long> getOrderData(List<Long> sourcebillentryids, Map<Long, Long> sourcebillentryIdToScheduData) {
        Object orderData_object = this.getView().getFormShowParameter().getCustomParam("orderData");
        List<Long> orderData = (List<Long>) SerializationUtils.deSerializeFromBase64(orderData_object.toString());
        // An empty list from the opener means no preselection was made, so every schedule row
        // matching the form's filters is used.
        if (orderData.size() == 0) {
            Long workcenterId = ((DynamicObject) getModel().getValue("workcenter")).getLong("id");
            Long plangramId = ((DynamicObject) getModel().getValue("plangram")).getLong("id");
            Long orgId = ((DynamicObject) getModel().getValue("org")).getLong("id");

            QFilter qFilter_org = new QFilter("org", "=", orgId);
            QFilter workcentreFilter = new QFilter("workcentre", "=", workcenterId);
            QFilter planprogramFilter = new QFilter("planprogram", "=", plangramId);
            final QFilter[] filters =
                    {workcentreFilter, qFilter_org, planprogramFilter };
            log.info("orgid" + orgId + ":" + workcenterId);

            // The DataSet is closed by try-with-resources even if reading a row throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(MpsAssistScheduPlugin.class.getName(), "mps_scheduledata", "sourcebillid,sourceentryid,id,scheduledate", filters, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long sourceentryid = row.getLong("sourceentryid");
                    Long sourcebillid = row.getLong("sourcebillid");
                    sourcebillentryids.add(sourceentryid);
                    // One bill id is added per row, so a bill with several entries appears several
                    // times in orderData.
                    orderData.add(sourcebillid);
                    //封装分录ID与计划日期的集合
                    Date scheduledate = row.getDate("scheduledate");

                    if (scheduledate != null) {
                        // Dates are stored as epoch milliseconds, not Date objects. If two rows
                        // share an entry id, the later row overwrites the earlier one.
                        sourcebillentryIdToScheduData.put(row.getLong("sourceentryid"), scheduledate.getTime());
                    }
                }
            }

        }

        return orderData;
    }


    /**
     * 创建新的运算日志
     *
     * @param number 运算日志编码
     * @return 新创建的运算日志
     */
    private DynamicObject createNewLog(String number) {

        // 获取排程计划对象
        DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue(SCHEDULING_SCHEME);

        // 根据计划方案创建新的运算日志，获取创建的运算日志
        DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_lOG);
        DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
        // The id is generated before saving so that it can also serve as the number when none was
        // provided.
        Long id = ORM.create().genLongId(MRP_CACULATE_lOG);
        caculateLog.set("id", id);
        caculateLog.set("number", number);
        // A number of "0" is replaced by the log's own id. For example, with id 987654 and number
        // "0" the log is numbered "987654".
        if(("0").equals(number)){
            caculateLog.set("number", String.valueOf(id));
        }
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("plantype", "MPS");
        caculateLog.set("plangram", schedulingScheme.getLong("id"));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", PLANPROGRAM);
        //排产起始日期
        Object bengindate = this.getModel().getValue("bengindate");
        // Same midnight truncation as the calDate argument, so the log's plandate and the sent
        // start date agree.
        if (bengindate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) bengindate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date time = calendar.getTime();
            caculateLog.set("plandate", time);
        } else {
            caculateLog.set("plandate", null);
        }
        caculateLog.set("creator", RequestContext.get().getUserId());
        caculateLog.set("operatmode", getView().getFormShowParameter().getFormName());
        caculateLog.set("operatmodekey", "mps_pls");
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());

        caculateLog.set("ctrlstrategy", "7");

        caculateLog.set("isllc", false);
        caculateLog.set("isbomcheck", false);
        caculateLog.set("isallowdateinpast", false);
        caculateLog.set("iscommon", false);
        caculateLog.set("iscustomize", false);
        caculateLog.set("isselection", false);
        caculateLog.set("isnotsetup", false);
        caculateLog.set("runtype", "MPS");

        // With a null number the log is not saved, yet execSchedulingScheme still uses its id for
        // the stored arguments and the dispatched call.
        if (number != null) {
            ORM.create().save(caculateLog);
            // Clears the cache for the log's entity right after saving.
            BaseDataServiceHelper.clearCache(caculateLog);
        }
        return caculateLog;
    }
    /**
     * Narrows only the scheme lookup. It lists schemes created by the form's org whose capacalcway
     * is 'A' or blank, and further limits them by work center when one is set. The org must be
     * set, because its id is read without a null check.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        /**
         * 1. 根据组织和产能计算方式过滤排产方案。
         * 2. 根据「工作中心」过滤。
         */
        String name = e.getProperty().getName();
        if("plangram".equals(name)){
            //过滤排产方案
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            Object workcenter = this.getModel().getValue("workcenter");
            long orgid = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            // The blank alternative also admits schemes with no capacity calculation method
            // chosen.
            QFilter capacalcwayFilter =
                    new QFilter("capacalcway", QCP.equals,
                            "A").or("capacalcway", QCP.equals, ' ');
            QFilter qFilter_org = new QFilter("createorg",QCP.equals,orgid).and(capacalcwayFilter);
            if (workcenter != null) {
                Long workcenterId = ((DynamicObject) workcenter).getLong("id");
                QFilter qFilter = new QFilter("workentry.workcenter.id", QCP.equals, workcenterId);
                // The condition targets the nested path workentry.workcenter.id, matching schemes
                // that have any entry for the current work center.
                qFilter_org.and(qFilter);
            }
            // The filter is appended to the lookup's existing filters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(qFilter_org);
        }

    }
}
