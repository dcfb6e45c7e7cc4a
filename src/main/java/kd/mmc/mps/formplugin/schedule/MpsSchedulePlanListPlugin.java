/*
 * Serves as the list plugin for schedule plan records (entity mps_scheduleplan). It screens the
 * selected rows before split, change and sort-calculation operations, then after each operation
 * opens the matching dialog or follow-up form and writes the results back. beforeDoOperation
 * rejects rows that are locked, cancelled or not in status C by cancelling the operation and
 * listing their bill numbers. afterDoOperation reloads the selection, checks that the rows share
 * one organisation (and one work centre for change and split), and passes ids as custom parameters
 * to modal or tab forms whose close callbacks return to closedCallBack. The sort path keeps ids,
 * locked bills and organisation ids in the page cache between the confirm dialog, confirmCallBack
 * and the calc-sort form's close callback, so those keys must be written before the dialogs that
 * read them.
 */
package kd.mmc.mps.formplugin.schedule;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.business.helper.OperateLogHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.WorkcentreUtils;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

/**
 *<p>排产计划列表插件</p>
 */
public class MpsSchedulePlanListPlugin extends AbstractListPlugin {
    /**
     * Shared logger; the split path writes its elapsed-time figures here.
     */
    private static final Log logger = LogFactory.getLog(MpsSchedulePlanListPlugin.class);

    /**
     * Operation key of the change operation, checked both before and after the operation runs.
     */
    private static final String CHANGE = "change";
    /**
     * Key of the list control; afterDoOperation reads selected rows from it for the query-log and
     * detail-config paths.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * 注册事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the toolbar named toolbarap is registered, so itemClick fires for its buttons
        // alone.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 控件点击事件
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 列表界面设置过滤条件
     * @param e 设置过滤条件事件对象
     */
    public void setFilter(SetFilterEvent e) {

    }

