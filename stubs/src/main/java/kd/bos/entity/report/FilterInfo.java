// Stand-in for the host platform's API (kd.bos.*): filter values of a report query; plain behaviour for the runner and tests.
package kd.bos.entity.report;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = items.get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public Date getDate(String key) {
        Object v = items.get(key);
        return v instanceof Date ? (Date) v : null;
    }

    public Map<String, Object> getItems() {
        return items;
    }
}
