// Stand-in for the host platform's API (kd.bos.*): the data-rule permission look-up; plain behaviour for the runner and tests.
package kd.bos.svc.util.permission.datarule;

import kd.bos.orm.query.QFilter;

/**
 * No data rules are kept in the stand-in, so every user gets null: no rule, no filter to add.
 */
public class DataRulePermissionUtil {

    public static QFilter getDataRule(long userId, String appId, String entity) {
        return null;
    }
}
