/*
 * Exercises the capacity scheduling report form: its default org, scheme and month, the checks run
 * before and after a query, drill-down from a row into the detail report, and how org and scheme
 * changes reset fields and narrow pickers. The static DATA, run and shown members are also used by
 * the detail report test, so changing them affects both. Orgs 100, 102, 103 and 104 are production
 * orgs; scheme 61 is 100's audited default with calc way B, 62 is org 102's saved scheme with way
 * A, and 63 and 64 are unaudited.
 */
package kd.mmc.mps.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenarios;
import redis.clients.jedis.JedisPooled;

class CapacityScheduReportPluginTest {

    /**
     * Contents of the data object without its braces or key, so run places it inside "data":
     * {...}.
     */
    static final String DATA = """
        "bos_org": [{"id": 100, "isproduce": true}, {"id": 101}, {"id": 102, "isproduce": true}, {"id": 103, "isproduce": true}, {"id": 104, "isproduce": true}],
        "mpdm_workcentre": [{"id": 31}, {"id": 32, "number": "W2"}, {"id": 33}],
        "mrp_resource_dataconfig": [{"id": 41}, {"id": 42}, {"id": 43}],
        "bd_measureunits": [{"id": 51, "type": "T"}, {"id": 52, "type": "W"}],
        "mps_proplanschdef": [
          {"id": 61, "createorg": 100, "status": "C", "enable": "1", "isdefaultsche": true, "capacalcway": "B", "workentry": [{"workcenter": 31}, {"workcenter": 32}],
           "order_entryentity": [{"resourceconfig": 41, "isincalculate": true}, {"resourceconfig": 42}], "data_entryentity": [{"dataresourceconfig": 43, "dataisincalculate": true}]},
          {"id": 62, "createorg": 102, "status": "C", "enable": "1", "capacalcway": "A", "workentry": [{"workcenter": 33}]},
          {"id": 63, "createorg": 103, "status": "A", "enable": "1", "isdefaultsche": true, "capacalcway": "B"},
          {"id": 64, "createorg": 104, "status": "A", "enable": "1", "isdefaultsche": true, "capacalcway": "B"}],
        "mps_setplangram": [{"id": 71, "org": 102, "plangram": 62}, {"id": 72, "org": 103, "plangram": 63}],
        "bos_entityobject": [{"id": 91, "number": "pom_mftorder"}, {"id": 92, "number": "mpdm_workcentre"}],
        "pom_mftorder": [{"id": 201, "billno": "MO-1"}, {"id": 202, "billno": "MO-2"}]""";

    /**
     * Builds the full scenario: a context with user 1, the given org and permitted org list, the
     * shared data, the form fragment marked as a report with the given rows, and the steps; every
     * string argument is spliced raw.
     */
    static JSONObject run(String form, long org, String permOrgs, String rows, String steps) {
        return Scenarios.run("""
            {"context": {"user": 1, "org": %d, "permOrgs": %s}, "data": {%s},
             "form": {%s, "kind": "report", "reportRows": [%s]}, "steps": [%s]}"""
                .formatted(org, permOrgs, DATA, form, rows, steps));
    }

    /**
     * Permitted orgs [101, 100, 102, 103] leave out 104, which the after-query test reaches only
     * by setting the org field.
     */
    static JSONObject report(long org, String rows, String steps) {
        return run("\"id\": \"mps_capacityschedureport\"", org, "[101, 100, 102, 103]", rows, steps);
    }

    /**
     * Returns the show payload of the first event recorded for the given step, with steps counted
     * from 1.
     */
    static JSONObject shown(JSONObject r, int step) {
        return Scenarios.events(r, step).getJSONObject(0).getJSONObject("show");
    }

