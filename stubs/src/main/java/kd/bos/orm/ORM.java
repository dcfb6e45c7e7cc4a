// Stand-in for the host platform's API (kd.bos.*): object creation, ids and plain reads/writes on the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entity, fields, filters);
    }

    public long genLongId(String entity) {
        return Store.newId();
    }

    public Object save(DynamicObject object) {
        Store.save(object);
        return object.getPkValue();
    }
}
