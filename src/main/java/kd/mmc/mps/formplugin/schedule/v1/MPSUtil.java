/*
 * Runs two server-side schedule-plan calculations from a form, for sort order and for online time,
 * and waits for each to finish. Both take the org, work centres and earliest and latest schedule
 * dates from the selected mps_scheduleplan rows via reloadDatas. They then create a calculation
 * log, store their arguments as JSON in Redis under a key built from the log id, start the runtime
 * calculation service with that id, and poll the log status once a second for up to two minutes. A
 * loading mask covers the run and is removed in a finally block.
 */
package kd.mmc.mps.formplugin.schedule.v1;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.formplugin.schedule.MpsSchedulePlanListPlugin;

public class MPSUtil {
	
	/**
	 * With no planprogram nothing is queried for logs or started; only a tip is shown. lockIsCalc
	 * is stored as the fourth Redis argument.
	 */
	public static void startSortCalc(IFormView view,List<Long> idList,boolean lockIsCalc, DynamicObject planprogram) {
		Object[] datas = reloadDatas(idList);
		Long orgId = (Long) datas[0];
		@SuppressWarnings("unchecked")
		Set<Long> workCenters = (Set<Long>) datas[1];
		Long from = (Long) datas[2];
		Long to = (Long) datas[3];
		if(planprogram!=null)//预排计算参数完整性校验
		{
			try
			{
				view.showLoading(new LocaleString(ResManager.loadKDString("排产顺序表计算进行中，请稍等。", "MpsScheduleSummaryPlugin__1", "mmc-mps-formplugin")));
				DynamicObject	calculateLog = MPSScheduleUtils.createNewLog(planprogram, orgId,view.getFormShowParameter().getFormName(),"mps_scheduleplan_pre");
				// The startCalc call passes only the log id, not these values, so they are written
				// first; e.g. log id 123 gives key "mpscalc-123mps_scheduleplan_pre_args" holding
				// [workCenters, from, to, lockIsCalc].
				getJedis().set("mpscalc-"+calculateLog.getLong("id")+"mps_scheduleplan_pre"+"_args", JSON.toJSONString(new Object[] {workCenters,from,to,lockIsCalc}));	
			
					//调用运行时服务进行计算
				long logid = calculateLog.getLong("id");
				DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc", new Object[] { logid, null, orgId,"", "mps_scheduleplan_pre", view.getFormShowParameter().getFormName(),"mrp_caculate_log" });

				// Blocks the calling thread until the log reaches a final status or the two-minute
				// limit passes.
				String statuc = pollingStatus(logid);
				checkResult(view,statuc,ResManager.loadKDString("排产顺序表计算完成。", "MpsScheduleSummaryPlugin__3", "mmc-mps-formplugin")
						,ResManager.loadKDString("排产顺序表计算失败！请查看计算日志进行分析", "MpsScheduleSummaryPlugin__2", "mmc-mps-formplugin")
						,ResManager.loadKDString("错误的计算结束状态（%s）。", "MpsScheduleSummaryPlugin__4", "mmc-mps-formplugin")
						);
			}finally
			{
				view.hideLoading();
			 }
		}
		else
		{
			view.showTipNotification(ResManager.loadKDString("当前生产组织没有审核可用的默认排产计划方案。", "MpsScheduleSummaryPlugin__5", "mmc-mps-formplugin"));
		}
	}
	/**
	 * Returns "A" (success) or "B" (failure) as soon as the log shows it. Otherwise it sleeps one
	 * second and checks again. Once 120000 ms have elapsed it returns the last non-final status.
	 * endTime starts equal to beginTime, so the first check never times out. Any exception,
	 * including an interrupted sleep, is rethrown as KDBizException with its message.
	 */
	public static String pollingStatus(long calculateLogId) {
		Date beginTime = TimeServiceHelper.now();
		Date endTime = TimeServiceHelper.now();
		try {
			while (true) {
				String status = queryStatus(calculateLogId);
				if ("B".equals(status)) {// 失败
					return status;
				}else if ("A".equals(status)) {// 成功
					return status;
				}else {
					if (BigDecimal.valueOf(endTime.getTime()).subtract(BigDecimal.valueOf(beginTime.getTime()))
							.compareTo(new BigDecimal(120000)) >= 0) {// 超过2分钟
						return status;
					}
					Thread.sleep(1000);
					endTime = TimeServiceHelper.now();
				}
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}
	
	private static String queryStatus(long calculateLogId) {
		// Reads only the status column of the single log row with this id.
		DynamicObject calculateLog = ORM.create().queryOne("mrp_caculate_log", "id, calculatestatus", new QFilter[] { new QFilter("id", "=", calculateLogId) }); // 计算日志
		return calculateLog.getString("calculatestatus");
	}
	
	/**
	 * Same flow as startSortCalc, but it uses calculation type mps_genworktime and a localized log
	 * name, and stores three arguments without a lock flag.
	 */
	public static void startTimeCalc(IFormView view,List<Long> idList, DynamicObject planprogram) {
		Object[] datas = reloadDatas(idList);
		Long orgId = (Long) datas[0];
		@SuppressWarnings("unchecked")
		Set<Long> workCenters = (Set<Long>) datas[1];
		Long from = (Long) datas[2];
		Long to = (Long) datas[3];
		if(planprogram!=null)//预排计算参数完整性校验
		{
			try
			{
				view.showLoading(new LocaleString(ResManager.loadKDString("上线时间计算进行中，请稍等。", "MpsScheduleSummaryPlugin__6", "mmc-mps-formplugin")));
				DynamicObject	calculateLog = MPSScheduleUtils.createNewLog(planprogram, orgId, ResManager.loadKDString("计算上线时间", "MpsScheduleSummaryPlugin__9", "mmc-mps-formplugin"),"mps_genworktime");
				// Log id 456 gives key "mpscalc-456mps_scheduleplan_pre_args" holding
				// [workCenters, from, to].
				getJedis().set("mpscalc-"+calculateLog.getLong("id")+"mps_scheduleplan_pre"+"_args", JSON.toJSONString(new Object[] {workCenters,from,to}));	
			
					//调用运行时服务进行计算
				long logid = calculateLog.getLong("id");
				DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc", new Object[] { logid, null, orgId, "", "mps_genworktime", 
						ResManager.loadKDString("计算上线时间", "MpsScheduleSummaryPlugin__9", "mmc-mps-formplugin")
						,"mrp_caculate_log" });

				String statuc = pollingStatus(calculateLog.getLong("id"));
				checkResult(view,statuc,ResManager.loadKDString("上线时间计算完成。", "MpsScheduleSummaryPlugin__7", "mmc-mps-formplugin")
						,ResManager.loadKDString("上线时间计算失败。请查看计算日志进行分析", "MpsScheduleSummaryPlugin__8", "mmc-mps-formplugin")
						,ResManager.loadKDString("错误的计算结束状态（%s）。", "MpsScheduleSummaryPlugin__4", "mmc-mps-formplugin"));
			}finally
			{
				view.hideLoading();
			 }
		}
		else
		{
			view.showTipNotification(ResManager.loadKDString("当前生产组织没有审核可用的默认排产计划方案。", "MpsScheduleSummaryPlugin__5", "mmc-mps-formplugin"));
		}
	}

