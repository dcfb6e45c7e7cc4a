// Stand-in for the host platform's API (kd.bos.*): listener of control clicks; plain behaviour for the runner and tests.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
