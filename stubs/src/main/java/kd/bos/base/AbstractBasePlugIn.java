// Stand-in for the host platform's API (kd.bos.*): base of base-data plug-ins; plain behaviour for the runner and tests.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
