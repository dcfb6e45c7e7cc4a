/*
 * Drives the schedule plan edit form. After binding, it hides the cancel panel unless the bill is
 * cancelled, and sorts the entry lines by sequence for bills that are not new. After a successful
 * submit, it reloads the submitted plans, recomputes their sequence numbers, updates work centre
 * entries, writes the schedule records and order pool, shows any tips, and refreshes. After
 * unaudit, it clears the entry lines, saves, writes the schedule records and order pool back with
 * the unaudit key, and refreshes.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.WorkcentreUtils;

/**
 * 排产计划单表单编辑界面插件
 *
 */
public class MpsSchedulePlanEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hideCancelFlex();
        sortData();
    }

    /**
     * 对分录排序
     */
    private void sortData() {
        String status = this.getView().getFormShowParameter().getStatus().name();
        // A new bill has no saved entries to reorder, so sorting is skipped in ADDNEW status.
        if (!status.equals("ADDNEW")) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            // This is a bubble sort through moveEntryRowDown, where each pass pushes the largest
            // remaining sequence to the end. Example: sequences 3,1,2 become 1,3,2 and then 1,2,3.
            for (int i = 0; i < entry.size() - 1; i++) {
                for (int j = 0; j < entry.size() - 1 - i; j++) {//把最大的排在最后
                    int seq = entry.get(j).getInt("sequence");
                    int seq_nextrow = entry.get(j + 1).getInt("sequence");
                    if (seq > seq_nextrow) {
                        this.getModel().moveEntryRowDown("entryentity", j);
                    }
                }
            }
            this.getView().updateView("entryentity");
        }
    }

    private void hideCancelFlex() {
        Boolean cancel = (Boolean) this.getModel().getValue("cancel");
        // The cancel panel stays visible only when the cancel flag is true.
        if (!cancel) {
            getView().setVisible(false, "cancelflex");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);

        FormOperate operation = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operation.getOperateKey();
        if ("submit".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // The follow-up steps run only when the whole submit succeeded. The plans are reloaded
            // by their successful primary keys.
            if (operationResult.isSuccess()) {//提交成功
                DynamicObject[] successPlan = MPSScheduleUtils.getSuccessPlan(successPkIds);
                List<Long> idList = getIdList(successPkIds);
                Map<String, Integer> maxLevelSequence = MPSScheduleUtils.getMaxLevelSequence(successPlan, idList, null, null);
                MPSScheduleUtils.setMaxSeqNoByExitEntry(maxLevelSequence, successPlan,true, null, null);
                WorkcentreUtils.updateWorkCenter(successPlan);//更新工作中心分录
                MPSScheduleUtils.writeSchedule(successPlan, operateKey);
                MPSScheduleUtils.writeOrderPool(successPlan, operateKey, null);
                String tips = MPSScheduleUtils.moreNumTips(successPlan);
                // An empty tips string means no confirmation is shown; the form is still
                // refreshed.
                if (tips.length() != 0) {
                    this.getView().showConfirm(tips, MessageBoxOptions.OK);
                }
                this.getView().invokeOperation("refresh");
            }
        } else if ("unaudit".equals(operateKey)) {
            //反审核回写排产记录
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Unlike submit, this proceeds whenever at least one bill was unaudited, even if
            // others failed.
            if (operationResult.getSuccessPkIds() != null && operationResult.getSuccessPkIds().size() > 0) {//反审核成功
                DynamicObject[] successPlan = MPSScheduleUtils.getSuccessPlan(successPkIds);
                //清空分录
                clearEntry(successPlan);
                // The emptied entry lines are saved before the schedule and order pool write-back
                // with the unaudit key.
                SaveServiceHelper.save(successPlan);
                MPSScheduleUtils.writeSchedule(successPlan, operateKey);
                MPSScheduleUtils.writeOrderPool(successPlan, operateKey, null);
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void clearEntry(DynamicObject[] successPlan) {
        for (DynamicObject dynamicObject : successPlan) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            entryentity.clear();
        }
    }

    /**
     * Every primary key must be a Long; any other type fails the cast.
     */
    private List<Long> getIdList(List<Object> successPkIds) {
        List<Long> idList = new ArrayList<Long>(successPkIds.size());
        for (Object object : successPkIds) {
            idList.add((Long) object);
        }
        return idList;
    }

}
