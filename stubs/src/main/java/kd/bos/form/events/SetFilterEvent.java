// Stand-in for the host platform's API (kd.bos.*): arguments when a list sets its filter; plain behaviour for the runner and tests.
package kd.bos.form.events;

import java.util.EventObject;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SetFilterEvent(Object source) {
        super(source);
    }
}
