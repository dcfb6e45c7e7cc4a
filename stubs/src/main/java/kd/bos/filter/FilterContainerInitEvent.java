// Stand-in for the host platform's API (kd.bos.*): the filter container's init event; plain behaviour for the runner and tests.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
