// Stand-in for the host platform's API (kd.bos.*): a column of a list's filter container; plain behaviour for the runner and tests.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    /** One Collection argument gives its elements; otherwise the arguments are the values. */
    public void setDefaultValues(Object... values) {
        List<Object> list = new ArrayList<>();
        if (values != null) {
            if (values.length == 1 && values[0] instanceof Collection) {
                list.addAll((Collection<?>) values[0]);
            } else {
                for (Object v : values) {
                    list.add(v);
                }
            }
        }
        this.defaultValues = list;
    }
}
