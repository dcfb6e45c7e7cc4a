// Stand-in for another application's service reached through DispatchServiceHelper: the manufacturing order service (IMftOrderService); plain behaviour for the runner and tests.
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Changes or closes manufacturing order entries (entry "treeentryentity" of the order entity,
 * pom_mftorder) in the store, by entry id. Every entry id asked for gets a result map:
 * "success" "true", or "false" with a "message" (unknown entry, or a field the entry lacks).
 * xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> entry id -> field -> new value, entity)
 * sets those fields on the entry (e.g. workcenter, planbegintime).
 * closeOrInvalidOrderByOrderEntryId(Collection<Long> entry ids, entity) sets the entry's
 * bizstatus to "C" (closed).
 */
public class MftOrderService {

    static final String ENTRY = "treeentryentity";
    static final String CLOSE_FIELD = "bizstatus";
    static final String CLOSED = "C";

    @SuppressWarnings("unchecked")
    public static Object invoke(String method, Object[] args) {
        String entity = args.length > 1 && args[1] != null ? (String) args[1] : "pom_mftorder";
        switch (method) {
            case "xOrderByOrderEntryIdNew":
                return xOrderByOrderEntryIdNew((Map<Long, Map<String, Object>>) args[0], entity);
            case "closeOrInvalidOrderByOrderEntryId":
                return closeOrInvalidOrderByOrderEntryId((Collection<Long>) args[0], entity);
            default:
                throw new UnsupportedOperationException("IMftOrderService has no stand-in for " + method);
        }
    }

    public static Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> changes, String entity) {
        Map<Long, Map<String, Object>> results = new LinkedHashMap<>();
        if (changes == null || changes.isEmpty()) {
            return results;
        }
        Map<Long, DynamicObject[]> found = findEntries(changes.keySet(), entity);
        Set<DynamicObject> changedOrders = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<Long, Map<String, Object>> change : changes.entrySet()) {
            Long entryId = change.getKey();
            DynamicObject[] orderAndRow = found.get(entryId);
            if (orderAndRow == null) {
                results.put(entryId, fail("Order entry " + entryId + " does not exist."));
                continue;
            }
            DynamicObject row = orderAndRow[1];
            String missing = null;
            Map<String, Object> values = change.getValue() == null ? new HashMap<>() : change.getValue();
            for (String field : values.keySet()) {
                if (!row.containsProperty(field)) {
                    missing = field;
                    break;
                }
            }
            if (missing != null) {
                results.put(entryId, fail("Order entry " + entryId + " has no field " + missing + "."));
                continue;
            }
            for (Map.Entry<String, Object> value : values.entrySet()) {
                row.set(value.getKey(), value.getValue());
            }
            changedOrders.add(orderAndRow[0]);
            results.put(entryId, success());
        }
        if (!changedOrders.isEmpty()) {
            Store.save(changedOrders.toArray(new DynamicObject[0]));
        }
        return results;
    }

    public static Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Collection<Long> entryIds, String entity) {
        Map<Long, Map<String, Object>> results = new LinkedHashMap<>();
        if (entryIds == null || entryIds.isEmpty()) {
            return results;
        }
        Map<Long, DynamicObject[]> found = findEntries(entryIds, entity);
        Set<DynamicObject> changedOrders = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Long entryId : entryIds) {
            DynamicObject[] orderAndRow = found.get(entryId);
            if (orderAndRow == null) {
                results.put(entryId, fail("Order entry " + entryId + " does not exist."));
                continue;
            }
            DynamicObject row = orderAndRow[1];
            if (!row.containsProperty(CLOSE_FIELD)) {
                results.put(entryId, fail("Order entry " + entryId + " has no field " + CLOSE_FIELD + "."));
                continue;
            }
            row.set(CLOSE_FIELD, CLOSED);
            changedOrders.add(orderAndRow[0]);
            results.put(entryId, success());
        }
        if (!changedOrders.isEmpty()) {
            Store.save(changedOrders.toArray(new DynamicObject[0]));
        }
        return results;
    }

    /** entry id -> {order, entry row} for the asked entry ids found in the store. */
    private static Map<Long, DynamicObject[]> findEntries(Collection<Long> entryIds, String entity) {
        Set<Long> wanted = new LinkedHashSet<>();
        for (Object id : entryIds) {
            if (id != null) {
                wanted.add(((Number) id).longValue());
            }
        }
        Map<Long, DynamicObject[]> found = new HashMap<>();
        List<DynamicObject> orders = new ArrayList<>(Store.all(entity));
        for (DynamicObject order : orders) {
            if (!order.containsProperty(ENTRY)) {
                continue;
            }
            for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
                long rowId = row.getLong("id");
                if (wanted.contains(rowId)) {
                    found.put(rowId, new DynamicObject[]{order, row});
                }
            }
        }
        return found;
    }

    private static Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", "true");
        return result;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", "false");
        result.put("message", message);
        return result;
    }
}
