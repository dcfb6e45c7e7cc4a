// Stand-in for the host platform's API (kd.bos.*): listener of toolbar item clicks; plain behaviour for the runner and tests.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
