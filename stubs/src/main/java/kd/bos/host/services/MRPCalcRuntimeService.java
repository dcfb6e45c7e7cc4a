// Stand-in for another application's service reached through DispatchServiceHelper: the planning calculation runtime (IMRPCalcRuntimeService); plain behaviour for the runner and tests.
package kd.bos.host.services;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.host.Store;

/**
 * initRuntime(logEntity): adds a new calculation log row (status "D", running) to the store and
 * gives its id.
 * startCalc(logId, ?, orgId, orgName, operationKey, formName, logEntity): the calculation engine is
 * not rebuilt; the run ends at once and marks the log "A" (finished), or "B" (failed) when the
 * scenario's settings hold "calcFails": true. It gives the run's event id, which is the log's id.
 */
public class MRPCalcRuntimeService {

    static final String DEFAULT_LOG_ENTITY = "mrp_caculate_log";

    public static Object invoke(String method, Object[] args) {
        switch (method) {
            case "initRuntime":
                return initRuntime(args.length > 0 && args[0] != null ? (String) args[0] : DEFAULT_LOG_ENTITY);
            case "startCalc":
                return startCalc(args[0], args.length > 6 && args[6] != null ? (String) args[6] : DEFAULT_LOG_ENTITY);
            default:
                throw new UnsupportedOperationException("IMRPCalcRuntimeService has no stand-in for " + method);
        }
    }

    public static Long initRuntime(String logEntity) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(logEntity));
        setIfDeclared(log, "calculatestatus", "D");
        setIfDeclared(log, "startdate", new Date());
        Store.save(log);
        return ((Number) log.getPkValue()).longValue();
    }

    public static Long startCalc(Object logId, String logEntity) {
        if (logId == null) {
            throw new IllegalArgumentException("startCalc needs a calculation log id");
        }
        long id = ((Number) logId).longValue();
        DynamicObject log = Store.get(logEntity, id);
        if (log == null) {
            throw new IllegalStateException("No " + logEntity + " row with id " + id);
        }
        boolean fails = Host.settings != null && Host.settings.getBooleanValue("calcFails");
        log.set("calculatestatus", fails ? "B" : "A");
        setIfDeclared(log, "enddate", new Date());
        Store.save(log);
        return id;
    }

    private static void setIfDeclared(DynamicObject obj, String field, Object value) {
        if (obj.containsProperty(field)) {
            obj.set(field, value);
        }
    }
}