	/**
	 * Any status other than A or B is substituted into otherStr's %s, e.g. "C" shows the message
	 * ending in (C).
	 */
	private static void checkResult(IFormView view,String status, String successStr, String failedStr, String otherStr) {
		if("B".equals(status))
		{
			view.showTipNotification(failedStr);
		}
		else if("A".equals(status))
		{
			view.showTipNotification(successStr);
		}
		else
		{
			view.showTipNotification(String.format(otherStr, status));
		}
	}
	
	/**
	 * Returns {orgId, workCenters, from, to}, with from and to as epoch milliseconds; callers cast
	 * by these positions, so the order must stay.
	 */
	public static Object[] reloadDatas(Collection<?> idList)
	{
		Long orgId = null;
		Set<Long> workCenters = new HashSet<>(8);
		Long from = Long.MAX_VALUE;
		Long to = Long.MIN_VALUE;
		try(DataSet ds = QueryServiceHelper.queryDataSet(MpsSchedulePlanListPlugin.class.getName(), "mps_scheduleplan", "workcentre, sheduledate, org,totalworkcenter", new QFilter[] {new QFilter("id", "in", idList)}, null))
		{
			while(ds.hasNext())
			{
				Row row = ds.next();
				// The org comes from the first row read; later rows do not change it.
				if(orgId == null)
				{
					orgId = row.getLong("org");
				}
				// A row with no schedule date counts as the current time.
				Long date = row.getDate("sheduledate")==null?new Date().getTime()
						: row.getDate("sheduledate").getTime();
				// Tracks the minimum and maximum, e.g. dates 100 then 50 give from 50 and to 100.
				if(from>date)
				{
					from = date;
				}
				if(to<date)
				{
					to = date;
				}
				workCenters.add(row.getLong("workcentre"));
			}
		}
		// With no matching rows, orgId is null, workCenters is empty, from stays Long.MAX_VALUE
		// and to stays Long.MIN_VALUE.
		return new Object[] {orgId,workCenters,from,to};
	}
	
	public static  JedisClient getJedis(){
		return RedisFactory.getJedisClient(getUrl());
	}

	/**
	 * Reads the URL from the system property for the mps sessionless cache key and falls back to
	 * the default key's property; returns null if neither is set.
	 */
	private static String getUrl() {
		String configKey = CacheConfigKeys.getSessionlessConfigKey("mps");
		String url = System.getProperty(configKey);
		if (url == null) {
			configKey = CacheConfigKeys.getSessionlessConfigKey(null);
			url = System.getProperty(configKey);
		}
		return url;
	}
}
