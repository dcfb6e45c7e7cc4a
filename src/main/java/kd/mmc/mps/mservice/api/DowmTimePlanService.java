/*
 * Declares one lookup whose nested maps use String, then Long, then String keys.
 */
package kd.mmc.mps.mservice.api;

import java.util.Map;

/**
 * 停机计划服务：工作中心 -> 资源 -> 日期 -> 明细
 */
public interface DowmTimePlanService {

    Map<String, Map<Long, Map<String, Map<String, Object>>>> getWorkCenterDateTimes();
}
