// Stand-in for the host platform's API (kd.bos.*): the micro-service dispatcher; hands on to plain stand-ins of other applications' services.
package kd.bos.servicehelper;

import kd.bos.host.services.MRPCalcRuntimeService;
import kd.bos.host.services.MftOrderService;
import kd.bos.host.services.ProConfigListQueryService;

/**
 * Routes a call by service name and method to the stand-in services in kd.bos.host.services.
 * Cloud and app names are not needed to find them. An unknown service or method throws.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        switch (serviceName) {
            case "IMRPCalcRuntimeService":
                return MRPCalcRuntimeService.invoke(methodName, args);
            case "IMftOrderService":
                return MftOrderService.invoke(methodName, args);
            case "proConfigListQueryService":
                return ProConfigListQueryService.invoke(methodName, args);
            default:
                throw new UnsupportedOperationException("No stand-in for service " + cloudId + "/" + appId + "/" + serviceName);
        }
    }
}
