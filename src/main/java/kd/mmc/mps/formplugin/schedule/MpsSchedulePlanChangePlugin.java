/*
 * Handles the change operation on a schedule plan (mps_scheduleplan) dialog: the caller passes the
 * organisation, the current work centre, the JSON list of plan ids and optionally a
 * Base64-serialized set of sub-plan entry ids. When the change operation runs, the plans are
 * loaded and given the new work centre and/or schedule date. Affected sub-plan entries go to the
 * remote IMftOrderService. Plans whose sub-plan change failed are dropped. The remaining plans are
 * saved, re-sequenced, written back to the order pool and logged. The F7 hook limits the new work
 * centre to those the organisation may use.
 */
package kd.mmc.mps.formplugin.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.business.helper.OperateLogHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.WorkcentreUtils;

/**
 * *排产计划单——业务变更
 */
public class MpsSchedulePlanChangePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only for timing and progress messages around the remote call, the save and the log
     * write.
     */
    private static final Log logger = LogFactory.getLog(MpsSchedulePlanChangePlugin.class);
    private static final String CHANGE = "change";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The selection list for the new work centre is filtered in beforeF7Select, so this
        // listener must be registered before the user opens the F7.
        BasedataEdit changecentre = this.getControl("changecentre");//变更工作中心
        changecentre.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The caller must pass org and workcentre as numeric strings; a missing parameter fails in
        // Long.parseLong before anything is bound.
        Long org = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("org"));//传入业务组织
        Long workCentre = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("workcentre"));//传入工作中心

        getModel().setValue("workcentre", workCentre);
        getModel().setValue("org", org);
        // The values are set through the model and then the controls are refreshed. The
        // beforeF7Select filter relies on org being present in the model by then.
        getView().updateView("workcentre");
        getView().updateView("org");
    }

    /**
     * 操作前事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        // Other operation keys pass through untouched; everything below runs only for the change
        // operation.
        if (CHANGE.equals(key)) {

            logger.info("mmc-MPSSchedulePlanChange begin from change operation");
            List<Map<String, Object>> fieldsMapList = new ArrayList<>(16);
            String jsonStr = (String) getView().getFormShowParameter().getCustomParam("data");
            // The ids of the plans to change arrive as a JSON array of longs in the data custom
            // parameter.
            List<Long> idList = SerializationUtils.fromJsonStringToList(jsonStr, Long.class);//需要变更的排产计划单ID
            DynamicObject changeWorkCentre = null;//需要变更的工作中心
            if (getModel().getValue("changecentre") != null) {
                changeWorkCentre = (DynamicObject) getModel().getValue("changecentre");
            }
            Date changeDate = null;//需要变更的排产日期
            if (getModel().getValue("changedate") != null) {
                changeDate = (Date) getModel().getValue("changedate");
            }
            // At least one of the two targets must be chosen; otherwise the operation is aborted
            // with a business exception before anything is loaded.
            if (changeWorkCentre == null && changeDate == null) {
                throw new KDBizException(ResManager.loadKDString("变更工作中心和排产日期不能同时为空。", "MpsSchedulePlanListPlugin_23", "mmc-mps-formplugin"));
            }
            Set<Long> manuentryids = new HashSet<Long>(idList.size());
            Object manuentryidObj = getView().getFormShowParameter().getCustomParam("manuentryid");
            if (manuentryidObj != null) {
                // The empty default is replaced by the sub-plan entry ids deserialized from the
                // Base64 manuentryid parameter, when the caller supplies it. An empty or absent
                // set means no sub-plan change is requested.
                manuentryids = (Set<Long>) SerializationUtils.deSerializeFromBase64(manuentryidObj.toString());
            }
            if (changeWorkCentre != null || changeDate != null) { //若变更之后的工作中心或者排产日期存在其中一个有值的情况下执行变更逻辑
                List<DynamicObject> canChangeObjs = new ArrayList<DynamicObject>(16);
                // Each plan is loaded with its org, work centre, schedule date, totals and entry
                // fields. The objects are then modified in memory and saved later, but only those
                // that end up in canChangeObjs.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                        "mps_scheduleplan",//排产计划单
                        "id, org, billno, workcentre, sheduledate,totalworkcenter,entryentity,entryentity.sequence,entryentity.serialno,entryentity.ontime,entryentity.instocktime,productionid,scheduleqty,putinqty,entryentity.seq",//业务组织， 单据编号, 工作中心, 排产日期
                        new QFilter[]{new QFilter("id", "in", idList)});
                // A value of 0 means no work centre change and selects the date-only branch in the
                // loop below.
                long workCentreId = 0;
                // 取需要变更的工作中心Id
                if (changeWorkCentre != null) {
                    workCentreId = changeWorkCentre.getLong("id");
                }
                Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo = new HashMap<Long, Map<String, Object>>(16);
                // A single change map is shared by every plan and every sub-plan entry id. Values
                // written while handling a later plan replace those from earlier ones, so every
                // entry receives the last plan's workcenter and planbegintime.
                Map<String, Object> innerMap = new HashMap<String, Object>(16);
                List<Date> dateList = new ArrayList<>(8);
                if (changeDate != null) {
                    dateList.add(changeDate);
                }
                //组织与工作中心的对应关系
                Map<Long, Map<Long, Set<Long>>> orgWorkcenter = WorkcentreUtils.getOrgWorkcenter();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // isSame ends true only when neither the work centre nor the date actually
                    // differs from the stored values. Only plans where it ends false are saved.
                    Boolean isSame = false;
                    long orgId = dynamicObject.getDynamicObject("org").getLong("id");
                    Long workcenterId_exsit = dynamicObject.getDynamicObject("workcentre").getLong("id");
                    Date scheduDate_exsit = dynamicObject.getDate("sheduledate");
                    //取总工作中心进行变更
                    if (workCentreId != 0) {
                        // The chosen centre first serves as the total work centre. If a total work
                        // centre is found for it in this plan's org, that value and its loaded
                        // object replace it, both on the plan and in the change map.
                        Long totalWorkcenter = WorkcentreUtils.getTotalWorkcenter(orgWorkcenter, workCentreId, orgId);
                        dynamicObject.set("workcentre", workCentreId);
                        dynamicObject.set("totalworkcenter", workCentreId);
                        innerMap.put("workcenter", changeWorkCentre);
                        if (totalWorkcenter != null) {
                            dynamicObject.set("totalworkcenter", totalWorkcenter);
                            DynamicObject workCenter = WorkcentreUtils.getWorkCenter(totalWorkcenter);
                            if (workCenter != null) {
                                innerMap.put("workcenter", workCenter);
                            }
                        }
                        // Example: the plan is stored on centre 100 and the user picks 100 again,
                        // so isSame is true. If the user picks 200, isSame stays false and the
                        // plan is saved.
                        if(workcenterId_exsit.equals(workCentreId)){
                            isSame = true;
                        }
                    } else {
                        // Without a work centre change, only the date comparison below can mark
                        // the plan as changed.
                        isSame = true;
                    }
                    if (changeDate != null) {
                        dynamicObject.set("sheduledate", changeDate);
                        // The new date becomes the planned start time of the sub-plans only when
                        // sub-plan entry ids were passed in.
                        if (manuentryids != null && manuentryids.size() != 0) {
                            //同时变更子计划的计划开工时间
                            innerMap.put("planbegintime", changeDate);
                        }
                        // An unchanged work centre combined with an identical date keeps isSame
                        // true. Any date difference, or an earlier work centre difference, makes
                        // it false.
                        if (isSame && (changeDate.compareTo(scheduDate_exsit) == 0)) {
                            isSame = true;
                        } else {
                            isSame = false;
                        }
                    }
                    if (!isSame) {
                        canChangeObjs.add(dynamicObject);
                    }
                    //子计划明细分录的变更信息
                    if(manuentryids != null && manuentryids.size() != 0){
                        for (Long manuentryid : manuentryids) {
                            if(!orderEntryIdAndChangeInfo.containsKey(manuentryid)){
                                orderEntryIdAndChangeInfo.put(manuentryid, innerMap);
                            }
                        }
                    }
                }

                Set<Long> failedSet = new HashSet<>(16);
                StringBuilder message_orderChange = new StringBuilder();
                //子表处理明细分录
                if(orderEntryIdAndChangeInfo.size() > 0){
                    long invokeBeginTime = System.currentTimeMillis();
                    logger.info("mmc-MPSSchedulePlanChange begin invok IMftOrderService-xOrderByOrderEntryIdNew");
                    // Sends the entry-id-to-change map, with pom_mftorder as the target entity, to
                    // IMftOrderService.xOrderByOrderEntryIdNew. The result is keyed by the same
                    // entry ids and holds success and message values.
                    Map<Long, Map<String, Object>> orderChangeResults = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService", "xOrderByOrderEntryIdNew", new Object[]{orderEntryIdAndChangeInfo,"pom_mftorder"});
                    logger.info("mmc-MPSSchedulePlanChange end invok IMftOrderService-xOrderByOrderEntryIdNew,cost " + (System.currentTimeMillis() - invokeBeginTime) + "ms");
                    for (Map.Entry<Long, Map<String, Object>> mapEntry : orderChangeResults.entrySet()) {
                        Long orderEntryID = mapEntry.getKey();
                        // Results for entry ids that were not in the request are ignored.
                        if(manuentryids.contains(orderEntryID)){
                            Map<String,Object> orderChangeResult = mapEntry.getValue();
                            // Success counts only when success is the String "true". A missing
                            // value, or a value of another type, is treated as a failure.
                            String ChangeResult = orderChangeResult.get("success") == null?null:orderChangeResult.get("success") instanceof String?(String) orderChangeResult.get("success"):null;
                            if (!"true".equals(ChangeResult)) {//变更失败的需要对应的子计划单
                                DynamicObject[] orderChangeFails = BusinessDataServiceHelper.load("mps_scheduleplan",//排产计划单
                                        "id, org, workcentre, sheduledate",//业务组织, 工作中心, 排产日期
                                        new QFilter[]{new QFilter("downstreamentryid", "in", orderEntryID)});
                                for (DynamicObject orderChangeFail : orderChangeFails) {
                                    failedSet.add(orderChangeFail.getLong("id"));
                                }
                                String message_orderChangeStr = orderChangeResult.get("message") == null?null:orderChangeResult.get("message") instanceof String?(String) orderChangeResult.get("message"):null;
                                if(message_orderChangeStr != null && !StringUtils.isEmpty(message_orderChangeStr)){
                                    // Failure messages from all failed entries are concatenated
                                    // without a separator and shown together at the end.
                                    message_orderChange.append(message_orderChangeStr);
                                }
                            }
                        }
                    }
                }
                Iterator<DynamicObject> changeIterator = canChangeObjs.iterator();
                List<Long> successIds = new ArrayList<>(16);
                // Failed plans are removed from the save list through the iterator. successIds
                // keeps the ids of the remaining plans in the same order for the reload after
                // saving.
                while (changeIterator.hasNext()) {
                    DynamicObject changeObj = changeIterator.next();
                    Long id = changeObj.getLong("id");
                    if (failedSet.contains(id)) {
                        changeIterator.remove();
                        continue;
                    }
                    successIds.add(id);
                }

                if (!canChangeObjs.isEmpty()) {
                    long begintime = System.currentTimeMillis();
                    logger.info("mmc-MPSSchedulePlanChange begin update mps_scheduleplan");
                    for (DynamicObject dynamicObject : canChangeObjs) {
                        DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                        // The loaded entry lines are cleared before saving. The reloaded bills are
                        // then passed through getMaxLevelSequence and setMaxSeqNoByExitEntry
                        // before the second save.
                        if(entryentitys != null){
                            entryentitys.clear();
                        }
                    }
                    Object[] save = SaveServiceHelper.save(canChangeObjs.toArray(new DynamicObject[0]));
                    // The reload, re-sequencing, second save and order pool write happen only when
                    // the first save returned a non-empty result.
                    if (save != null && save.length != 0){
                        MainEntityType planorderType = EntityMetadataCache.getDataEntityType("mps_scheduleplan");
                        DynamicObject[] scheduleplans = BusinessDataServiceHelper.load(successIds.toArray(), planorderType);
                        Map<String, Integer> maxLevelSequence = MPSScheduleUtils.getMaxLevelSequence(scheduleplans, new ArrayList<>(8), null, null);
                        MPSScheduleUtils.setMaxSeqNoByExitEntry(maxLevelSequence,scheduleplans,true, null, null);
                        SaveServiceHelper.save(scheduleplans);
                        // The order pool is written with the submit key, the same key the edit
                        // plugin uses after a successful submit.
                        MPSScheduleUtils.writeOrderPool(scheduleplans, "submit", null);
                    }
                    long endtime1 = System.currentTimeMillis();
                    logger.info("mmc-MPSSchedulePlanChange end update mps_scheduleplan,cost " + (endtime1 - begintime) + "ms");

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // One operation log row is built per saved plan, describing the new date
                    // (formatted yyyy-MM-dd) and/or the new work centre number.
                    for (DynamicObject changeObj : canChangeObjs) {
                        Map<String, Object> logMap = new HashMap<>(16);
                        StringBuilder info = new StringBuilder();
                        // When both targets are set, a single combined sentence is produced.
                        // Otherwise only the branch for the set target appends, so the bill number
                        // appears once.
                        if (changeDate != null && changeWorkCentre != null) {
                            String number = changeWorkCentre.getString("number");
                            info.append(ResManager.loadKDString("排产计划单：", "MpsSchedulePlanSplitValidator_6", "mmc-mps-opplugin"))
                                    .append(changeObj.getString("billno")).append(ResManager.loadKDString("变更成功,", "MpsSchedulePlanChangePlugin_2", "mmc-mps-formplugin"))
                                    .append(ResManager.loadKDString("变更日期到:", "MpsSchedulePlanChangePlugin_5", "mmc-mps-formplugin"))//变更日期到
                                    .append(simpleDateFormat.format(changeDate))
                                    .append(ResManager.loadKDString("变更工作中心为:", "MpsSchedulePlanChangePlugin_6", "mmc-mps-formplugin"))
                                    .append(number);
                        } else {
                            if (changeDate != null) {
                                info.append(ResManager.loadKDString("排产计划单：", "MpsSchedulePlanSplitValidator_6", "mmc-mps-opplugin"))
                                        .append(changeObj.getString("billno"))
                                        .append(ResManager.loadKDString("变更成功,", "MpsSchedulePlanChangePlugin_2", "mmc-mps-formplugin"))
                                        .append(ResManager.loadKDString("变更日期到:", "MpsSchedulePlanChangePlugin_5", "mmc-mps-formplugin"))
                                        .append(simpleDateFormat.format(changeDate));
                            }
                            if (changeWorkCentre != null) {
                                String number = changeWorkCentre.getString("number");
                                info.append(ResManager.loadKDString("排产计划单：", "MpsSchedulePlanSplitValidator_6", "mmc-mps-opplugin"))
                                        .append(changeObj.getString("billno"))
                                        .append(ResManager.loadKDString("变更成功,", "MpsSchedulePlanChangePlugin_2", "mmc-mps-formplugin"))
                                        .append(ResManager.loadKDString("变更工作中心为:", "MpsSchedulePlanChangePlugin_6", "mmc-mps-formplugin"))
                                        .append(number);
                            }
                        }
                        // The log row is tied to the plan's org through org_id and to the plan
                        // itself through opentityid, under the change operation key.
                        logMap.put("createorg", changeObj.getLong("org_id"));
                        logMap.put("operateentity", "mps_scheduleplan");
                        logMap.put("operatenum", CHANGE);
                        logMap.put("operatename", ResManager.loadKDString("变更", "MpsSchedulePlanChangePlugin_3", "mmc-mps-formplugin"));
                        logMap.put("operatedesc", info.toString());
                        logMap.put("opentityid", changeObj.getLong("id"));
                        fieldsMapList.add(logMap);
                    } //end for
                    // All log rows are written in one call after the loop. This happens only when
                    // at least one plan was saved.
                    OperateLogHelper.genOperateLog(fieldsMapList);
                    logger.info("mmc-MPSSchedulePlanChange genOperateLog cost " + (System.currentTimeMillis() - endtime1) + "ms");
                }//end if not canChangeObjs.isEmpty()
                // Any sub-plan failure message cancels the operation and closes the dialog. Plans
                // that succeeded have already been saved and logged by this point.
                if(message_orderChange.length() > 0){
                    getView().showMessage(message_orderChange.toString()); //错误信息
                    args.setCancel(true);
                    getView().close();
                }
            }
        }
    }

    /**
     * F7选择前事件
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = ((Control) e.getSource()).getKey();
        if ("changecentre".equals(key)) {
            // Requires org to be set on the model, which afterBindData guarantees. The base data
            // filter for mpdm_workcentre under that org is then appended to the list's existing
            // filters.
            long orgid = ((DynamicObject) getModel().getValue("org")).getLong("id");//业务组织
            QFilter mpdm_workcentre = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", orgid);//工作中心
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(mpdm_workcentre);
        }
    }
}
