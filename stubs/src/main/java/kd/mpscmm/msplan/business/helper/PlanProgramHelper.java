// Stand-in for another application's helper (kd.mpscmm.*): plan program helper; plain behaviour for the runner and tests.
package kd.mpscmm.msplan.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

/**
 * entityObjectIsExist(entity): whether the metadata of that entity exists. The entity is given by
 * its number, as an entity-object row (its "number", else its id), or as the id of a
 * bos_entityobject row in the store (its "number").
 */
public class PlanProgramHelper {

    static final String ENTITY_OBJECT = "bos_entityobject";

    public static boolean entityObjectIsExist(Object entity) {
        if (entity == null) {
            return false;
        }
        String number;
        if (entity instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) entity;
            Object value = obj.containsProperty("number") ? obj.get("number") : null;
            if (value == null || value.toString().isEmpty()) {
                value = obj.getPkValue();
            }
            if (value == null) {
                return false;
            }
            number = value.toString();
        } else if (entity instanceof Number) {
            if (!MainEntityType.exists(ENTITY_OBJECT)) {
                return false;
            }
            DynamicObject obj = Store.get(ENTITY_OBJECT, ((Number) entity).longValue());
            if (obj == null || !obj.containsProperty("number") || obj.getString("number") == null) {
                return false;
            }
            number = obj.getString("number");
        } else {
            number = entity.toString();
        }
        return !number.isEmpty() && MainEntityType.exists(number);
    }
}
