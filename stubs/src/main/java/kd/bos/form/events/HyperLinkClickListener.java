// Stand-in for the host platform's API (kd.bos.*): listener of hyperlink clicks; plain behaviour for the runner and tests.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