    @Test
    void defaultsToPermittedProductionOrgAndDrillsIntoTheRowsMonth() {
        JSONObject r = report(101, """
            {"year": "2024", "cycle_r": "mon", "cycle_s": "2", "workcenter_r": {"entity": "mpdm_workcentre", "id": 31}}""",
            """
            {"do": "hyperlink", "field": "cycle_s", "row": 0}""");
        JSONObject data = r.getJSONObject("data");
        // Context org 101 lacks isproduce, so the org defaults to 100 and the scheme to 100's
        // default 61.
        assertEquals(100L, data.getLongValue("org"));
        assertEquals(61L, data.getLongValue("queryplan"));
        LocalDate today = LocalDate.now();
        // Dates default to the current month, from its first to its last day.
        assertEquals(today.withDayOfMonth(1).toString(), data.getString("begindate"));
        assertEquals(today.withDayOfMonth(today.lengthOfMonth()).toString(), data.getString("enddate"));
        assertEquals("100 < morecapacity_num", Scenarios.all(r, "cellStyleRules").get(0)
                .getJSONArray("cellStyleRules").getJSONObject(0).getString("condition"));
        // Row 0 is month 2 of 2024, so the drill range is 2024-02-01 to 2024-02-29, a leap-year
        // February; workcenter_r gives workcenter [31].
        JSONObject show = shown(r, 1);
        assertEquals("mps_capacityschedudetail", show.getString("formId"));
        assertEquals("{\"org\":100,\"queryplan\":61,\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\",\"workcenter\":[31],\"cycle\":\"\"}",
                show.getString("queryFilter"));
        // params holds a 0 for each of workcenter and actresource the row lacks; this row has a
        // workcenter, so only actresource remains.
        assertEquals("{\"actresource\":0}", show.getString("params"));

        // With 101 as the only permitted org there is no production org: a tip is shown and org
        // stays empty.
        r = run("\"id\": \"mps_capacityschedureport\"", 100, "[101]", "", "");
        assertEquals(List.of("\u5f53\u524d\u9875\u9762\u65e0\u6709\u6743\u9650\u7684\u7ec4\u7ec7\uff0c\u8bf7\u5148\u6388\u6743\u3002"), Scenarios.texts(r, "tip"));
        assertNull(r.getJSONObject("data").get("org"));
    }

