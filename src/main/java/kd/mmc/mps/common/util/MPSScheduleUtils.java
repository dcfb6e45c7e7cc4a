/*
 * Shared routines for production scheduling: choosing an organization's scheduling program,
 * finding permitted and producing organizations, writing a calculation log, numbering
 * schedule-plan entries per work centre and day, and writing plan changes back to schedule data
 * and order pools. The write-back methods act only for the submit and unaudit operations. They
 * rely on queryLivePlans, which finds other non-cancelled submitted or audited plans over the same
 * schedule data while excluding the plans being processed. Sequence numbering is a two-step pair:
 * getMaxLevelSequence builds the per-level maximum map, and setMaxSeqNoByExitEntry then advances
 * and updates it.
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.redis.JedisClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

/**
 * 生产排程公共方法
 */
public class MPSScheduleUtils {

    private static final String MPS_SCHEDULEPLAN = "mps_scheduleplan";
    private static final String MPS_SCHEDULEDATA = "mps_scheduledata";
    private static final String MPS_ORDERPOOL = "mps_orderpool";
    private static final String MPS_PROPLANSCHDEF = "mps_proplanschdef";
    private static final String MRP_CACULATE_LOG = "mrp_caculate_log";
    private static final String SUBMIT = "submit";
    private static final String UNAUDIT = "unaudit";
    // 查看权限项
    private static final String PERM_VIEW = "47150e89000000ac";
    // 查看详细配置界面
    private static final String VIEW_DETAIL_CONFIG = "mps_schsortviewconfig";

    /**
     * 按id加载排产计划单
     */
    public static DynamicObject[] getSuccessPlan(List<Object> ids) {
        // Loading through the entity's full metadata type returns complete plan objects rather
        // than a subset of queried fields.
        MainEntityType type = EntityMetadataCache.getDataEntityType(MPS_SCHEDULEPLAN);
        return BusinessDataServiceHelper.load(ids.toArray(), type);
    }