    /**
     * 操作执行前
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key picks one of three pre-checks below; any other key passes through with
        // no check.
        FormOperate operation = (FormOperate) args.getSource();
        String operateKey = operation.getOperateKey();
        if ("split".equals(operateKey)) {
            // Collects the selected primary keys, then reads lock, cancel and status for all of
            // them in one query. Because of the continue statements each row lands in at most one
            // list, with lock tested first, then cancel, then status.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            List<Long> idList = new ArrayList<Long>(selectedRows.size());
            List<String> lockList = new ArrayList<>(8);
            List<String> cancelList = new ArrayList<>(8);
            List<String> billstatusList = new ArrayList<>(8);
            for (ListSelectedRow listSelectedRow : selectedRows) {
                // The primary key is unboxed straight to long, so the list's key values must be
                // Long objects.
                long id = (long) listSelectedRow.getPrimaryKeyValue();
                idList.add(id);
            }
            QFilter filter = new QFilter("id", "in", idList);
            DataSet dataSet = QueryServiceHelper.queryDataSet(MpsSchedulePlanListPlugin.class.getName(), "mps_scheduleplan", "id,workcentre,billno ,org,materiel,configuredcode,downbilltype,downstreamentryid,downstreamid,lock,billstatus,cancel", new QFilter[]{filter}, null);
            try {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    if (next.getBoolean("lock")) {
                        lockList.add(next.getString("billno"));
                        continue;
                    }
                    if (next.getBoolean("cancel")) {
                        cancelList.add(next.getString("billno"));
                        continue;
                    }
                    // Only status C may be split; e.g. a row with lock false, cancel false and
                    // status A is reported under the status message.
                    if (!"C".equals(next.getString("billstatus"))) {
                        billstatusList.add(next.getString("billno"));
                    }
                }
            } finally {
                if (dataSet != null) dataSet.close();
            }
            // One line per rejected bill, grouped in the order lock, cancel, status, each line
            // ending in CRLF.
            StringBuilder stringBuilder = new StringBuilder();
            if (lockList.size() > 0) {
                for (String s : lockList) {
                    stringBuilder.append(s).append(":").append(ResManager.loadKDString("锁定状态下的单据不允许拆分。", "MpsSchedulePlanListPlugin_16", "mmc-mps-formplugin")).append("\r\n");
                }
            }
            if (cancelList.size() > 0) {
                for (String s : cancelList) {
                    stringBuilder.append(s).append(":").append(ResManager.loadKDString("已经取消了的单据不允许拆分。", "MpsSchedulePlanListPlugin_17", "mmc-mps-formplugin")).append("\r\n");
                }
            }
            if (billstatusList.size() > 0) {
                for (String s : billstatusList) {
                    stringBuilder.append(s).append(":").append(ResManager.loadKDString("单据状态为已审核才能进行拆单操作。", "MpsSchedulePlanListPlugin_18", "mmc-mps-formplugin")).append("\r\n");
                }
            }
            // Any appended line is longer than two characters (bill number, colon, message, CRLF),
            // so this test means at least one bill was rejected; the operation is then cancelled
            // and the lines are shown in an OK box.
            if (stringBuilder.length() > 2) {
                this.getView().showConfirm(stringBuilder.toString(), MessageBoxOptions.OK);
                args.setCancel(true);
            }
        } else
            if (CHANGE.equals(operateKey)) {
                // Same screening as split with change-specific messages: locked first, then
                // cancelled, then any status other than C.
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                List<Long> idList = new ArrayList<Long>(selectedRows.size());
                List<String> lockList = new ArrayList<>(8);
                List<String> cancelList = new ArrayList<>(8);
                List<String> billstatusList = new ArrayList<>(8);
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    long id = (long) listSelectedRow.getPrimaryKeyValue();
                    idList.add(id);
                }
                QFilter filter = new QFilter("id", "in", idList);
                DataSet dataSet = QueryServiceHelper.queryDataSet(MpsSchedulePlanListPlugin.class.getName(), "mps_scheduleplan", "id,workcentre,billno ,org,materiel,configuredcode,downbilltype,downstreamentryid,downstreamid,lock,billstatus,cancel", new QFilter[]{filter}, null);
                try {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        if (next.getBoolean("lock")) {
                            lockList.add(next.getString("billno"));
                            continue;
                        }
                        if (next.getBoolean("cancel")) {
                            cancelList.add(next.getString("billno"));
                            continue;
                        }
                        if (!"C".equals(next.getString("billstatus"))) {
                            billstatusList.add(next.getString("billno"));
                        }
                    }
                } finally {
                    if (dataSet != null) dataSet.close();
                }
                StringBuilder stringBuilder = new StringBuilder();
                if (lockList.size() > 0) {
                    for (String s : lockList) {
                        stringBuilder.append(s).append(":").append(ResManager.loadKDString("锁定状态下的单据不允许变更。", "MpsSchedulePlanListPlugin_19", "mmc-mps-formplugin")).append("\r\n");
                    }
                }
                if (cancelList.size() > 0) {
                    for (String s : cancelList) {
                        stringBuilder.append(s).append(":").append(ResManager.loadKDString("已经取消了的单据不允许变更。", "MpsSchedulePlanListPlugin_22", "mmc-mps-formplugin")).append("\r\n");
                    }
                }
                if (billstatusList.size() > 0) {
                    for (String s : billstatusList) {
                        stringBuilder.append(s).append(":").append(ResManager.loadKDString("单据状态为已审核才能进行变更操作。", "MpsSchedulePlanListPlugin_25", "mmc-mps-formplugin")).append("\r\n");
                    }
                }
                if (stringBuilder.length() > 2) {
                    this.getView().showConfirm(stringBuilder.toString(), MessageBoxOptions.OK);
                    args.setCancel(true);
                }
            } else
                if ("startsortcalc".equals(operateKey)) {
                    // getCalcIdList may show a dialog itself and return null, in which case the
                    // checks inside the next block are skipped.
                    Set<Long> orgIds = new HashSet<>(16);
                    List<Long> calcIdList = getCalcIdList();
                    List<String> billstatusList = new ArrayList<>(8);
                    if (calcIdList != null) {
                        // All plans to calculate must belong to one organisation; verifyOrg fills
                        // orgIds as a side effect.
                        if (!verifyOrg(calcIdList, orgIds)) {
                            this.getView().showTipNotification(ResManager.loadKDString("不支持不同生产组织的排产计划进行查看。", "MpsSchedulePlanListPlugin_5", "mmc-mps-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                        QFilter filter = new QFilter("id", "in", calcIdList);
                        DataSet dataSet = QueryServiceHelper.queryDataSet(MpsSchedulePlanListPlugin.class.getName(), "mps_scheduleplan", "id,workcentre,billno ,org,materiel,configuredcode,downbilltype,downstreamentryid,downstreamid,lock,billstatus,cancel", new QFilter[]{filter}, null);
                        try {
                            while (dataSet.hasNext()) {
                                Row next = dataSet.next();
                                // Unlike split and change, only the status is checked here, since
                                // getCalcIdList has already left out locked, staging and cancelled
                                // rows.
                                if (!"C".equals(next.getString("billstatus"))) {
                                    billstatusList.add(next.getString("billno"));
                                }
                            }
                        } finally {
                            if (dataSet != null) dataSet.close();
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        if (billstatusList.size() > 0) {
                            for (String s : billstatusList) {
                                stringBuilder.append(s).append(":").append(ResManager.loadKDString("单据状态为已审核才能进行排序操作。", "MpsSchedulePlanListPlugin_21", "mmc-mps-formplugin")).append("\r\n");
                            }
                        }
                        if (stringBuilder.length() > 2) {
                            this.getView().showConfirm(stringBuilder.toString(), MessageBoxOptions.OK);
                            args.setCancel(true);
                        }
                    }
                    // 已弹出锁定或暂存提示：排序由确认回调继续，afterDoOperation 不再重复提示
                    if (calcIdList == null || calcIdList.isEmpty()) {
                        // An empty list also cancels, so the operation does not go on when no plan
                        // is eligible.
                        args.setCancel(true);
                    }
                }
    }

    /**
     * 操作执行后
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        FormOperate operation = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operation.getOperateKey();
        // The list control is fetched up front but only the query-log and detail-config branches
        // use it.
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        // 验证过程中有些单据不能操作的提示
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        //允许变更功能
        if (CHANGE.equals(operateKey)) {
            // Change goes on only when the operation fully succeeded; verifyDuplicate then fills
            // the id list and the three sets from the current selection.
            if (!operationResult.isSuccess()) return;
            //获取id集合
            ListSelectedRowCollection listSelectedRowCollection = this.getSelectedRows();
            List<Long> idList = new ArrayList<>(listSelectedRowCollection.size());
            //获取工作中心
            Set<Long> workcentreIds = new HashSet<>(16);
            //获取组织
            Set<Long> orgIds = new HashSet<>(16);
            //获取选中的下游工单id
            Set<Long> manuentryIds = new HashSet<>(16);
            //校验是否都为同一生产组织以及同一工作中心
            boolean result = verifyDuplicate(idList, workcentreIds, orgIds, manuentryIds);
            // More than one organisation or work centre among the selected rows stops here with a
            // tip, and no change form opens.
            if (!result) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持不同生产组织或者工作中心的排产计划进行变更。", "MpsSchedulePlanListPlugin_1", "mmc-mps-formplugin"));
                return;
            }
            //弹出变更界面并传递参数
            showChangeView(idList, workcentreIds, orgIds, manuentryIds);

        } else if ("lock".equals(operateKey) || "unlock".equals(operateKey)) {
            // Lock and unlock only need the list reloaded so the new flags show.
            this.getView().invokeOperation("refresh");
        } else if ("cancel".equals(operateKey)) {
            // Only ids that passed the cancel operation are sent to the reason form; when none
            // succeeded, no form opens.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!successPkIds.isEmpty()) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("mps_cancelreason");
                formShowParameter.setCustomParam("idList", SerializationUtils.serializeToBase64(successPkIds));
                // 打开模式：模式对话框
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The callback id cancel routes the form's returned reason text and ids to the
                // cancel branch of closedCallBack.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "cancel"));
                //输入原因界面回调取消操作
                this.getView().showForm(formShowParameter);
            }
        } else if ("split".equals(operateKey)) {
            // Split uses the same grouping check as change but collects no downstream order
            // entries, so null is passed for that set.
            if (!operationResult.isSuccess()) return;
            // Start time for the logged durations; e.g. if verifyDuplicate takes 40 ms and the
            // form opens in 15 ms, the log shows 40, 15 and a total of about 55.
            Long startdate = System.currentTimeMillis();
            logger.info("mmc-MPSSchedulePlan begin from split operation");
            ListSelectedRowCollection listSelectedRowCollection = this.getSelectedRows();
            List<Long> idList = new ArrayList<>(listSelectedRowCollection.size());
            Set<Long> workcentreIds = new HashSet<>(16);
            Set<Long> orgIds = new HashSet<>(16);
            boolean result = verifyDuplicate(idList, workcentreIds, orgIds, null);
            if (!result) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持不同生产组织或者工作中心的排产计划进行拆分。", "MpsSchedulePlanListPlugin_2", "mmc-mps-formplugin"));
                return;
            }
            //弹出拆分界面并传递参数
            long enddate1 = System.currentTimeMillis();
            logger.info("mmc-MPSSchedulePlan-verifyDuplicate.....cost:" + (enddate1 - startdate) + "ms,from split operation");
            showSplitView(idList, workcentreIds, orgIds);
            logger.info("mmc-MPSSchedulePlan-showSplitView.....cost:" + (System.currentTimeMillis() - enddate1) + "ms,from split operation");
            logger.info("mmc-MPSSchedulePlan.....total cost:" + (System.currentTimeMillis() - startdate) + "ms,from split operation");
        } else if ("querysort".equals(operateKey)) {
            // Query only needs one organisation across the selection; work centres may differ.
            Set<Long> orgIds = new HashSet<>(16);
            ListSelectedRowCollection listSelectedRowCollection = this.getSelectedRows();
            List<Long> idList = new ArrayList<Long>(listSelectedRowCollection.size());
            // Ids are collected here directly, unlike change and split, which get them through
            // verifyDuplicate.
            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                long id = (long) listSelectedRow.getPrimaryKeyValue();
                idList.add(id);
            }
            if (!verifyOrg(idList, orgIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持不同生产组织的排产计划进行查看。", "MpsSchedulePlanListPlugin_5", "mmc-mps-formplugin"));
                return;
            }
            //弹出查询界面并传递参数
            showQueryView(idList, orgIds);

        } else if ("startsortcalc".equals(operateKey)) {
            Set<Long> orgIds = new HashSet<>(16);
            // getCalcIdList runs here as well: a null result means a YesNo confirm is pending and
            // confirmCallBack will carry on, while a non-null list is checked and sent to the sort
            // form.
            List<Long> calcIdList = getCalcIdList();
            if (calcIdList != null) {
                if (!verifyOrg(calcIdList, orgIds)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持不同生产组织的排产计划进行查看。", "MpsSchedulePlanListPlugin_5", "mmc-mps-formplugin"));
                    return;
                }
                // An empty list after the organisation check means no eligible plan, so the tip is
                // shown instead of the sort form.
                if (calcIdList.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有计算的数据。", "MpsSchedulePlanListPlugin_20", "mmc-mps-formplugin"));
                    return;
                }
                // The false flag marks that locked plans were not added to this calculation.
                openCalcsortPage(calcIdList, false, orgIds);
            }
        } else if ("querylog".equals(operateKey)) {
            // Exactly one selected row is required; zero or several rows stop with a tip.
            if (billList.getSelectedRows().size() > 1 || billList.getSelectedRows().size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("必须选择且只能选择一行数据进行【查询日志】操作。", "MpsSchedulePlanListPlugin_27", "mmc-mps-formplugin"));
                return;
            }
            doquerylog(billList.getSelectedRows());
        } else if ("push".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        } else if ("viewdetailconfig".equals(operateKey)) {
            if (billList.getSelectedRows().size() > 1 || billList.getSelectedRows().size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("必须选择且只能选择一行数据进行【查看详细配置】操作。", "MpsSchedulePlanListPlugin_4", "mmc-mps-formplugin"));
                return;
            }
            // Viewing the detailed configuration is delegated to the shared utility together with
            // the scheduleplan entity key.
            MPSScheduleUtils.doViewDetailConfig(billList.getSelectedRows(), this.getView(), "mps_scheduleplan");
        } else if ("submit".equals(operateKey)) {
            // Submitted plans are loaded once, and the sequence, work-centre, schedule and
            // order-pool helpers then run in this order on that same array.
            if (operationResult.getSuccessPkIds() != null && operationResult.getSuccessPkIds().size() > 0) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                DynamicObject[] successPlan = MPSScheduleUtils.getSuccessPlan(successPkIds);
                List<Long> idList = getIdList(successPkIds);
                Map<String, Integer> maxLevelSequence = MPSScheduleUtils.getMaxLevelSequence(successPlan, idList, null, null);
                MPSScheduleUtils.setMaxSeqNoByExitEntry(maxLevelSequence,successPlan,true,null, null);
                WorkcentreUtils.updateWorkCenter(successPlan);
                MPSScheduleUtils.writeSchedule(successPlan, operateKey);
                MPSScheduleUtils.writeOrderPool(successPlan,operateKey,null);
                // A non-empty tip string from the utility is shown in an OK box; an empty one
                // shows nothing.
                String tips = MPSScheduleUtils.moreNumTips(successPlan);
                if (tips.length() != 0) {
                    this.getView().showConfirm(tips, MessageBoxOptions.OK);
                }
            }
        } else if (("unaudit".equals(operateKey)) && (operationResult.getSuccessPkIds() != null) && (operationResult.getSuccessPkIds().size() > 0)) {

            // Unaudited plans lose every row of their entryentity collection and are saved, then
            // the schedule and order pool are written with the unaudit key.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            DynamicObject[] successPlan = MPSScheduleUtils.getSuccessPlan(successPkIds);
            clearEntry(successPlan);
            SaveServiceHelper.save(successPlan);
            MPSScheduleUtils.writeSchedule(successPlan, operateKey);
            MPSScheduleUtils.writeOrderPool(successPlan,operateKey,null);
        }
    }

    /**
     * Opens the sort calculation form modally with base64-serialised ids, the lock flag and the
     * organisation ids. The organisation ids also go into the page cache because the calcsort
     * close callback returns only ids and needs them to open the query view.
     */
    private void openCalcsortPage(List<Long> calcIdList, boolean isCalcLock, Set<Long> orgIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("mps_calcsort");
        formShowParameter.setCustomParam("idList", SerializationUtils.serializeToBase64(calcIdList));
        formShowParameter.setCustomParam("isCalcLock", isCalcLock);
        formShowParameter.setCustomParam("orgIds", SerializationUtils.serializeToBase64(orgIds));
        this.getView().getPageCache().put("orgIds", SerializationUtils.serializeToBase64(orgIds));
        // 打开模式：模式对话框
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "calcsort"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the ids to sort, or null when a YesNo confirm with callback sort has been shown and
     * confirmCallBack must carry on. When every selected row is eligible, each work centre in the
     * calculated range is checked for other audited, uncancelled, locked plans, and if one exists
     * the ids are cached and the confirm shown. When some rows were excluded, locked bills trigger
     * the same confirm; without locked bills, an empty result shows the exclusion lines and
     * returns an empty list.
     */
    private List<Long> getCalcIdList() {
        List<String> stagingBill = new ArrayList<>(8);
        List<String> cancelBill = new ArrayList<>(8);
        Map<Long, String> lockBillMap = new HashMap<>(8);
        List<Long> idList = new ArrayList<>(8);
        if (checkDate(stagingBill, lockBillMap, idList, cancelBill)) {
            boolean isneed = false;
            //检查各工作中心在计算时间范围内是否存在锁定的单据
            Object[] datas = MPSUtil.reloadDatas(idList);
            Set<?> workCenters = (Set<?>) datas[1];
            Long from = (Long) datas[2];
            Long to = (Long) datas[3];
            // The loop stops at the first work centre that has a locked plan; e.g. with centres 10
            // and 11 where only 11 has one, two queries run and isneed becomes true.
            for (int i = 0; i < workCenters.size(); i++) {
                Long workCenterId = getLongValue(workCenters.toArray()[i]);
                QFilter[] filters = {
                        new QFilter("workcentre", "=", workCenterId),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("cancel", "=", '0'),
                        new QFilter("sheduledate", ">=", new Timestamp(from)),
                        new QFilter("sheduledate", "<=", new Timestamp(to)),
                        new QFilter("lock", "=", '1')};
                DynamicObjectCollection query = QueryServiceHelper.query("mps_scheduleplan", "id", filters);
                if (query != null && query.size() > 0) {
                    isneed = true;
                    break;
                }
            }
            if (isneed) {
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("计算范围内存在锁定的单据，是否重新计算顺序，点“是”重新计算，点“否”则不重新计算。", "MpsSchedulePlanListPlugin_11", "mmc-mps-formplugin")).append("\r\n");
                // Both cache keys are read back by confirmCallBack, so they are written before the
                // confirm is shown; here the lock map is empty because checkDate found no locked
                // row.
                this.getPageCache().put("sort", SerializationUtils.serializeToBase64(lockBillMap));
                this.getPageCache().put("idList", SerializationUtils.serializeToBase64(idList));
                ConfirmCallBackListener sort = new ConfirmCallBackListener("sort", this);
                this.getView().showConfirm(sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, sort);
                return null;
            } else {
                return idList;
            }
        }
        // Reached only when checkDate excluded some rows; each staging bill and each cancelled
        // bill gets one line.
        StringBuilder sb = new StringBuilder();
        for (String s : stagingBill) {
            sb.append(ResManager.loadKDString("单据：", "MpsSchedulePlanListPlugin_8", "mmc-mps-formplugin")).append(s).append(ResManager.loadKDString("为暂存状态，不参与计算。", "MpsSchedulePlanListPlugin_9", "mmc-mps-formplugin")).append("\r\n");
        }
        for (String s : cancelBill) {
            sb.append(ResManager.loadKDString("单据：", "MpsSchedulePlanListPlugin_8", "mmc-mps-formplugin")).append(s).append(ResManager.loadKDString("为取消状态，不参与计算。", "MpsSchedulePlanListPlugin_14", "mmc-mps-formplugin")).append("\r\n");
        }
        // Locked bills in the selection lead to the same YesNo confirm, with the staging and
        // cancel lines placed before the prompt.
        if (lockBillMap.size() != 0) {
            if (lockBillMap.size() != 0) {
                sb.append(ResManager.loadKDString("计算范围内存在锁定的单据，是否重新计算顺序，点“是”重新计算，点“否”则不重新计算。", "MpsSchedulePlanListPlugin_11", "mmc-mps-formplugin")).append("\r\n");
            }
            this.getPageCache().put("sort", SerializationUtils.serializeToBase64(lockBillMap));
            this.getPageCache().put("idList", SerializationUtils.serializeToBase64(idList));
            ConfirmCallBackListener sort = new ConfirmCallBackListener("sort", this);
            this.getView().showConfirm(sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, sort);
            return null;
        } else {
            // With no eligible ids, the collected lines are shown in an OK box; if some ids
            // remain, they are returned with no dialog.
            if (idList.size() == 0) {
                this.getView().showConfirm(sb.toString(), MessageBoxOptions.OK);
                return idList;
            }
            return idList;
        }
    }

