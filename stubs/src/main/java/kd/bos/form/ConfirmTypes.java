// Stand-in for the host platform's API (kd.bos.*): kinds of confirm box; plain behaviour for the runner and tests.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
