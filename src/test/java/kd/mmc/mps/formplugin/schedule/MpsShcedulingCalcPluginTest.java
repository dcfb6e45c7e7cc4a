/*
 * Drives the scheduling calculation form through the Scenarios harness. Choosing a scheme fills
 * the org, the outlook and one row per scheme work centre. Calculate then validates the rows,
 * checks the scheme lock and stores an mrp_caculate_log record. It also puts the calculation
 * arguments in Redis and opens the log. The schemes are set up so each refusal can be reached, and
 * the tests also cover the org default, the scheme picker and how first period and outlook bound
 * each other.
 */
package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.mmc.mps.formplugin.Scenarios;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

/** Job 18: the scheduling calculation form (mps_pls). */
class MpsShcedulingCalcPluginTest {

    /**
     * Rule 51 has type B and rule 52 type A. Scheme 61 has outlook 20 and two centres with rule 51
     * and group 41. Scheme 62 is unaudited, 63 belongs to org 101, 64 mixes both rules with no
     * group, and 65 has a centre with no rule.
     */
    private static final String DATA = """
        "bos_org": [{"id": 100, "name": "Org1"}, {"id": 101, "name": "Org2"}],
        "mpdm_workcentre": [{"id": 31}, {"id": 32}], "mps_intensivegroup": [{"id": 41}],
        "mps_productionrules": [{"id": 51, "productiontype": "B"}, {"id": 52, "productiontype": "A"}],
        "mps_proplanschdef": [
          {"id": 61, "number": "S1", "name": "Scheme1", "createorg": 100, "status": "C", "enable": "1", "capacalcway": "A", "planoutlook": 20, "workentry": [{"workcenter": 31, "productionrules": 51, "intgroup": 41}, {"workcenter": 32, "productionrules": 51, "intgroup": 41}]},
          {"id": 62, "createorg": 100, "status": "A", "enable": "1", "capacalcway": "A", "workentry": []},
          {"id": 63, "createorg": 101, "status": "C", "enable": "1", "capacalcway": "A", "workentry": []},
          {"id": 64, "createorg": 100, "status": "C", "enable": "1", "capacalcway": "A", "planoutlook": 9, "workentry": [{"workcenter": 31, "productionrules": 51}, {"workcenter": 32, "productionrules": 52}]},
          {"id": 65, "createorg": 100, "status": "C", "enable": "1", "capacalcway": "A", "workentry": [{"workcenter": 31}]}]""";

    /**
     * context sets the session org and the permitted orgs; extra goes into data after DATA and
     * must start with a comma.
     */
    private static JSONObject run(String context, String extra, String steps) {
        return Scenarios.run("""
            {"context": %s, "data": {%s %s}, "form": {"id": "mps_pls", "name": "Calc"}, "steps": [%s], "print": ["mrp_caculate_log"]}
            """.formatted(context, DATA, extra, steps));
    }