    /**
     * Unboxes each success key to long; the keys must be Long values or the cast fails.
     */
    private List<Long> getIdList(List<Object> successPkIds) {
        List<Long> idList = new ArrayList<>(successPkIds.size());
        for (Object object : successPkIds) {
            idList.add((long) object);
        }
        return idList;
    }

    /**
     * Empties the in-memory entryentity collection of every plan; the caller saves the plans
     * afterwards.
     */
    private void clearEntry(DynamicObject[] successPlan) {
        for (DynamicObject dynamicObject : successPlan) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            entryentity.clear();
        }
    }

    /**
     * Handles the YesNo confirm raised by getCalcIdList. A result value of 6 adds the cached
     * locked ids to the cached eligible ids and opens the sort form with the lock flag true; any
     * other result sorts only the eligible ids with the flag false. Both paths need at least one
     * id and a single organisation, and show a tip otherwise.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        if ("sort".equals(callBackId)) {
            // idList comes from the page cache written in getCalcIdList, and a fresh orgIds set is
            // filled by verifyOrg.
            List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("idList"));
            Set<Long> orgIds = new HashSet<>(16);
            if (6 == result.getValue()) {
                Map<Long, String> sortMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("sort"));
                // e.g. eligible ids [1, 2] and a locked map holding key 3 give [1, 2, 3] to
                // calculate.
                idList.addAll(sortMap.keySet());
                if (idList.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有计算的数据。", "MpsSchedulePlanListPlugin_20", "mmc-mps-formplugin"));
                    return;
                }
                if (!verifyOrg(idList, orgIds)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持不同生产组织的排产计划进行查看。", "MpsSchedulePlanListPlugin_5", "mmc-mps-formplugin"));
                    return;
                }
                openCalcsortPage(idList, true, orgIds);
            } else {
                if (idList.size() != 0) {
                    if (!verifyOrg(idList, orgIds)) {
                        this.getView().showTipNotification(ResManager.loadKDString("不支持不同生产组织的排产计划进行查看。", "MpsSchedulePlanListPlugin_5", "mmc-mps-formplugin"));
                        return;
                    }
                    openCalcsortPage(idList, false, orgIds);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有计算的数据。", "MpsSchedulePlanListPlugin_20", "mmc-mps-formplugin"));
                }
            }
        }
    }

    /**
     * Fills idList with the selected ids and queries their lock, status, bill number and cancel
     * flag. A row can enter several output collections; e.g. a locked row in status A goes to both
     * lockBill and stagingBill. Returns true only when all three output collections are empty,
     * that is, when every queried row is eligible.
     */
    private Boolean checkDate(List<String> stagingBill, Map<Long, String> lockBill, List<Long> idList, List<String> cancelBill) {
        //校验暂存，锁定，取消
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection listSelectedRowCollection = view.getSelectedRows();
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            long id = (long) listSelectedRow.getPrimaryKeyValue();
            idList.add(id);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("mps_scheduleplan", "id,lock,billstatus,billno,cancel",
                new QFilter[]{new QFilter("id", "in", idList)});
        // Clearing after the query lets the same list carry only the unlocked, non-staging,
        // non-cancelled ids back to the caller.
        idList.clear();
        for (DynamicObject dynamicObject : query) {
            boolean isAdd = true;
            long id = dynamicObject.getLong("id");
            String billno = dynamicObject.getString("billno");
            boolean lock = dynamicObject.getBoolean("lock");
            boolean cancel = dynamicObject.getBoolean("cancel");
            String billstatus = dynamicObject.getString("billstatus");
            if (lock) {
                lockBill.put(id, billno);
                isAdd = false;
            }
            // Status A is the staging state named in the exclusion message built by getCalcIdList.
            if (billstatus.equals("A")) {
                stagingBill.add(billno);
                isAdd = false;
            }
            if (cancel) {
                cancelBill.add(billno);
                isAdd = false;
            }
            if (isAdd) {
                idList.add(id);
            }
        }
        if (stagingBill.size() == 0 && lockBill.size() == 0 && cancelBill.size() == 0)
            return true;
        else
            return false;
    }

    /**
     * 排产计划列表插入查询日志明细
     * @param selectedData
     */
    private void doquerylog(ListSelectedRowCollection selectedData) {
        // Opens one log list per selected row, each filtered on opentityid equal to that row's
        // key; afterDoOperation passes exactly one row.
        for (ListSelectedRow row : selectedData) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("mps_schedpla_change_log", false);
            //过滤条件，查询光标所在行的日志明细
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("opentityid", "=", row.getPrimaryKeyValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 校验是否为相同生产组织及工作中心数据,以及参数返回值
     * @param idList
     * @param workcentreIds
     * @param orgIds
     * @param manuentryIds
     * @return
     */
    private boolean verifyDuplicate(List<Long> idList, Set<Long> workcentreIds, Set<Long> orgIds, Set<Long> manuentryIds) {
        ListSelectedRowCollection listSelectedRowCollection = this.getSelectedRows();
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            long id = (long) listSelectedRow.getPrimaryKeyValue();
            idList.add(id);
        }
        QFilter filter = new QFilter("id", "in", idList);
        DataSet dataSet = QueryServiceHelper.queryDataSet(MpsSchedulePlanListPlugin.class.getName(), "mps_scheduleplan", "id,workcentre, org,materiel,configuredcode,downbilltype,downstreamentryid,downstreamid", new QFilter[]{filter}, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                workcentreIds.add(row.getLong("workcentre"));
                orgIds.add(row.getLong("org"));
                String downbilltype = row.getString("downbilltype");
                if ("pom_mftorder_BT_S".equals(downbilltype) && manuentryIds != null) {
                    Long downstreamentryid = row.getLong("downstreamentryid");
                    // A null or zero entry id falls back to the downstream header id, so every
                    // qualifying row adds exactly one value.
                    if (downstreamentryid == null || downstreamentryid == 0L) {
                        downstreamentryid = row.getLong("downstreamid");
                    }
                    manuentryIds.add(downstreamentryid);
                }
            }
        } finally {
            if (dataSet != null) dataSet.close();
        }
        // An empty selection also passes, with both sets left empty.
        if (workcentreIds.size() < 2 && orgIds.size() < 2) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 校验是否为相同生产组织数据
     * @param idList
     * @return
     */
    private boolean verifyOrg(List<Long> idList, Set<Long> orgIds) {
        QFilter filter = new QFilter("id", "in", idList);
        DataSet dataSet = QueryServiceHelper.queryDataSet(MpsSchedulePlanListPlugin.class.getName(), "mps_scheduleplan", "id,workcentre, org,materiel,configuredcode", new QFilter[]{filter}, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                orgIds.add(row.getLong("org"));
            }
        } finally {
            if (dataSet != null) dataSet.close();
        }
        if (orgIds.size() >= 2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 描述：显示变更界面
     *
     * @param idList
     * @param orgIds
     * @param manuentryIds
     */
    private void showChangeView(List<Long> idList, Set<Long> workcentreIds, Set<Long> orgIds, Set<Long> manuentryIds) {
        String idJsonStr = SerializationUtils.toJsonString(idList);
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put("data", idJsonStr);
        customParams.put("workcentre", workcentreIds.stream().findFirst().get().toString());// 工作中心
        customParams.put("org", orgIds.stream().findFirst().get().toString()); // 组织
        customParams.put("manuentryid", SerializationUtils.serializeToBase64(manuentryIds));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("mps_sheduleplan_change");
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_change"));
        this.getView().showForm(showParameter);
    }
    /**
     * 描述：显示查询界面
     *
     * @param idList
     */
    private void showQueryView(List<Long> idList, Set<Long> orgIds) {
        String idJsonStr = SerializationUtils.toJsonString(idList);
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put("data", idJsonStr);
        customParams.put("orgIds", SerializationUtils.serializeToBase64(orgIds));
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("mps_schedulequery");
        showParameter.setCustomParams(customParams);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.getQFilters().add(new QFilter("id", "in", idList));
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_query"));
        this.getView().showForm(showParameter);
    }
    /**
     * Same parameters as the change form minus the downstream entries; callback_split refreshes
     * the list when the split form closes.
     */
    private void showSplitView(List<Long> idList, Set<Long> workcentreIds, Set<Long> orgIds) {
        String idJsonStr = SerializationUtils.toJsonString(idList);
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put("data", idJsonStr);
        customParams.put("workcentre", workcentreIds.stream().findFirst().get().toString());// 工作中心
        customParams.put("org", orgIds.stream().findFirst().get().toString()); // 组织
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("mps_scheduleplansplit");
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_split"));
        this.getView().showForm(showParameter);
    }

    /**
     * 模态弹出表单回调
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Closing the change, split, import or query forms only reloads the list.
        if ("callback_change".equals(actionId) || "callback_split".equals(actionId) || "mps_scheduledataimport".equals(actionId) || "callback_query".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        } else if ("cancel".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // With no returned data nothing is cancelled, notified or refreshed.
            if (returnData != null) {
                Map<String, String> errorMessage = new HashMap<>(8);
                String idLists = (String) ((Map<?, ?>) returnData).get("idList");
                Object text = ((Map<?, ?>) returnData).get("text");
                // The current user is recorded as the canceller on each plan that gets cancelled.
                long currUserId = RequestContext.getOrCreate().getCurrUserId();
                List<Object> idList = (List<Object>) SerializationUtils.deSerializeFromBase64(idLists);
                //获取排产计划对象
                MainEntityType planorderType = EntityMetadataCache.getDataEntityType("mps_scheduleplan");
                // Plans are reloaded by the base64 id list that the reason form returned.
                DynamicObject[] scheduleplans = BusinessDataServiceHelper.load(idList.toArray(), planorderType);
                if (scheduleplans != null && scheduleplans.length > 0) {
                    // writeBackmof closes downstream orders and returns the unlocked plans that
                    // may be cancelled; failures are collected by bill number in errorMessage.
                    List<DynamicObject> dynamicObjectList = writeBackmof(scheduleplans, errorMessage);
                    DynamicObject[] cancelled = dynamicObjectList.toArray(new DynamicObject[0]);
                    // The schedule and order pool are written with the unaudit key for the plans
                    // being cancelled, before their cancel fields are set.
                    MPSScheduleUtils.writeSchedule(cancelled, "unaudit");
                    MPSScheduleUtils.writeOrderPool(cancelled, "unaudit",null);
                    // Locked plans keep their flags; every other listed plan gets cancel,
                    // canceller, time and the reason text.
                    for (DynamicObject schedule : dynamicObjectList) {
                        if (!schedule.getBoolean("lock")) {
                            schedule.set("cancel", true);
                            schedule.set("cancelperson", currUserId);
                            schedule.set("canceltime", new Date());
                            schedule.set("cancelreason", text);
                        }
                    }
                    // The whole loaded array is saved, which includes the plans whose cancel
                    // fields were set above.
                    SaveServiceHelper.update(scheduleplans);
                    writeLog(dynamicObjectList);
                }
                // Any failure switches from a success tip to an OK box with one bill number and
                // message per line.
                if (errorMessage.size() == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "MpsSchedulePlanListPlugin_13", "mmc-mps-formplugin"));
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> mapEntry : errorMessage.entrySet()) {
                        sb.append(mapEntry.getKey()).append(':').append(mapEntry.getValue()).append('\n');
                    }
                    this.getView().showConfirm(sb.toString(), MessageBoxOptions.OK);
                }
                this.getView().invokeOperation("refresh"); //刷新单据数据
            }
        } else if ("batchpushworkorder".equals(actionId)) {

            //将结果反序列化之后展示出来
            showBatchPushOrderResult(closedCallBackEvent);
        } else if ("calcsort".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The calc-sort form returns a base64 list of ids; the organisation ids come from
                // the cache written in openCalcsortPage.
                List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64(returnData.toString());
                Set<Long> orgIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("orgIds"));
                MainEntityType planorderType = EntityMetadataCache.getDataEntityType("mps_scheduleplan");
                DynamicObject[] scheduleplans = BusinessDataServiceHelper.load(idList.toArray(), planorderType);
                // Sorted plans are written to the order pool with the submit key before the query
                // tab opens.
                MPSScheduleUtils.writeOrderPool(scheduleplans, "submit", null);

                showQueryView(idList, orgIds);
            }
        }
    }

    /**
     * 记录变更log
     * @param updateObjs
     */
    private void writeLog(List<DynamicObject> updateObjs) {
        // Builds one log record per cancelled plan, tagged with its organisation id, the entity,
        // the cancel operation and the plan id under the same opentityid key that doquerylog
        // filters on. An empty list writes nothing.
        List<Map<String, Object>> fieldsMapList = new ArrayList<>(16);
        if (!updateObjs.isEmpty()) {
            for (DynamicObject schedule : updateObjs) {
                Map<String, Object> logMap = new HashMap<>(16);
                StringBuilder message = new StringBuilder();
                message.append(ResManager.loadKDString("排产计划单：", "MpsSchedulePlanSplitValidator_6", "mmc-mps-opplugin"))
                        .append(schedule.getString("billno"))
                        .append(ResManager.loadKDString("取消成功。", "MpsSchedulePlanSplitValidator_7", "mmc-mps-opplugin"));
                logMap.put("createorg", schedule.getLong("org_id"));
                logMap.put("operateentity", "mps_scheduleplan");
                logMap.put("operatenum", "cancel");
                logMap.put("operatename", ResManager.loadKDString("取消", "MpsSchedulePlanSplitValidator_8", "mmc-mps-opplugin"));
                logMap.put("operatedesc", message.toString());
                logMap.put("opentityid", schedule.getLong("id"));
                fieldsMapList.add(logMap);
            }
            OperateLogHelper.genOperateLog(fieldsMapList);
        }
    }

    /**
     * 排产计划单取消时回写关联工单/下达单
     * @param scheduleplans
     * @param errorMessage
     * @return
     */
    private List<DynamicObject> writeBackmof(DynamicObject[] scheduleplans, Map<String, String> errorMessage) {
        List<DynamicObject> updateObjs = new ArrayList<>(8);
        for (DynamicObject dynamicObject : scheduleplans) {
            Set<Long> manuentryidList = new HashSet<>(16);
            Long manuentryid = dynamicObject.getLong("downstreamentryid");
            String downbilltype = dynamicObject.getString("downbilltype");
            String billstatus = dynamicObject.getString("billstatus");
            // Plans that are neither in status C nor of downstream type pom_mftorder_BT_S are
            // skipped; e.g. status A with type pom_mftorder_BT_S goes on, while status A with any
            // other type is skipped.
            if (!("C".equals(billstatus)) && !("pom_mftorder_BT_S".equals(downbilltype))) continue;
            if (manuentryid == null || manuentryid == 0L) {
                if (dynamicObject.getBoolean("lock"))
                    continue;
                else updateObjs.add(dynamicObject);
            } else {
                manuentryidList.add(manuentryid);
                // The service is called once per plan with a one-element set, so each result is
                // matched back by comparing the returned key with this entry id.
                Map<Long, Map<String, Object>> orderCanceleResults = this.useBizService(manuentryidList);
                if (orderCanceleResults != null) {
                    for (Map.Entry<Long, Map<String, Object>> mapEntry : orderCanceleResults.entrySet()) {
                        Long orderEntryID = mapEntry.getKey();
                        if (orderEntryID.equals(manuentryid)) {
                            Map<String, Object> orderCanceleResult = mapEntry.getValue();
                            // Only a String value counts; a Boolean true or a missing key is
                            // treated as a failure.
                            String canceleResult = orderCanceleResult.get("success") == null ? null : (orderCanceleResult.get("success") instanceof String ? (String) orderCanceleResult.get("success") : null);
                            if ("true".equals(canceleResult)) {
                                if (dynamicObject.getBoolean("lock"))
                                    continue;
                                else updateObjs.add(dynamicObject);
                            } else {
                                String message = orderCanceleResult.get("message") == null ? null : (orderCanceleResult.get("message") instanceof String ? (String) orderCanceleResult.get("message") : null);
                                String billno = dynamicObject.getString("billno");
                                // A repeated bill number overwrites the earlier message in the
                                // map.
                                errorMessage.put(billno, message);
                            }
                        }
                    }
                }
            }
        }
        return updateObjs;
    }

    /**
     * Calls the close-or-invalidate method of IMftOrderService through the dispatch helper with
     * app arguments bd and mpdm, passing the entry ids and the pom_mftorder entity; the result is
     * cast to a map keyed by entry id.
     */
    private Map<Long, Map<String, Object>> useBizService(Set<Long> manuentryidList) {
        return (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService", "closeOrInvalidOrderByOrderEntryId", new Object[]{manuentryidList, "pom_mftorder"});
    }

    /**
     * 展示批量下达工单的结果信息
     * @param closedCallBackEvent
     */
    private void showBatchPushOrderResult(ClosedCallBackEvent closedCallBackEvent) {

        // The returned data is unwrapped in layers: taskinfo is a JSON string whose data field is
        // another JSON string, whose own data field holds the serialised OperationResult.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        String taskInfoStr = (String) returnData.get("taskinfo");

        Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfoStr, Map.class);
        String dataStr = (String) taskInfo.get("data");
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(dataStr, Map.class);
        String result = (String) data.get("data");
        OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(result,
                OrmUtils.getDataEntityType(OperationResult.class));

        // The deserialised result is handed to the view's standard operation-result display.
        this.getView().showOperationResult(operationResult);
    }

    /**
     * Converts a work centre id of unknown boxed type to Long: null gives 0, Integer and
     * BigDecimal are narrowed with longValue (BigDecimal 12.9 gives 12), a String is parsed, and
     * anything else is cast to Long, failing for other types.
     */
    public Long getLongValue(Object value) {
        if (value == null) {
            return 0L;
        }else if (value instanceof Integer){
            Integer result = (Integer)value;
            return result.longValue();
        }else if (value instanceof String){
            return Long.parseLong( (String) value );
        }else if (value instanceof BigDecimal){
            BigDecimal result = (BigDecimal)value;
            return result.longValue();
        }
        else{
            return (Long) value;
        }
    }

}
