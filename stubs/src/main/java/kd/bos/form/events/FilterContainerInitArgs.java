// Stand-in for the host platform's API (kd.bos.*): arguments when a list's filter container is set up; plain behaviour for the runner and tests.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.filter.FilterContainerInitEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
