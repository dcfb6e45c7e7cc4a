package kd.mmc.mps.consts.schedule;

/**
 * 排产计划单常量
 */
public class SchedulePlanConst {

    /**
     * 排程拆分界面
     */
    public static class SchedulePlanSplitConst {

        /** 新增子拆分行时从父行带出的字段（子分录字段为 "ori" + 字段） */
        public static final String[] splitFields = {"billid", "sourcebilltype", "sourcebillno", "entryseq", "matrerial",
                "tracknumber", "configuredcode", "sheduledate", "unit", "remark"};
    }
}
