// Stand-in for the host platform's API (kd.bos.*): the row model of a report list; plain behaviour for the runner and tests.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractReportListModel {
    protected final List<DynamicObject> rows = new ArrayList<>();

    public DynamicObject getRowData(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public void setRows(List<DynamicObject> data) {
        rows.clear();
        if (data != null) {
            rows.addAll(data);
        }
    }
}
