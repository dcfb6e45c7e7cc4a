// Stand-in for the host platform's API (kd.bos.*): what every form plug-in answers (the plug-in type of callbacks); plain behaviour for the runner and tests.
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);
}