    @Test
    void calculateStoresTheSchemeArgumentsStartsTheRunAndShowsTheLog() {
        // The context org 100 is among the permitted orgs, so it becomes scheduling_org.
        JSONObject r = run("{\"org\": 100, \"permOrgs\": [101, 100]}",
                ", \"bos_coderule\": [{\"id\": 71, \"bizobject\": \"mrp_caculate_log\", \"prefix\": \"L\", \"nextnumber\": 1}]",
                "{\"do\": \"set\", \"field\": \"scheduling_scheme\", \"value\": 61}, {\"do\": \"operate\", \"key\": \"calculate\"}");
        JSONObject data = r.getJSONObject("data");
        assertEquals(100L, data.getLongValue("scheduling_org"));
        JSONArray rows = data.getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals(32L, rows.getJSONObject(1).getLongValue("workcenter"));
        // Each row's first period starts at the scheme outlook, 20.
        assertEquals(20, rows.getJSONObject(1).getIntValue("firstsday"));
        JSONObject log = Scenarios.store(r, "mrp_caculate_log").getJSONObject(0);
        assertEquals(61L, log.getLongValue("plangram"));
        assertTrue(log.getString("number").startsWith("L"));
        // A code rule for mrp_caculate_log exists, so the number comes from it and no question is
        // asked.
        assertTrue(Scenarios.texts(r, "confirm").isEmpty());
        JSONObject shown = Scenarios.all(r, "show").get(0).getJSONObject("show");
        assertEquals("mps_caculate_log", shown.getString("formId"));
        assertEquals(log.getLongValue("id"), shown.getLongValue("pkId"));
        // The arguments are read back from Redis under "mpscalc-" plus the log id plus a fixed
        // suffix, as a Base64-serialized map.
        @SuppressWarnings("unchecked")
        Map<String, Object> args = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(
                MPSUtil.getJedis().get("mpscalc-" + log.getLongValue("id") + "mps_scheduleplan_plangrams_args"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> centres = (List<Map<String, Object>>) args.get("workCenterInfoList");
        assertEquals(32L, centres.get(1).get("workCenterId"));
        assertEquals(41L, centres.get(1).get("firstGroupId"));
        // Each centre carries first group 41 and rule 51's type B.
        assertEquals("B", centres.get(1).get("scheduleType"));
    }

    @Test
    void orgDefaultAndSchemePicker() {
        JSONObject r = run("{\"org\": 100, \"permOrgs\": [101]}", "", "{\"do\": \"f7\", \"field\": \"scheduling_scheme\"}");
        // When the context org 100 is not permitted, the permitted org 101 is taken and the picker
        // offers only its audited scheme 63.
        assertEquals(101L, r.getJSONObject("data").getLongValue("scheduling_org"));
        assertEquals(List.of(63L), Scenarios.all(r, "f7").get(0).getJSONArray("ids").toJavaList(Long.class));
        r = run("{\"org\": 100}", "", "{\"do\": \"f7\", \"field\": \"scheduling_scheme\"}");
        // Without permOrgs, org 100 stays and its audited schemes 61, 64 and 65 are offered; 62 is
        // not audited.
        assertEquals(List.of(61L, 64L, 65L), Scenarios.all(r, "f7").get(0).getJSONArray("ids").toJavaList(Long.class));
        r = run("{\"org\": 100, \"permOrgs\": []}", "", "{\"do\": \"f7\", \"field\": \"scheduling_scheme\"}");
        // An empty permOrgs leaves the org empty, and the picker answers with an error instead of
        // a list.
        assertNull(r.getJSONObject("data").get("scheduling_org"));
        assertEquals(List.of("请先录入生产组织。"), Scenarios.texts(r, "error"));
    }

    @Test
    void schemeAndCalculateChecksRefuse() {
        // Choosing 62 and then 65 is refused at once. On 64, calculate first stops at row 1's
        // missing first group, then at the mixed types B and A once the group is filled. On 61 it
        // stops at row 2's first period of 0.
        JSONObject r = run("{\"org\": 100}", "", """
            {"do": "set", "field": "scheduling_scheme", "value": 62}, {"do": "set", "field": "scheduling_scheme", "value": 65},
            {"do": "set", "field": "scheduling_scheme", "value": 64}, {"do": "operate", "key": "calculate"},
            {"do": "set", "field": "intgroup", "value": 41, "row": 0}, {"do": "operate", "key": "calculate"},
            {"do": "set", "field": "scheduling_scheme", "value": 61}, {"do": "set", "field": "firstsday", "value": 0, "row": 1},
            {"do": "operate", "key": "calculate"}""");
        assertEquals(List.of("请先维护排产方案的工作中心。", "请先维护排产方案的分线排产规则。", "请填写第1行的首排分组。",
                "不同的排产方式不允许在一个方案中计算。", "请填写第2行的首排周期（天）。"), Scenarios.texts(r, "exception"));
        // None of the refused runs stores a log.
        assertTrue(Scenarios.store(r, "mrp_caculate_log").isEmpty());
    }

    @Test
    void firstPeriodAndOutlookKeepEachOther() {
        // Row 1's first period of 30 exceeds the outlook 20, and an outlook of 18 is below row 1's
        // 20. Both are rejected with a tip and revert, while 15 and 25 are kept.
        JSONObject r = run("{\"org\": 100}", "", """
            {"do": "set", "field": "scheduling_scheme", "value": 61}, {"do": "selectEntry", "entry": "entryentity", "rows": [1]},
            {"do": "set", "field": "firstsday", "value": 30, "row": 1}, {"do": "set", "field": "firstsday", "value": 15, "row": 0},
            {"do": "set", "field": "expectation", "value": 18}, {"do": "set", "field": "expectation", "value": 25}""");
        assertEquals(List.of("首排周期不能大于展望期。", "展望期不能小于首排周期。"), Scenarios.texts(r, "tip"));
        JSONObject data = r.getJSONObject("data");
        assertEquals(25, data.getIntValue("expectation"));
        assertEquals(20, data.getJSONArray("entryentity").getJSONObject(1).getIntValue("firstsday"));
        assertEquals(15, data.getJSONArray("entryentity").getJSONObject(0).getIntValue("firstsday"));
    }

    @Test
    void aShorterSchemeReplacesTheOutlookAndTheRows() {
        JSONObject r = run("{\"org\": 100}", "", """
            {"do": "set", "field": "scheduling_scheme", "value": 61}, {"do": "set", "field": "scheduling_scheme", "value": 64}""");
        // Switching from 61 to the shorter 64 raises no tip: the outlook becomes 9 and the rows
        // are rebuilt with first period 9.
        assertTrue(Scenarios.texts(r, "tip").isEmpty());
        JSONObject data = r.getJSONObject("data");
        assertEquals(9, data.getIntValue("expectation"));
        assertEquals(9, data.getJSONArray("entryentity").getJSONObject(0).getIntValue("firstsday"));
    }

    @Test
    void lockedSchemeIsRefusedAndMissingCodeRuleAsks() throws Exception {
        String steps = """
            {"do": "set", "field": "scheduling_scheme", "value": 61}, {"do": "operate", "key": "calculate"}""";
        // The calc lock on scheme 61 is held only around the first run and released in finally, so
        // the later runs can take it.
        DataMutex mutex = MutexFactory.createDataMutex();
        mutex.require("61", "mmc.mps", "mps_proplanschdef", "calc", true);
        JSONObject r;
        try {
            r = run("{\"org\": 100}", "", steps);
        } finally {
            mutex.release("61", "mps_proplanschdef", "calc");
        }
        // With the lock held, calculate reports one error, asks nothing and cancels the operation.
        assertEquals(1, Scenarios.texts(r, "error").size());
        assertTrue(Scenarios.texts(r, "confirm").isEmpty());
        assertEquals(true, Scenarios.all(r, "operation").get(0).getBoolean("cancel"));
        // With no code rule, calculate asks a question naming org 100's name, Org1; answering No
        // stores no log.
        r = run("{\"org\": 100}", "", steps + ", {\"do\": \"confirm\", \"result\": \"No\"}");
        assertTrue(Scenarios.texts(r, "confirm").get(0).contains("Org1"));
        assertTrue(Scenarios.store(r, "mrp_caculate_log").isEmpty());
        r = run("{\"org\": 100}", "", steps + ", {\"do\": \"confirm\", \"result\": \"Yes\"}");
        JSONObject log = Scenarios.store(r, "mrp_caculate_log").getJSONObject(0);
        // Answering Yes stores the log with its id as its number and opens it.
        assertEquals(log.getString("id"), log.getString("number"));
        assertEquals(log.getLongValue("id"), Scenarios.all(r, "show").get(0).getJSONObject("show").getLongValue("pkId"));
    }
}
