// Stand-in for the host platform's API (kd.bos.*): a business-event service plug-in; plain behaviour for the runner and tests.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent evt);
}
