/*
 * Runs the assist-scheduling dialog opened from mps_scheduledata for org 100 and work centre 31,
 * and checks its defaults, field rules, scheme validation and the calculate operation. run passes
 * the dialog's inputs as base64-serialized collections in customParams; calculate writes an
 * mrp_caculate_log row, stores its arguments in Redis under a key built from the log id, returns
 * the log id and closes the dialog. args reads those stored arguments back so tests can check
 * which orders and entries went to the calculation. Schemes 61 to 67 belong to org 100, and each
 * of 63 to 67 breaks one link of the scheme's chain.
 */
package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.mmc.mps.formplugin.Scenarios;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

/** Job 19: the assist-scheduling dialog (mps_assistschedu). */
class MpsAssistScheduPluginTest {

    /**
     * Schedule rows 801 and 802 sit under work centre 31 and scheme 61, while 803 sits under
     * centre 32.
     */
    private static final String DATA = """
        "bos_org": [{"id": 100, "name": "Org1"}], "mpdm_workcentre": [{"id": 31}, {"id": 32}], "mps_intensivegroup": [{"id": 41}],
        "mps_capacitydef": [{"id": 45, "status": "C", "enable": "1"}, {"id": 49, "status": "A", "enable": "1"}],
        "mps_prochangerules": [{"id": 46, "status": "C", "enable": "1"}, {"id": 55, "status": "A", "enable": "1"}],
        "mrp_resourceregister_cf": [{"id": 47, "status": "C", "enable": "1"}, {"id": 48, "status": "A", "enable": "1"}],
        "mps_productionrules": [{"id": 51, "productiontype": "B", "status": "C", "enable": "1", "capacitydefinition": 45}, {"id": 52, "productiontype": "A", "status": "C", "enable": "1", "capacitydefinition": 45},
          {"id": 53, "productiontype": "A", "status": "A", "enable": "1", "capacitydefinition": 45}, {"id": 54, "productiontype": "A", "status": "C", "enable": "1", "capacitydefinition": 49}],
        "mps_proplanschdef": [
          {"id": 61, "number": "S1", "name": "Scheme1", "createorg": 100, "status": "C", "enable": "1", "isdefaultsche": true, "capacalcway": "A", "planoutlook": 20, "ordermod": 47, "workentry": [{"workcenter": 32, "productionrules": 52}, {"workcenter": 31, "productionrules": 51, "intgroup": 41, "prochangerules": 46}]},
          {"id": 62, "createorg": 100, "status": "C", "enable": "1", "capacalcway": "A", "planoutlook": 10, "workentry": [{"workcenter": 31, "productionrules": 52}]},
          {"id": 63, "createorg": 100, "status": "A", "enable": "1", "capacalcway": "A", "workentry": [{"workcenter": 31, "productionrules": 52}]},
          {"id": 64, "createorg": 100, "status": "C", "enable": "1", "ordermod": 48, "workentry": [{"workcenter": 31, "productionrules": 52}]},
          {"id": 65, "createorg": 100, "status": "C", "enable": "1", "workentry": [{"workcenter": 31, "productionrules": 53}]},
          {"id": 66, "createorg": 100, "status": "C", "enable": "1", "workentry": [{"workcenter": 31, "productionrules": 54}]},
          {"id": 67, "createorg": 100, "status": "C", "enable": "1", "planoutlook": 5, "workentry": [{"workcenter": 31, "productionrules": 51, "intgroup": 41, "prochangerules": 55}]},
          {"id": 68, "createorg": 101, "status": "C", "enable": "1", "capacalcway": "A", "workentry": [{"workcenter": 31, "productionrules": 52}]}],
        "mps_scheduledata": [
          {"id": 801, "org": 100, "workcentre": 31, "planprogram": 61, "sourcebillid": 9001, "sourceentryid": 9101, "scheduledate": "2024-05-02"},
          {"id": 802, "org": 100, "workcentre": 31, "planprogram": 61, "sourcebillid": 9002, "sourceentryid": 9102},
          {"id": 803, "org": 100, "workcentre": 32, "planprogram": 61, "sourcebillid": 9003, "sourceentryid": 9103}]""";

    /**
     * Numbering rule for mrp_caculate_log with prefix L; without it the log number equals the log
     * id, as the scheme-setting test checks.
     */
    private static final String RULE = ", \"bos_coderule\": [{\"id\": 71, \"bizobject\": \"mrp_caculate_log\", \"prefix\": \"L\", \"nextnumber\": 1}]";

