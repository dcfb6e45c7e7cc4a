/*
 * Seeds per-organization scheduling configuration by deleting and re-creating fixed-numbered rows
 * in several entities, split into an algorithm group and a mapping group. initConfigData runs both
 * groups unconditionally. initMpsData reads the selected initialization records, runs each group
 * at most once according to their types and marks the records done. Both paths end in createRows,
 * which writes number, name, organization and control strategy for each fixed number.
 */
package kd.mmc.mps.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.enums.InitContextEnum;

/**
 * 生产排程初始化：按组织生成计算配置、字段映射与资源注册数据
 */
public class MPSInitHelper {

    /**
     * Entity holding the initialization records that initMpsData loads by id and marks with status
     * B.
     */
    private static final String MPS_INITDATA = "mps_initdata";
    // 私有
    private static final String CTRL_PRIVATE = "7";
    // 全局共享
    private static final String CTRL_GLOBAL = "5";

    /**
     * 初始化组织的全部配置数据
     */
    public static void initConfigData(Long orgId) {
        initAlgoModule(orgId);
        initMapping(orgId);
    }

    /**
     * 按选中的初始化数据生成组织的配置数据，并标记为已初始化
     */
    public static void initMpsData(Long orgId, List<Long> ids, long calcId, String appId) {
        DynamicObject[] datas = BusinessDataServiceHelper.load(MPS_INITDATA, "id,inittype,initstatus",
                new QFilter[]{new QFilter("id", "in", ids)});
        // These flags keep a group from running twice when several selected records share a type.
        boolean algoDone = false;
        boolean mappingDone = false;
        for (DynamicObject data : datas) {
            InitContextEnum initContextEnum = InitContextEnum.fromName(data.getLocaleString("inittype"));
            if (initContextEnum == InitContextEnum.AlgoModule) {
                if (!algoDone) {
                    initAlgoModule(orgId);
                    algoDone = true;
                }
            } else if (!mappingDone) {
                initMapping(orgId);
                mappingDone = true;
            }
            // B: 已初始化
            data.set("initstatus", "B");
        }
        // All loaded records are saved with status B, including those whose group already ran
        // earlier in the loop.
        SaveServiceHelper.save(datas);
    }

    /**
     * 算法模块：计算方案配置、业务方案（私有），算法注册（全局共享）
     */
    private static void initAlgoModule(Long orgId) {
        createRows("mrp_calplanconfig", orgId, CTRL_PRIVATE, "Schedule_Caculate_S");
        createRows("mrp_businessplan", orgId, CTRL_PRIVATE,
                "CalcNo", "CalcVehicleStartTime", "ReportLog_S", "SchedulePlan_getdata", "Schedu_plan");
        createRows("mrp_algoregister", orgId, CTRL_GLOBAL,
                "CalcNo", "CalcVehicleStartTime", "ReportLog_S", "SchedulePlan_getdata", "schedu_plan");
    }

    /**
     * 其他：实体字段映射、资源注册模型（全局共享）
     */
    private static void initMapping(Long orgId) {
        createRows("mrp_billfieldtransfer", orgId, CTRL_GLOBAL,
                "planorderToPlsorder_S", "mftorderToAssignedorder_S", "RouteMapping_S", "ResourceMapping_S",
                "Performed matching", "saleToschedu", "mps_scheduleplan toRes");
        createRows("mrp_resourceregister_cf", orgId, CTRL_GLOBAL,
                "Reserved plan", "Pending schedule", "ResourceModel", "RouteModel");
    }

    /**
     * 删除组织原有的同编码数据后重新生成
     */
    private static void createRows(String entity, Long orgId, String ctrlstrategy, String... numbers) {
        List<String> numberList = Arrays.asList(numbers);
        // Deleting only this organization's rows with these numbers makes a rerun replace earlier
        // rows instead of adding duplicates; other organizations and numbers stay untouched.
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("createorg", "=", orgId),
                new QFilter("number", "in", numberList)});
        ORM orm = ORM.create();
        List<DynamicObject> rows = new ArrayList<>(numbers.length);
        for (String number : numbers) {
            DynamicObject row = orm.newDynamicObject(entity);
            row.set("number", number);
            // The number doubles as the name.
            row.set("name", number);
            row.set("createorg", orgId);
            row.set("ctrlstrategy", ctrlstrategy);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
