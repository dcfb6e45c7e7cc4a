// Stand-in for the host platform's API (kd.bos.*): an edit control of a field; plain behaviour for the runner and tests.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        recordMustInput(mustInput, key);
    }
}
