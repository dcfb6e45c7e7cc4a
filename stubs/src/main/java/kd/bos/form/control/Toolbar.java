// Stand-in for the host platform's API (kd.bos.*): a toolbar; plain behaviour for the runner and tests.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Toolbar extends Control {
    public Toolbar(String key, IFormView view) {
        super(key, view);
    }
}
