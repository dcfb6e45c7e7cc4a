/*
 * Lists the ids of all bos_org rows flagged isplan as a set kept in the order the query returns
 * them.
 */
package kd.mmc.mps.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划组织视图
 */
public class PlanViewOrgHelper {

    /**
     * 计划视图下的组织id
     */
    public static Set<Long> getOrgIdsByPlanView() {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("isplan", "=", Boolean.TRUE)});
        // LinkedHashSet drops repeated ids while keeping the first-seen order.
        Set<Long> orgIds = new LinkedHashSet<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