    /**
     * 组织生效的排程方案（均须已审核、已启用）：组织设置的方案，否则组织的默认方案，否则唯一的集团默认方案
     */
    public static DynamicObject getPlanProgram(Long orgId) {
        String fields = "id, number, name, capacalcway";
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        DynamicObject setting = QueryServiceHelper.queryOne("mps_setplangram", "plangram",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // The organization's explicit setting wins. If a mps_setplangram row exists, its program
        // is returned only when audited and enabled; otherwise the result is null, with no
        // fallback to defaults.
        if (setting != null) {
            QFilter idFilter = new QFilter("id", "=", setting.getLong("plangram"));
            return QueryServiceHelper.queryOne(MPS_PROPLANSCHDEF, fields, new QFilter[]{statusFilter, enableFilter, idFilter});
        }
        // Second choice is the set of default programs visible to the organization through
        // base-data control; when several match, the first row returned is used.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(MPS_PROPLANSCHDEF, orgId);
        QFilter defaultFilter = new QFilter("isdefaultsche", "=", Boolean.TRUE);
        DynamicObjectCollection query = QueryServiceHelper.query(MPS_PROPLANSCHDEF, fields,
                new QFilter[]{baseDataFilter, defaultFilter, statusFilter, enableFilter});
        if (!query.isEmpty()) {
            return query.get(0);
        }
        // Last choice is a default program with control strategy 5, used only when exactly one
        // exists, so zero or several give null.
        DynamicObjectCollection queryOther = QueryServiceHelper.query(MPS_PROPLANSCHDEF, fields,
                new QFilter[]{new QFilter("ctrlstrategy", "=", "5").and("isdefaultsche", "=", Boolean.TRUE),
                        statusFilter, enableFilter});
        if (queryOther.size() == 1) {
            return queryOther.get(0);
        }
        return null;
    }

    /**
     * 当前用户在应用下对该实体有权限的组织
     */
    public static List<Long> getHasPermOrg(String entity, String app) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = BizAppServiceHelp.getAppIdByAppNumber(app);
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, PERM_VIEW);
        // With a partial grant, the permission service's own organization list is returned as is.
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        // With permission on all organizations, every bos_org id is listed; the 1 = 1 filter
        // selects all rows.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("1", "=", 1)});
        List<Long> orgIds = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 其中的生产组织（保持原顺序）
     */
    public static Set<Long> getProductOrg(List<Long> orgIds) {
        // LinkedHashSet keeps the caller's order and drops repeated ids; e.g. input 3,1,3 where 1
        // and 3 both produce gives 3,1.
        Set<Long> productOrg = new LinkedHashSet<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return productOrg;
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("id", "in", orgIds), new QFilter("isproduce", "=", Boolean.TRUE)});
        // The query result only serves as a membership test; the output order comes from orgIds,
        // not from the query.
        Set<Long> produceIds = new HashSet<>(orgs.size());
        for (DynamicObject org : orgs) {
            produceIds.add(org.getLong("id"));
        }
        for (Long orgId : orgIds) {
            if (produceIds.contains(orgId)) {
                productOrg.add(orgId);
            }
        }
        return productOrg;
    }

    /**
     * Returns midnight on day 1 of the date's month in the default time zone.
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Returns midnight at the start of the month's last day; getActualMaximum follows the month's
     * length, e.g. 29 for February in a leap year and 30 for April.
     */
    public static Date getLastDayOfMonth(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * Copies the date into a default-zone Calendar with the time of day cleared, so the two month
     * methods only have to change the day.
     */
    private static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Delegates to MPSUtil, as pollingStatus below does.
     */
    public static JedisClient getJedis() {
        return MPSUtil.getJedis();
    }

    public static String pollingStatus(long calculateLogId) {
        return MPSUtil.pollingStatus(calculateLogId);
    }

    /**
     * 生成并保存本次运算日志
     */
    public static DynamicObject createNewLog(DynamicObject planprogram, Long orgId, String operatmode, String operatmodekey) {
        DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_LOG);
        // The id is generated and set before the code rule runs, so the rule sees an object that
        // already has an id; the id string is also the fallback number when the rule returns null.
        long id = ORM.create().genLongId(MRP_CACULATE_LOG);
        caculateLog.set("id", id);
        String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_LOG, caculateLog, String.valueOf(orgId));
        caculateLog.set("number", number == null ? String.valueOf(id) : number);
        caculateLog.set("createorg", orgId);
        caculateLog.set("useorg", orgId);
        caculateLog.set("plantype", "MPS");
        // planprogram must not be null, since its id, name and number are copied into the log.
        caculateLog.set("plangram", planprogram.getLong("id"));
        caculateLog.set("programname", planprogram.getString("name"));
        caculateLog.set("programnumber", planprogram.getString("number"));
        caculateLog.set("plangramentity", MPS_PROPLANSCHDEF);
        // plandate and startdate each take a separate new Date, so the two can differ by a few
        // milliseconds.
        caculateLog.set("plandate", new Date());
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("operatmode", operatmode);
        caculateLog.set("operatmodekey", operatmodekey);
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());
        caculateLog.set("ctrlstrategy", "7");
        caculateLog.set("isllc", Boolean.FALSE);
        caculateLog.set("isbomcheck", Boolean.FALSE);
        caculateLog.set("isallowdateinpast", Boolean.FALSE);
        caculateLog.set("iscommon", Boolean.FALSE);
        caculateLog.set("iscustomize", Boolean.FALSE);
        caculateLog.set("isselection", Boolean.FALSE);
        caculateLog.set("isnotsetup", Boolean.FALSE);
        caculateLog.set("runtype", "MPS");
        ORM.create().save(caculateLog);
        BaseDataServiceHelper.clearCache(caculateLog);
        return caculateLog;
    }

    /**
     * 各层级（工作中心+排产日期）已审核的其他排产计划已占用的最大顺序号
     */
    public static Map<String, Integer> getMaxLevelSequence(DynamicObject[] plans, List<Long> idList, Object entryKey, Object sequenceKey) {
        Map<String, Integer> maxLevelSequence = new HashMap<>(16);
        Set<Long> workcentreIds = new HashSet<>(16);
        for (DynamicObject plan : plans) {
            long workcentreId = getId(plan, "workcentre");
            workcentreIds.add(workcentreId);
            // Every level of the given plans starts at 0, so a level with no audited lines
            // elsewhere numbers from 1.
            maxLevelSequence.put(levelKey(workcentreId, plan.getDate("sheduledate")), 0);
        }
        // The set is empty only when plans is empty; a plan without a work centre still adds id 0
        // and triggers the query.
        if (workcentreIds.isEmpty()) {
            return maxLevelSequence;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("workcentre", "in", workcentreIds));
        filters.add(new QFilter("billstatus", "=", "C"));
        if (idList != null && !idList.isEmpty()) {
            // The plans being renumbered are excluded by id, so their own old sequences do not
            // count.
            filters.add(new QFilter("id", "not in", idList));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(MPS_SCHEDULEPLAN,
                "id,workcentre,sheduledate,entryentity.sequence", filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            String key = levelKey(row.getLong("workcentre"), row.getDate("sheduledate"));
            Integer max = maxLevelSequence.get(key);
            int sequence = row.getInt("entryentity.sequence");
            // Only keys seeded from the given plans are updated, and lines of the same work centre
            // on other days are ignored; e.g. lines with 3 and 5 on level 10_day raise that level
            // from 0 to 5.
            if (max != null && sequence > max) {
                maxLevelSequence.put(key, sequence);
            }
        }
        return maxLevelSequence;
    }

    /**
     * 排产计划的分录顺序号接着层级最大顺序号往下排；addRow 为 true 时没有分录的计划新增一行
     */
    public static void setMaxSeqNoByExitEntry(Map<String, Integer> maxLevelSequence, DynamicObject[] plans, boolean addRow,
            Object entryKey, Object sequenceKey) {
        for (DynamicObject plan : plans) {
            String key = levelKey(getId(plan, "workcentre"), plan.getDate("sheduledate"));
            Integer max = maxLevelSequence.get(key);
            // A plan whose level is absent from the map numbers from 1.
            int sequence = max == null ? 0 : max;
            DynamicObjectCollection entryentity = plan.getDynamicObjectCollection("entryentity");
            // With addRow true, a plan without entries gets one new line so it still takes a
            // number; with addRow false it takes none and the level keeps its value.
            if (entryentity.isEmpty() && addRow) {
                entryentity.addNew();
            }
            for (DynamicObject entry : entryentity) {
                // Existing sequences are overwritten in entry order; e.g. a level maximum of 5 and
                // two lines give 6 and 7.
                entry.set("sequence", ++sequence);
            }
            // Storing the last number lets the next plan on the same level continue from it, e.g.
            // at 8.
            maxLevelSequence.put(key, sequence);
        }
    }

    /**
     * 回写待排生产单：提交后为已排(D)，反审核后没有其他有效排产计划的恢复为待排(A)
     */
    public static void writeSchedule(DynamicObject[] plans, String op) {
        // Any operation other than submit or unaudit leaves schedule data untouched.
        if (!SUBMIT.equals(op) && !UNAUDIT.equals(op)) {
            return;
        }
        Set<Long> dataIds = getProductionIds(plans);
        if (dataIds.isEmpty()) {
            return;
        }
        Set<Long> stillScheduled = new HashSet<>(16);
        // Only unaudit needs to know which schedule data rows are still covered by other live
        // plans.
        if (UNAUDIT.equals(op)) {
            for (DynamicObject row : queryLivePlans(dataIds, plans)) {
                stillScheduled.add(row.getLong("productionid"));
            }
        }
        DynamicObject[] datas = BusinessDataServiceHelper.load(MPS_SCHEDULEDATA, "id,schedustatus",
                new QFilter[]{new QFilter("id", "in", dataIds)});
        List<DynamicObject> changed = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            String status = data.getString("schedustatus");
            // Submit moves only status A to D; rows in other states are skipped and not saved.
            if (SUBMIT.equals(op) && "A".equals(status)) {
                data.set("schedustatus", "D");
                changed.add(data);
            } else if (UNAUDIT.equals(op) && "D".equals(status) && !stillScheduled.contains(data.getLong("id"))) {
                data.set("schedustatus", "A");
                changed.add(data);
            }
        }
        // Only rows whose status changed are saved.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 回写订单池已排数量：有效排产计划的排产数量之和（提交时计入这些计划，反审核时不计入）
     */
    public static void writeOrderPool(DynamicObject[] plans, String op, Object option) {
        if (!SUBMIT.equals(op) && !UNAUDIT.equals(op)) {
            return;
        }
        Set<Long> dataIds = getProductionIds(plans);
        if (dataIds.isEmpty()) {
            return;
        }
        Set<Long> poolIds = new HashSet<>(16);
        for (DynamicObject data : QueryServiceHelper.query(MPS_SCHEDULEDATA, "id,orderpoolid",
                new QFilter[]{new QFilter("id", "in", dataIds)})) {
            // Schedule data without an order pool (id 0) are skipped; if none has a pool, nothing
            // is written.
            if (data.getLong("orderpoolid") != 0L) {
                poolIds.add(data.getLong("orderpoolid"));
            }
        }
        if (poolIds.isEmpty()) {
            return;
        }
        // 订单池下所有待排生产单
        Map<Long, Long> dataToPool = new HashMap<>(16);
        // Every schedule data row in the affected pools is loaded, not only those of these plans,
        // so the total also covers plans on sibling rows.
        for (DynamicObject data : QueryServiceHelper.query(MPS_SCHEDULEDATA, "id,orderpoolid",
                new QFilter[]{new QFilter("orderpoolid", "in", poolIds)})) {
            dataToPool.put(data.getLong("id"), data.getLong("orderpoolid"));
        }
        Map<Long, BigDecimal> poolQty = new HashMap<>(16);
        // The quantity is rebuilt from scratch as the sum over live plans other than the given
        // ones, so repeated calls do not count anything twice.
        for (DynamicObject row : queryLivePlans(dataToPool.keySet(), plans)) {
            addQty(poolQty, dataToPool.get(row.getLong("productionid")), row.getBigDecimal("scheduleqty"));
        }
        // On submit the given plans are added on top, and on unaudit they are left out; e.g. a
        // pool with another live plan of 30 and a submitted plan of 20 gets 50, and unauditing
        // that plan sets 30.
        if (SUBMIT.equals(op)) {
            for (DynamicObject plan : plans) {
                addQty(poolQty, dataToPool.get(plan.getLong("productionid")), plan.getBigDecimal("scheduleqty"));
            }
        }
        DynamicObject[] pools = BusinessDataServiceHelper.load(MPS_ORDERPOOL, "id,scheduledqty",
                new QFilter[]{new QFilter("id", "in", poolIds)});
        for (DynamicObject pool : pools) {
            BigDecimal qty = poolQty.get(pool.getLong("id"));
            // A pool with no contributing plan is set to zero rather than left unchanged.
            pool.set("scheduledqty", qty == null ? BigDecimal.ZERO : qty);
        }
        SaveServiceHelper.save(pools);
    }

    /**
     * 订单池退回：订单池id -> 退回原因；返回不能退回的订单池id及原因
     */
    public static Map<Long, String> writeOrderPool_return(Map<Long, String> poolReasons) {
        // The returned map holds only failures; an empty map means every requested pool was marked
        // returned.
        Map<Long, String> failed = new HashMap<>(8);
        DynamicObject[] pools = BusinessDataServiceHelper.load(MPS_ORDERPOOL, "id,scheduledqty,isreturn,returnreason,returndate",
                new QFilter[]{new QFilter("id", "in", poolReasons.keySet())});
        Set<Long> found = new HashSet<>(pools.length);
        List<DynamicObject> returned = new ArrayList<>(pools.length);
        for (DynamicObject pool : pools) {
            long id = pool.getLong("id");
            found.add(id);
            BigDecimal scheduledqty = pool.getBigDecimal("scheduledqty");
            // A positive scheduled quantity blocks the return, while null or zero lets it pass.
            if (scheduledqty != null && scheduledqty.signum() > 0) {
                failed.put(id, ResManager.loadKDString("订单池已有排产数量，不能退回。", "MPSScheduleUtils_1", "mmc-mps-common"));
                continue;
            }
            pool.set("isreturn", Boolean.TRUE);
            pool.set("returnreason", poolReasons.get(id));
            // Each returned pool gets its reason from the input map and the current time.
            pool.set("returndate", new Date());
            returned.add(pool);
        }
        // Ids with no loaded pool are reported as missing, so every input id ends up either in the
        // failure map or among the saved pools.
        for (Long id : poolReasons.keySet()) {
            if (!found.contains(id)) {
                failed.put(id, ResManager.loadKDString("订单池数据不存在。", "MPSScheduleUtils_2", "mmc-mps-common"));
            }
        }
        if (!returned.isEmpty()) {
            SaveServiceHelper.save(returned.toArray(new DynamicObject[0]));
        }
        return failed;
    }

    /**
     * 已排数量超过订单数量的排产计划提示，没有返回 ""
     */
    public static String moreNumTips(DynamicObject[] plans) {
        Set<Long> dataIds = getProductionIds(plans);
        if (dataIds.isEmpty()) {
            // Without any linked schedule data, the empty string is returned before any query
            // runs.
            return "";
        }
        Map<Long, Long> dataToPool = new HashMap<>(16);
        for (DynamicObject data : QueryServiceHelper.query(MPS_SCHEDULEDATA, "id,orderpoolid",
                new QFilter[]{new QFilter("id", "in", dataIds)})) {
            dataToPool.put(data.getLong("id"), data.getLong("orderpoolid"));
        }
        Set<Long> overPools = new HashSet<>(16);
        for (DynamicObject pool : QueryServiceHelper.query(MPS_ORDERPOOL, "id,qty,scheduledqty",
                new QFilter[]{new QFilter("id", "in", new HashSet<>(dataToPool.values()))})) {
            BigDecimal qty = pool.getBigDecimal("qty");
            BigDecimal scheduledqty = pool.getBigDecimal("scheduledqty");
            // A null order quantity counts as zero and a null scheduled quantity never counts as
            // over; e.g. qty 100 with scheduled 120 is over, while scheduled 100 is not.
            if (scheduledqty != null && scheduledqty.compareTo(qty == null ? BigDecimal.ZERO : qty) > 0) {
                overPools.add(pool.getLong("id"));
            }
        }
        StringBuilder billnos = new StringBuilder();
        // Bill numbers follow the order of plans and are comma-joined, and each plan sharing an
        // over-scheduled pool appears.
        for (DynamicObject plan : plans) {
            Long poolId = dataToPool.get(plan.getLong("productionid"));
            if (poolId != null && overPools.contains(poolId)) {
                if (billnos.length() > 0) {
                    billnos.append(",");
                }
                billnos.append(plan.getString("billno"));
            }
        }
        if (billnos.length() == 0) {
            return "";
        }
        return String.format(ResManager.loadKDString("排产计划单：%s的排产数量超过订单的未排数量。", "MPSScheduleUtils_3", "mmc-mps-common"),
                billnos);
    }

    /**
     * 查看所选行的配置码详细配置
     */
    public static void doViewDetailConfig(ListSelectedRowCollection selectedRows, IFormView view, String entity) {
        if (selectedRows.size() == 0) {
            return;
        }
        // 待排生产单的配置码字段为 configurecode，排产计划单为 configuredcode
        String field = MPS_SCHEDULEDATA.equals(entity) ? "configurecode" : "configuredcode";
        // Only the first selected row is looked up, even when several rows are selected.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, field,
                new QFilter[]{new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue())});
        JSONArray configurecodeIDSet = new JSONArray();
        for (DynamicObject row : rows) {
            long configurecodeId = row.getLong(field);
            // Zero ids are dropped and duplicates removed before the list is passed to the form.
            if (configurecodeId != 0L && !configurecodeIDSet.contains(configurecodeId)) {
                configurecodeIDSet.add(configurecodeId);
            }
        }
        if (configurecodeIDSet.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选数据没有配置码。", "MPSScheduleUtils_4", "mmc-mps-common"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(VIEW_DETAIL_CONFIG);
        // The ids reach the modal form as the custom parameter configurecodeIDSet, held in a
        // fastjson JSONArray.
        showParameter.setCustomParam("configurecodeIDSet", configurecodeIDSet);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 这些计划以外、来源于这些待排生产单的有效（未取消、已提交或已审核）排产计划
     */
    private static DynamicObjectCollection queryLivePlans(Set<Long> dataIds, DynamicObject[] plans) {
        List<Long> planIds = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            planIds.add(plan.getLong("id"));
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("productionid", "in", dataIds));
        filters.add(new QFilter("cancel", "=", Boolean.FALSE));
        filters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        // The not-in filter is added only when there are plans to exclude.
        if (!planIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", planIds));
        }
        return QueryServiceHelper.query(MPS_SCHEDULEPLAN, "id,productionid,scheduleqty", filters.toArray(new QFilter[0]));
    }

    private static Set<Long> getProductionIds(DynamicObject[] plans) {
        Set<Long> dataIds = new HashSet<>(16);
        // Null plans and zero production ids are skipped, so callers can test the result for
        // emptiness and skip all queries.
        if (plans == null) {
            return dataIds;
        }
        for (DynamicObject plan : plans) {
            long productionid = plan.getLong("productionid");
            if (productionid != 0L) {
                dataIds.add(productionid);
            }
        }
        return dataIds;
    }

    private static void addQty(Map<Long, BigDecimal> poolQty, Long poolId, BigDecimal qty) {
        // A plan whose schedule data has no pool entry, or whose quantity is null, adds nothing.
        if (poolId == null || qty == null) {
            return;
        }
        BigDecimal sum = poolQty.get(poolId);
        // The first amount for a pool starts its sum, and later amounts add to it.
        poolQty.put(poolId, sum == null ? qty : sum.add(qty));
    }

    private static long getId(DynamicObject object, String field) {
        DynamicObject value = object.getDynamicObject(field);
        // A missing reference yields 0, so plans without a work centre share levels keyed 0_date.
        return value == null ? 0L : value.getLong("id");
    }

    private static String levelKey(long workcentreId, Date sheduledate) {
        // Dates are cut to yyyy-MM-dd, so plans at different times of one day share a level, and a
        // null date gives a key like 10_. A new formatter per call means no SimpleDateFormat
        // instance is shared across threads.
        String date = sheduledate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(sheduledate);
        return workcentreId + "_" + date;
    }
}
