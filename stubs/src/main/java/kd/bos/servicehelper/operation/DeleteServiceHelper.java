// Stand-in for the host platform's API (kd.bos.*): deletes the rows that the filters select from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> objects = Store.find(entity, filters);
        for (DynamicObject object : objects) {
            Store.delete(entity, object.getPkValue());
        }
        return objects.size();
    }
}
