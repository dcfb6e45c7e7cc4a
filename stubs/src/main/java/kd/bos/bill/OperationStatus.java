// Stand-in for the host platform's API (kd.bos.*): status a form is opened with; plain behaviour for the runner and tests.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
