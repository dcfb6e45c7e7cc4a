// Stand-in for the host platform's API (kd.bos.*): a text field's edit control; plain behaviour for the runner and tests.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class TextEdit extends FieldEdit {
    public TextEdit(String key, IFormView view) {
        super(key, view);
    }
}
