// Stand-in for the host platform's API (kd.bos.*): buttons of a message box; plain behaviour for the runner and tests.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, YesNo
}
