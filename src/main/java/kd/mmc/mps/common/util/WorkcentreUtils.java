/*
 * Builds an in-memory index from organization to total work centre to member work centres, then
 * uses it to fill the total work centre field on schedule plans. getOrgWorkcenter reads every
 * mps_totalworkcenter entry row once, and getTotalWorkcenter searches that index. updateWorkCenter
 * builds the index, sets the field on each plan and saves all the plans in one batch.
 */
package kd.mmc.mps.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工作中心与汇总工作中心
 */
public class WorkcentreUtils {

    private static final String MPS_TOTALWORKCENTER = "mps_totalworkcenter";
    private static final String MPDM_WORKCENTRE = "mpdm_workcentre";

    /**
     * 组织 -> 汇总工作中心 -> 其下的工作中心
     */
    public static Map<Long, Map<Long, Set<Long>>> getOrgWorkcenter() {
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = new HashMap<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(MPS_TOTALWORKCENTER,
                "createorg,totalworkcenter,entryentity.workcenter", new QFilter[]{new QFilter("1", "=", 1)});
        for (DynamicObject row : rows) {
            long orgId = row.getLong("createorg");
            long totalId = row.getLong("totalworkcenter");
            long workcenterId = row.getLong("entryentity.workcenter");
            // Rows without a total are skipped, and a total with no members still gets an empty
            // set.
            if (totalId == 0L) {
                continue;
            }
            Set<Long> workcenters = orgWorkcenter.computeIfAbsent(orgId, k -> new HashMap<>(16))
                    .computeIfAbsent(totalId, k -> new HashSet<>(16));
            if (workcenterId != 0L) {
                workcenters.add(workcenterId);
            }
        }
        return orgWorkcenter;
    }

    /**
     * 组织下包含该工作中心的汇总工作中心，没有返回 null
     */
    public static Long getTotalWorkcenter(Map<Long, Map<Long, Set<Long>>> orgWorkcenter, Long workcenterId, long orgId) {
        Map<Long, Set<Long>> totalMap = orgWorkcenter.get(orgId);
        if (totalMap == null || workcenterId == null) {
            return null;
        }
        for (Map.Entry<Long, Set<Long>> entry : totalMap.entrySet()) {
            // The first matching total in HashMap iteration order wins, so when a work centre sits
            // under several totals of one organization, which one is returned is not fixed.
            if (entry.getValue().contains(workcenterId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static DynamicObject getWorkCenter(Long workcenterId) {
        return BusinessDataServiceHelper.loadSingle(workcenterId, MPDM_WORKCENTRE);
    }

    /**
     * 排产计划的汇总工作中心：有汇总工作中心取汇总工作中心，否则取本身的工作中心，并保存
     */
    public static void updateWorkCenter(DynamicObject[] plans) {
        if (plans == null || plans.length == 0) {
            return;
        }
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = getOrgWorkcenter();
        for (DynamicObject plan : plans) {
            DynamicObject org = plan.getDynamicObject("org");
            DynamicObject workcentre = plan.getDynamicObject("workcentre");
            if (org == null || workcentre == null) {
                // Plans missing an organization or work centre are left unchanged but are still
                // saved below.
                continue;
            }
            Long totalWorkcenter = getTotalWorkcenter(orgWorkcenter, workcentre.getLong("id"), org.getLong("id"));
            if (totalWorkcenter != null) {
                plan.set("totalworkcenter", totalWorkcenter);
            } else {
                // Without a matching total, the plan's own work centre object is stored as its
                // total.
                plan.set("totalworkcenter", workcentre);
            }
        }
        SaveServiceHelper.save(plans);
    }
}
