// Stand-in for the host platform's API (kd.bos.*): one row of a DataSet.
package kd.bos.algo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }

    public Boolean getBoolean(String field) {
        Object value = values.get(field);
        return value == null ? null : (value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public Date getDate(String field) {
        return (Date) values.get(field);
    }
}
