// Stand-in for the host platform's API (kd.bos.*): the view of an open list; plain behaviour for the runner and tests.
package kd.bos.list;

import java.util.List;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    List<Long> getSelectedMainOrgIds();

    ControlFilters getControlFilters();
}
