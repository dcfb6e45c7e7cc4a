// Stand-in for the host platform's API (kd.bos.*): bill numbers from the entity's code rule (bos_coderule rows in the store).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleServiceHelper {

    /** The rule's prefix and next number (the rule then counts on); null when the entity has no rule. */
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter[] {new QFilter("bizobject", "=", entity)});
        if (rule == null) {
            return null;
        }
        int next = rule.getInt("nextnumber");
        rule.set("nextnumber", next + 1);
        Store.save(rule);
        return rule.getString("prefix") + String.format("%06d", next);
    }
}
