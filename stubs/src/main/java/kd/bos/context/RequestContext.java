// Stand-in for the host platform's API (kd.bos.*): the request context (current user and org); plain behaviour for the runner and tests.
package kd.bos.context;

import kd.bos.host.Host;

/**
 * The current user and org, read from the scenario's run context (kd.bos.host.Host) on every call.
 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    public String getUserId() {
        return String.valueOf(Host.userId);
    }

    public long getCurrUserId() {
        return Host.userId;
    }

    public long getOrgId() {
        return Host.orgId;
    }
}
