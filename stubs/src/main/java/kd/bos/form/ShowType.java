// Stand-in for the host platform's API (kd.bos.*): how a form is shown; plain behaviour for the runner and tests.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
