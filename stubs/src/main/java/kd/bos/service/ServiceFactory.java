// Stand-in for the host platform's API (kd.bos.*): the platform service factory; plain behaviour for the runner and tests.
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;

public class ServiceFactory {

    public static Object getService(Class<?> serviceClass) {
        if (serviceClass == MetadataService.class) {
            return new MetadataServiceImpl();
        }
        throw new UnsupportedOperationException("No stand-in for service " + serviceClass.getName());
    }
}