    @Test
    void beforeQueryRefusesTheFirstMissingFilter() {
        JSONObject r = report(100, "", """
            {"do": "query", "filter": {"org": null}}, {"do": "query", "filter": {"queryplan": null}},
            {"do": "query", "filter": {"enddate": null}}, {"do": "query"}, {"do": "query", "filter": {"timeunit": 51}}""");
        assertEquals(List.of("\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "\u67e5\u8be2\u65b9\u6848\u4e0d\u80fd\u4e3a\u7a7a\u3002", "\u65e5\u671f\u8303\u56f4\u4e0d\u80fd\u4e3a\u7a7a\u3002", "\u8ba1\u91cf\u5355\u4f4d\u4e0d\u80fd\u4e3a\u7a7a\u3002"),
                Scenarios.texts(r, "exception"));
        // Only the fifth query, with every filter present, reaches the query event; the fourth
        // supplies no time unit because none is defaulted, and each refused query raises the
        // exception for its one missing field.
        assertEquals(1, Scenarios.all(r, "query").size());
        assertEquals(51L, Scenarios.events(r, 5).getJSONObject(0).getJSONObject("query").getLongValue("timeunit"));
    }

    @Test
    void afterQueryShowsTheCalcErrorFlagOnceAndNeedsAScheme() {
        // The calc-error flag lives in Redis under mpscalc-error-tip, so this test needs a server
        // at the URL given by the redis.url system property.
        JedisPooled jedis = new JedisPooled(URI.create(System.getProperty("redis.url")));
        jedis.set("mpscalc-error-tip", "failed");
        String q = "{\"do\": \"query\", \"filter\": {\"timeunit\": 51, \"queryplan\": 61}}";
        // Steps: query under org 102, set org 100, query twice, set org 103, query, set org 104,
        // query.
        JSONObject r = report(102, "", q + ", {\"do\": \"set\", \"field\": \"org\", \"value\": 100}, " + q + ", " + q
                + ", {\"do\": \"set\", \"field\": \"org\", \"value\": 103}, " + q + ", {\"do\": \"set\", \"field\": \"org\", \"value\": 104}, " + q);
        // Subtracting one leaves the count of events beyond the first for the query under org 102.
        assertEquals(0, Scenarios.events(r, 1).size() - 1, "way A reads no flag");
        // The first query under org 100 reads the flag and adds the error as its second event.
        assertEquals("\u67e5\u8be2\u9519\u8bef\uff0c\u8bf7\u67e5\u770b\u8fd0\u7b97\u65e5\u5fd7\u3002", Scenarios.events(r, 3).getJSONObject(1).getString("error"));
        // The second query under 100 shows nothing more because the flag was emptied after being
        // read, as the next assertion checks.
        assertEquals(1, Scenarios.all(r, "error").size());
        assertEquals("", jedis.get("mpscalc-error-tip"));
        // 103's saved scheme and 104's own default are not audited
        String noScheme = "\u5f53\u524d\u7ec4\u7ec7\u4e0b\u6240\u9009\u6392\u4ea7\u8ba1\u5212\u65b9\u6848\u4e0d\u53ef\u7528\u6216\u672a\u5ba1\u6838\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002";
        assertEquals(List.of(noScheme, noScheme), Scenarios.texts(r, "exception"));
        jedis.close();
    }

    @Test
    void drillDownRangeOfEachCycleKindAndTheFiltersPassedOn() {
        Locale locale = Locale.getDefault();
        // The week range depends on the default locale; under US rules week 1 of 2024 runs Sunday
        // 2023-12-31 to Saturday 2024-01-06, and the finally block restores the locale for other
        // tests.
        Locale.setDefault(Locale.US);
        try {
            JSONObject r = report(100, """
                {"year": "2024", "cycle_r": "wek", "cycle_s": "1"},
                {"year": "2024", "cycle_r": "qua", "cycle_s": "2", "actresource": {"entity": "mpdm_resources", "id": 81}},
                {"year": "2024", "cycle_r": "day", "cycle_s": "3/15"}, {"year": "2024", "cycle_r": "day", "cycle_s": ""}""", """
                {"do": "dblclick", "row": 0}, {"do": "hyperlink", "field": "cycle_s", "row": 1}, {"do": "hyperlink", "field": "cycle_s", "row": 2},
                {"do": "set", "field": "org", "value": 102}, {"do": "set", "field": "workcentertotal", "value": true},
                {"do": "hyperlink", "field": "cycle_s", "row": 3}""");
            // Expected ranges for steps 1 to 3: week 1, quarter 2 (April through June) and the
            // single day 3/15.
            String[][] ranges = {{"2023-12-31", "2024-01-06"}, {"2024-04-01", "2024-06-30"}, {"2024-03-15", "2024-03-15"}};
            for (int i = 0; i < 3; i++) {
                JSONObject f = shown(r, i + 1).getJSONObject("queryFilter");
                assertEquals(ranges[i][0] + ".." + ranges[i][1], f.getString("begindate") + ".." + f.getString("enddate"));
            }
            // Row 0 carries neither dimension, so both are 0; row 1 carries actresource 81, passed
            // on as actresource_query, so only workcenter is 0.
            assertEquals("{\"actresource\":0,\"workcenter\":0}", shown(r, 1).getString("params"));
            assertEquals("[81]", shown(r, 2).getJSONObject("queryFilter").getString("actresource_query"));
            assertEquals("{\"workcenter\":0}", shown(r, 2).getString("params"));
            // Step 6 drills row 3, whose day is empty, after moving to org 102 and turning on
            // workcentertotal: the form's own begindate is passed, scheme 62 comes from org 102's
            // mps_setplangram row, and no params are sent.
            JSONObject last = shown(r, 6);
            assertEquals(r.getJSONObject("data").getString("begindate"), last.getJSONObject("queryFilter").getString("begindate"));
            assertEquals(62L, last.getJSONObject("queryFilter").getLongValue("queryplan"));
            assertNull(last.get("params"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void orgAndSchemeChangesClearDependantsAndNarrowThePickers() {
        JSONObject r = report(100, "", """
            {"do": "set", "field": "workcenter", "value": [31, 33]}, {"do": "set", "field": "datasource", "value": 42},
            {"do": "f7", "field": "workcenter"}, {"do": "f7", "field": "datasource"}, {"do": "f7", "field": "queryplan"}, {"do": "f7", "field": "timeunit"},
            {"do": "set", "field": "org", "value": 102}, {"do": "set", "field": "queryplan", "value": null}, {"do": "f7", "field": "datasource"},
            {"do": "set", "field": "org", "value": null}, {"do": "f7", "field": "queryplan"}""");
        List<JSONObject> f7 = Scenarios.all(r, "f7");
        // Scheme 61 limits workcenters to 31 and 32, so 33 from the set step is not offered; data
        // sources are the entries flagged for calculation, 41 and 43.
        assertEquals("[31,32]", f7.get(0).getString("ids"));
        assertEquals("[41,43]", f7.get(1).getString("ids"));
        assertEquals("[\"createorg = 100\"]", f7.get(2).getString("filters"));
        assertEquals("[51]", f7.get(3).getString("ids"));
        // Moving to org 102 brings scheme 62, calc way A, and that step's only event hides
        // timeunit.
        assertEquals("[{\"visible\":false,\"keys\":[\"timeunit\"]}]", Scenarios.events(r, 7).toJSONString());
        // The two exceptions come from the data source picker after the scheme was cleared and
        // from the scheme picker after the org was cleared.
        assertEquals(List.of("\u8bf7\u5148\u9009\u62e9\u67e5\u8be2\u65b9\u6848\u3002", "\u8bf7\u5148\u9009\u62e9\u7ec4\u7ec7\u3002"), Scenarios.texts(r, "exception"));
        JSONObject data = r.getJSONObject("data");
        // The workcenter and datasource values set at the start are gone by the end.
        assertEquals("[]", data.getString("workcenter"));
        assertNull(data.get("datasource"));
    }
}
