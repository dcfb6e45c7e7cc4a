// Stand-in for the host platform's API (kd.bos.*): listener of grid row clicks; plain behaviour for the runner and tests.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