    /**
     * An empty orderData leaves out the entry, schedule and mapping params, and the calculation
     * then takes its orders from mps_scheduledata rows, as the first test shows.
     */
    private static JSONObject run(String extra, List<Long> orderData, String steps) {
        JSONObject params = new JSONObject();
        params.put("orgId", "100");
        params.put("workcenterIdList", SerializationUtils.serializeToBase64(new ArrayList<>(List.of(31L))));
        params.put("orderData", SerializationUtils.serializeToBase64(new ArrayList<>(orderData)));
        if (!orderData.isEmpty()) {
            params.put("sourcebillentryids", SerializationUtils.serializeToBase64(new ArrayList<>(List.of(9103L))));
            params.put("scheduId", SerializationUtils.serializeToBase64(new ArrayList<>(List.of(803L))));
            params.put("sourcebillentryIdToScheduData", SerializationUtils.serializeToBase64(new HashMap<Long, Long>()));
        }
        return Scenarios.run("""
            {"context": {"org": 100}, "data": {%s %s}, "form": {"id": "mps_assistschedu", "name": "Assist", "parentFormId": "mps_scheduledata", "customParams": %s},
             "steps": [%s], "print": ["mrp_caculate_log"]}
            """.formatted(DATA, extra, params, steps));
    }

    /**
     * Reads the serialized argument map that calculate leaves in Redis under mpscalc-, the log id
     * and mps_scheduleplan_plangrams_args; the cast is unchecked because the map's values differ
     * in type.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> args(JSONObject log) {
        return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(
                MPSUtil.getJedis().get("mpscalc-" + log.getLongValue("id") + "mps_scheduleplan_plangrams_args"));
    }

    @Test
    void calculateRunsTheWorkCentresOrdersAndReturnsTheLog() {
        JSONObject r = run(RULE, List.of(), "{\"do\": \"operate\", \"key\": \"calculate\"}");
        JSONObject data = r.getJSONObject("data");
        // Defaults come from the org: scheme 61 is 100's default, its planoutlook 20 shows as
        // firstday, and scheduletype is B.
        assertEquals(31L, data.getLongValue("workcenter"));
        assertEquals(61L, data.getLongValue("plangram"));
        assertEquals("B", data.getString("scheduletype"));
        assertEquals(20, data.getIntValue("firstday"));
        JSONObject log = Scenarios.store(r, "mrp_caculate_log").getJSONObject(0);
        assertTrue(log.getString("number").startsWith("L"));
        assertEquals(log.getLongValue("id"), Scenarios.all(r, "returnData").get(0).getLongValue("returnData"));
        assertEquals(1, Scenarios.all(r, "close").size());
        Map<String, Object> args = args(log);
        // With no orderData passed, orders come from the rows of centre 31 under scheme 61: bills
        // 9001 and 9002 with entries 9101 and 9102.
        assertEquals(List.of(9001L, 9002L), args.get("orderData"));
        assertEquals(List.of(9101L, 9102L), args.get("sourcebillentryids"));
        // Of those rows only 801 has a scheduledate, and its entry 9101 appears in the appointment
        // map.
        assertTrue(((Map<?, ?>) args.get("sourcebillentryidsToAppointData")).containsKey(9101L));
        Map<?, ?> centre = (Map<?, ?>) ((List<?>) args.get("workCenterInfoList")).get(0);
        assertEquals(31L, centre.get("workCenterId"));
        // Centre 31's work entry in scheme 61 carries intgroup 41, reported as firstGroupId.
        assertEquals(41L, centre.get("firstGroupId"));
    }

    @Test
    void orgSettingWinsAndSchemePickerAndChanges() {
        // Org 100 is mapped to scheme 62 here, so calculate uses 62 rather than the default 61;
        // orderData [9003] also adds the entry and scheduId params.
        JSONObject r = run(", \"mps_setplangram\": [{\"id\": 5, \"org\": 100, \"plangram\": 62}]", List.of(9003L), """
            {"do": "f7", "field": "plangram"}, {"do": "operate", "key": "calculate"}, {"do": "confirm", "result": "Yes"},
            {"do": "set", "field": "plangram", "value": 67}, {"do": "set", "field": "firstday", "value": 9}, {"do": "set", "field": "firstday", "value": 4},
            {"do": "set", "field": "expectation", "value": 3}""");
        // The picker lists every org 100 scheme, audited or not, and leaves out 68 of org 101.
        assertEquals(List.of(61L, 62L, 63L, 64L, 65L, 66L, 67L), Scenarios.all(r, "f7").get(0).getJSONArray("ids").toJavaList(Long.class));
        // firstday 9 exceeds scheme 67's outlook 5 and is refused, 4 is accepted, and expectation
        // 3 is below firstday 4 and refused, leaving 5.
        assertEquals(List.of("首排周期不能大于展望期。", "展望期不能小于首排周期。"), Scenarios.texts(r, "tip"));
        JSONObject data = r.getJSONObject("data");
        assertEquals(5, data.getIntValue("expectation"));
        assertEquals(4, data.getIntValue("firstday"));
        // firstgroup 41 follows scheme 67's work entry for centre 31.
        assertEquals(41L, data.getLongValue("firstgroup"));
        JSONObject log = Scenarios.store(r, "mrp_caculate_log").getJSONObject(0);
        // The log keeps scheme 62, the one in force when calculate ran, although 67 was set
        // afterwards.
        assertEquals(62L, log.getLongValue("plangram"));
        // Without the coding rule the log number is its id.
        assertEquals(log.getString("id"), log.getString("number"));
        // The passed orderData and scheduId go to the calculation as given.
        assertEquals(List.of(9003L), args(log).get("orderData"));
        assertEquals(List.of(803L), args(log).get("scheduId"));
    }

    @Test
    void aShorterSchemeSetsItsOutlookAndFirstPeriod() {
        // Starting from scheme 61 with firstday 20, picking 67 with outlook 5 sets expectation and
        // firstday both to 5, with no tip.
        JSONObject r = run("", List.of(), "{\"do\": \"set\", \"field\": \"plangram\", \"value\": 67}");
        assertTrue(Scenarios.texts(r, "tip").isEmpty());
        JSONObject data = r.getJSONObject("data");
        assertEquals(5, data.getIntValue("expectation"));
        assertEquals(5, data.getIntValue("firstday"));
    }

    @Test
    void schemeChainIsValidated() {
        // Schemes 64 to 67 each fail one check in turn: unaudited order model 48, unaudited line
        // rule 53, rule 54 whose capacity definition 49 is unaudited, and unaudited changeover
        // rule 55.
        JSONObject r = run(RULE, List.of(), """
            {"do": "set", "field": "plangram", "value": 64}, {"do": "operate", "key": "calculate"},
            {"do": "set", "field": "plangram", "value": 65}, {"do": "operate", "key": "calculate"},
            {"do": "set", "field": "plangram", "value": 66}, {"do": "operate", "key": "calculate"},
            {"do": "set", "field": "plangram", "value": 67}, {"do": "operate", "key": "calculate"},
            {"do": "set", "field": "plangram", "value": 63}, {"do": "operate", "key": "calculate"},
            {"do": "set", "field": "plangram", "value": 62}, {"do": "operate", "key": "calculate"}""");
        // Scheme 62 gets past these checks but has no schedule rows under it, so it ends on the
        // empty-orders exception.
        assertEquals(List.of("不存在已审核可用的订单模型。", "排产方案定义中不存在已审核可用的分线排产规则。",
                "排产方案定义的分线排产规则中不存在已审核产能定义。", "不存在已审核可用的换产规则。", "可排订单为空。"), Scenarios.texts(r, "exception"));
        // Unaudited scheme 63 yields a tip rather than an exception.
        assertTrue(Scenarios.texts(r, "tip").contains("计划方案为未审核或禁用状态，请检查。"));
        // Scheme 62's work entry has no intgroup, so firstgroup ends empty.
        assertNull(r.getJSONObject("data").get("firstgroup"));
    }

    @Test
    void calculateWithoutAWorkCentreStopsAtTheTip() {
        // Clearing the work centre stops calculate at a tip, with no exception and no log written.
        JSONObject r = run(RULE, List.of(), "{\"do\": \"set\", \"field\": \"workcenter\", \"value\": null}, {\"do\": \"operate\", \"key\": \"calculate\"}");
        assertEquals(List.of("工作中心为空，请先指定工作中心。"), Scenarios.texts(r, "tip"));
        assertTrue(Scenarios.all(r, "exception").isEmpty());
        assertTrue(Scenarios.store(r, "mrp_caculate_log").isEmpty());
    }

    @Test
    void lockedSchemeIsRefused() {
        // Holds the calc lock on scheme 61 for the whole run and releases it in finally so the
        // lock does not carry into other tests.
        DataMutex mutex = MutexFactory.createDataMutex();
        mutex.require("61", "mmc.mps", "mps_proplanschdef", "calc", true);
        JSONObject r;
        try {
            r = run(RULE, List.of(), "{\"do\": \"operate\", \"key\": \"calculate\"}");
        } finally {
            mutex.release("61", "mps_proplanschdef", "calc");
        }
        // The locked scheme yields one error and a cancelled operation, and nothing is written or
        // returned.
        assertEquals(1, Scenarios.texts(r, "error").size());
        assertEquals(true, Scenarios.all(r, "operation").get(0).getBoolean("cancel"));
        assertTrue(Scenarios.store(r, "mrp_caculate_log").isEmpty());
        assertTrue(Scenarios.all(r, "returnData").isEmpty());
    }
}
