/*
 * Checks the capacity scheduling detail report, opened with workcenter and actresource params set
 * to 0, by reusing the main report test's scenario runner and shown helper. The context org 101 is
 * not a production org, so defaults fall to org 100 and its default scheme 61. Tests cover default
 * filters, the one-time hand-off of customParams to a query, filter checks before querying,
 * time-unit visibility by scheme, source-bill hyperlinks and how pickers narrow after org and
 * scheme changes.
 */
package kd.mmc.mps.formplugin.report;

import static kd.mmc.mps.formplugin.report.CapacityScheduReportPluginTest.run;
import static kd.mmc.mps.formplugin.report.CapacityScheduReportPluginTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenarios;

class CapacityScheduReportDetailPluginTest {

    /**
     * Permitted orgs [101, 100, 102] leave out 103 and 104; rows and steps are spliced into the
     * scenario as raw JSON.
     */
    static JSONObject detail(String rows, String steps) {
        return run("\"id\": \"mps_capacityschedudetail\", \"customParams\": {\"workcenter\": 0, \"actresource\": 0}",
                101, "[101, 100, 102]", rows, steps);
    }

    @Test
    void passesTheCallersParamsOnceAndOpensTheRowsSourceBill() {
        JSONObject r = detail("""
            {"number": "MO-2", "sourcetype": {"entity": "bos_entityobject", "id": 91}}""", """
            {"do": "query", "filter": {"timeunit": 51}}, {"do": "query", "filter": {"timeunit": 51}}, {"do": "hyperlink", "field": "number", "row": 0}""");
        JSONObject data = r.getJSONObject("data");
        assertEquals(100L, data.getLongValue("org"));
        assertEquals(61L, data.getLongValue("queryplan"));
        assertEquals(LocalDate.now().toString(), data.getString("enddate").substring(0, 10));
        // The highlight rule here is written with the field first, while the main report test
        // expects it as 100 < morecapacity_num.
        assertEquals("morecapacity_num > 100", Scenarios.all(r, "cellStyleRules").get(0)
                .getJSONArray("cellStyleRules").getJSONObject(0).getString("condition"));
        List<JSONObject> queries = Scenarios.all(r, "query");
        // Only the first query carries the caller's params; the second, with the same filter,
        // carries none.
        assertEquals("{\"actresource\":0,\"workcenter\":0}", queries.get(0).getString("customParams"));
        assertNull(queries.get(1).get("customParams"));
        // Step 3 is the hyperlink: row 0's sourcetype 91 maps to pom_mftorder, and billno MO-2
        // resolves to id 202, opened in VIEW status.
        JSONObject show = shown(r, 3);
        assertEquals("pom_mftorder", show.getString("formId"));
        assertEquals(202L, show.getLongValue("pkId"));
        assertEquals("VIEW", show.getString("status"));
    }

    @Test
    void beforeQueryRefusesIncompleteFiltersAndShowsTimeUnitByTheScheme() {
        JSONObject r = detail("", """
            {"do": "query", "filter": {"org": null}}, {"do": "query", "filter": {"begindate": null}}, {"do": "query"},
            {"do": "query", "filter": {"timeunit": 51, "queryplan": 62}}, {"do": "query", "filter": {"timeunit": 51}},
            {"do": "query", "filter": {"queryplan": 62}}""");
        // the last query, of a way-A scheme without a time unit, passes
        assertEquals(List.of("组织不能为空。", "日期范围不能为空。", "计量单位不能为空。"), Scenarios.texts(r, "exception"));
        // Queries one to three are refused, so the params land on the fourth query, the first one
        // let through.
        assertEquals("{\"actresource\":0,\"workcenter\":0}", Scenarios.all(r, "query").get(0).getString("customParams"),
                "params wait for a query that passes");
        // Step 4's filter names scheme 62, calc way A, and the time-unit field is hidden; step 5's
        // filter names no scheme and the field is shown again.
        assertEquals(false, Scenarios.events(r, 4).getJSONObject(0).getBoolean("visible"));
        assertEquals(true, Scenarios.events(r, 5).getJSONObject(0).getBoolean("visible"));
    }

    @Test
    void hyperlinkFindsTheBillByNumberOrTipsWhatIsMissing() {
        JSONObject r = detail("""
            {"number": "W2", "sourcetype": {"entity": "bos_entityobject", "id": 92}},
            {"number": "MO-9", "sourcetype": {"entity": "bos_entityobject", "id": 91}}, {"number": "MO-1"}""", """
            {"do": "hyperlink", "field": "number", "row": 0}, {"do": "hyperlink", "field": "number", "row": 1},
            {"do": "hyperlink", "field": "number", "row": 2}""");
        // Row 0's sourcetype 92 maps to mpdm_workcentre, where number W2 finds id 32.
        assertEquals(32L, shown(r, 1).getLongValue("pkId"));
        // MO-9 matches no pom_mftorder bill and row 2 has no sourcetype at all; each yields a tip
        // instead of opening a form.
        assertEquals("[{\"tip\":\"不存在相关数据\"}]", Scenarios.events(r, 2).toJSONString());
        assertEquals("[{\"tip\":\"请先配置单据类型。\"}]", Scenarios.events(r, 3).toJSONString());
    }

    @Test
    void orgAndSchemeChangesClearDependantsAndNarrowThePickers() {
        JSONObject r = detail("", """
            {"do": "set", "field": "workcenter", "value": [31]}, {"do": "set", "field": "org", "value": 102},
            {"do": "f7", "field": "queryplan"}, {"do": "set", "field": "queryplan", "value": null}, {"do": "f7", "field": "workcenter"},
            {"do": "set", "field": "queryplan", "value": 61}, {"do": "f7", "field": "workcenter"}, {"do": "f7", "field": "datasource"},
            {"do": "f7", "field": "timeunit"}""");
        // Org 102 has no default scheme but maps to 62 in mps_setplangram, calc way A, so the time
        // unit is hidden; clearing the scheme hides it too, and picking 61 shows it.
        assertEquals(false, Scenarios.events(r, 2).getJSONObject(0).getBoolean("visible"));
        assertEquals(false, Scenarios.events(r, 4).getJSONObject(0).getBoolean("visible"));
        assertEquals(true, Scenarios.events(r, 6).getJSONObject(0).getBoolean("visible"));
        // The workcenter picker opened while no scheme is chosen raises the only exception.
        assertEquals(List.of("请先选择查询方案。"), Scenarios.texts(r, "exception"));
        List<JSONObject> f7 = Scenarios.all(r, "f7");
        // The scheme picker is limited to schemes created by the chosen org.
        assertEquals("[\"createorg = 102\"]", f7.get(0).getString("filters"));
        // With scheme 61 the workcenter picker offers its workentry centres 31 and 32, the data
        // source picker offers 41 and 43 (flagged isincalculate or dataisincalculate, leaving out
        // 42), and the unit picker offers only 51, type T.
        assertEquals("[31,32]", f7.get(1).getString("ids"));
        assertEquals("[41,43]", f7.get(2).getString("ids"));
        assertEquals("[51]", f7.get(3).getString("ids"));
        // The [31] set at the start has been cleared by the org and scheme changes.
        assertEquals("[]", r.getJSONObject("data").getString("workcenter"));
    }
}
