// Stand-in for the host platform's API (kd.bos.*): values for a batch of new entry rows; plain behaviour for the runner and tests.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        if (fields != null) {
            for (String f : fields) {
                this.fields.add(f);
            }
        }
    }

    /** Adds a field with its values for the rows 0, 1, ... */
    public void addField(String field, Object... values) {
        fields.add(field);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                set(field, values[i], i);
            }
        }
    }

    /** Adds a row whose values follow the order of the fields. */
    public void addRow(Object... values) {
        Map<String, Object> row = new HashMap<>();
        if (values != null) {
            for (int i = 0; i < values.length && i < fields.size(); i++) {
                row.put(fields.get(i), values[i]);
            }
        }
        rows.add(row);
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new HashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
