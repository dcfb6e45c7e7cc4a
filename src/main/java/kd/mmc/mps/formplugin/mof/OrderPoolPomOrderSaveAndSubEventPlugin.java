/*
 * Writes schedule plans back to the order pool after a production order is saved or submitted, for
 * orders whose entries came from a schedule plan. handleEvent ignores other event types and
 * operations, and parses the event's business keys as order IDs. It then reads one row per tree
 * entry of those orders and keeps the source entry seq of entries whose source bill type is
 * mps_scheduleplan. The collected IDs, with duplicates removed, go to MPSScheduleUtils to load the
 * plans and write the order pool. Each return hands back the event's ID.
 */
package kd.mmc.mps.formplugin.mof;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;

/**
 * 此插件订阅业务事件，生产订单提交或是保存时，判断来源单据是否是排产计划，若是则回写订单池。
 */
public class OrderPoolPomOrderSaveAndSubEventPlugin implements IEventServicePlugin{

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if(evt instanceof EntityEvent){
			EntityEvent entityEvent = (EntityEvent) evt;
			String operation = entityEvent.getOperation();
			// Any operation other than save or submit returns before any query runs.
			if((!"save".equals(operation) && !"submit".equals(operation))){
				return evt.getEventId();
			}
			List<String> bussinessKeys = entityEvent.getBusinesskeys();
			if(bussinessKeys.isEmpty()){
				return evt.getEventId();
			}
			//生产订单ID
			Set<Long> ids = new HashSet<>(bussinessKeys.size());
			for (String bussinessKey : bussinessKeys) {
				// A non-numeric key throws NumberFormatException, which ends the handler before
				// any write-back.
				ids.add(Long.parseLong(bussinessKey));
			}
			//来源为排产计划的分录ID
			Set<Long> entryscheduleplanids = new HashSet<>();
			// The selected fields are entry-level, so the DataSet holds one row per tree entry of
			// the matched orders; try-with-resources closes it.
			try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pom_mftorder","treeentryentity.sourcebilltype,treeentryentity.sourceentryseq",
					new QFilter[]{new QFilter("id","in",ids)},null)){
				Iterator<Row> iter = ds.iterator();
				while(iter.hasNext()){
					Row row = iter.next();
					String sourcebilltype = row.getString("treeentryentity.sourcebilltype");
					String sourceentryseq = row.getString("treeentryentity.sourceentryseq");
					// Entries from other source bill types, or with a blank source entry seq, are
					// skipped. The Set merges entries that point at the same plan entry.
					if(!"mps_scheduleplan".equals(sourcebilltype) || StringUtils.isBlank(sourceentryseq)){
						continue;
					}
					//来自排产计划
					entryscheduleplanids.add(Long.valueOf(sourceentryseq));
				}
			}
			//回写订单池
			if(!entryscheduleplanids.isEmpty()){
				DynamicObject[] schedulePlans = MPSScheduleUtils.getSuccessPlan(new ArrayList<>(entryscheduleplanids));
				// "submit" is passed for both save and submit events.
				MPSScheduleUtils.writeOrderPool(schedulePlans,"submit",null);
			}
		}
		return evt.getEventId();
	}
}
