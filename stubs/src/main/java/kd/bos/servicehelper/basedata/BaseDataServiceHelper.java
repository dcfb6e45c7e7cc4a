// Stand-in for the host platform's API (kd.bos.*): base-data control by org (plain: created by that org).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static void clearCache(DynamicObject object) {
        // nothing is cached here
    }
}
