// Stand-in for the host platform's API (kd.bos.*): the grid of an entry; plain behaviour for the runner and tests.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The rows the user selected in this entry (the model keeps the selection). */
    public int[] getSelectRows() {
        IDataModel model = view.getModel();
        return model == null ? new int[0] : model.getEntrySelectRows(key);
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        recordMustInput(mustInput, fieldKey);
    }
}
