// Stand-in for the host platform's API (kd.bos.*): a common filter column; plain behaviour for the runner and tests.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }
}
