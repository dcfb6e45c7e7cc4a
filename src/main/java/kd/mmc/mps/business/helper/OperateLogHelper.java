/*
 * Turns a list of field maps into change-log rows of mps_schedpla_change_log and saves them in one
 * batch, stamping each row with the current user and one shared time.
 */
package kd.mmc.mps.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志
 */
public class OperateLogHelper {

    private static final String MPS_SCHEDPLA_CHANGE_LOG = "mps_schedpla_change_log";

    /**
     * 每个 map 生成一行操作日志：createorg, operateentity, operatenum, operatename, operatedesc, opentityid
     */
    public static void genOperateLog(List<Map<String, Object>> fieldsMapList) {
        // A null or empty list returns before the request context or ORM is touched, so nothing is
        // saved.
        if (fieldsMapList == null || fieldsMapList.isEmpty()) {
            return;
        }
        // User and time are read once, so every row written by one call carries the same operator
        // and the same operatetime.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        ORM orm = ORM.create();
        List<DynamicObject> logs = new ArrayList<>(fieldsMapList.size());
        for (Map<String, Object> fieldsMap : fieldsMapList) {
            DynamicObject log = orm.newDynamicObject(MPS_SCHEDPLA_CHANGE_LOG);
            // A key missing from the map gives null from Map.get, and that null is set on the row
            // as is.
            log.set("createorg", fieldsMap.get("createorg"));
            log.set("operateentity", fieldsMap.get("operateentity"));
            log.set("operatenum", fieldsMap.get("operatenum"));
            log.set("operatename", fieldsMap.get("operatename"));
            log.set("operatedesc", fieldsMap.get("operatedesc"));
            log.set("opentityid", fieldsMap.get("opentityid"));
            log.set("operator", userId);
            log.set("operatetime", now);
            logs.add(log);
        }
        // All rows go to a single save call rather than one save per map.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
