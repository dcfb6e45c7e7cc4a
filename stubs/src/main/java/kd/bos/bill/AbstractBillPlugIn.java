// Stand-in for the host platform's API (kd.bos.*): base of bill plug-ins; plain behaviour for the runner and tests.
package kd.bos.bill;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements ClickListener {
}
