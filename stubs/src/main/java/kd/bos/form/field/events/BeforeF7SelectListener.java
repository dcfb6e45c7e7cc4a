// Stand-in for the host platform's API (kd.bos.*): listener before a base-data picker opens; plain behaviour for the runner and tests.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
