// Stand-in for the host platform's API (kd.bos.*): a number field's edit control; plain behaviour for the runner and tests.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key, IFormView view) {
        super(key, view);
    }
}
