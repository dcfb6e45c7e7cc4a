// Stand-in for another application's helper (kd.mpscmm.*): dynamic object data access; plain behaviour for the runner and tests.
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * getDynamicObjectDynamicObjectData(obj, field): the object held by that field, or null when the
 * object is null, the field is not declared or holds no object.
 */
public class DynamicObjDataUtil {

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String field) {
        if (obj == null || field == null || !obj.containsProperty(field)) {
            return null;
        }
        Object value = obj.get(field);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }
}
