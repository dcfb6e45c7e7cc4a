// Stand-in for the host platform's API (kd.bos.*): writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return Store.save(objects);
    }

    public static void update(DynamicObject... objects) {
        Store.save(objects);
    }
}
