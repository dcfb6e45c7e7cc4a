/*
 * These tests cover the production-scheduling scheme bill. A new scheme takes its calendar and
 * shift from the org's defaults. A data model refills its entry from enabled configs of known
 * bills. Work-centre and rule changes reset the dependent fields of a row, and the way and route
 * rule switch which fields are mandatory. The pickers are filtered, and submit needs work centres
 * and, for way A, a production rule on each row. Every test fills the DATA template through edit
 * or addNew.
 */
package kd.mmc.mps.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenarios;

class ProPlansSchDefEditPluginTest {

    /**
     * The three %s placeholders are the context org, the form's pk or status, and the steps.
     * Calendar 31 (org 100) is not a default calendar, while 32 (org 100) and 33 (org 101) are.
     * Default-org row 51 for org 101 is audited and gives calendar 31 and shift 42. Row 52 for org
     * 100 has status A. Scheme 500 belongs to org 100, already lists org 101, and has work rows
     * for centres 21 and 23.
     */
    private static final String DATA = """
        {"context": {"user": 1, "org": %s}, "data": {
          "bos_org": [{"id": 100}, {"id": 101}, {"id": 102}],
          "mpdm_calendar": [{"id": 31, "createorg": 100, "status": "C", "enable": "1", "isfault": false},
            {"id": 32, "createorg": 100, "status": "C", "enable": "1", "isfault": true}, {"id": 33, "createorg": 101, "status": "C", "enable": "1", "isfault": true}],
          "mpdm_classsystem": [{"id": 41, "createorg": 100}, {"id": 42, "createorg": 101}],
          "fmm_defaultorg": [{"id": 51, "createorg": 101, "status": "C", "enable": "1", "calendar": 31, "classsysteam": 42},
            {"id": 52, "createorg": 100, "status": "A", "enable": "1", "calendar": 33, "classsysteam": 42}],
          "mpdm_workcentre": [{"id": 21, "calendar": 31}, {"id": 22, "calendar": 32}, {"id": 23, "calendar": 31}],
          "mrp_resourceregister_cf": [{"id": 61}, {"id": 62}],
          "mrp_billfieldtransfer": [{"id": 71, "srcbill": "pom_mftorder"}, {"id": 72, "srcbill": "no_such_bill"}, {"id": 73, "srcbill": "mps_scheduleplan"}],
          "mrp_resource_dataconfig": [{"id": 81, "cgnumber": 61, "enable": "1", "billfieldtransfer": 71}, {"id": 82, "cgnumber": 61, "enable": "1", "billfieldtransfer": 73},
            {"id": 83, "cgnumber": 61, "enable": "0", "billfieldtransfer": 71}, {"id": 84, "cgnumber": 61, "enable": "1", "billfieldtransfer": 72},
            {"id": 85, "cgnumber": 62, "enable": "1", "billfieldtransfer": 71}],
          "mps_productionrules": [{"id": 91, "productiontype": "A", "workcenter": 21}, {"id": 92, "productiontype": "B", "workcenter": 22}],
          "mps_prochangerules": [{"id": 95, "workcenter": 21}], "mps_intensivegroup": [{"id": 97}],
          "mrp_prioritydefine": [{"id": 11, "fieldtype": "mps"}, {"id": 12, "fieldtype": "mrp"}],
          "mps_proplanschdef": [{"id": 500, "createorg": 100, "capacalcway": "A", "routerule": "A", "orgentryentity": [{"orgnumber": 101}],
            "workentry": [{"workcenter": 21, "productionrules": 92, "prochangerules": 95, "intgroup": 97}, {"workcenter": 23, "prochangerules": 95, "intgroup": 97}]}]},
        "form": {"id": "mps_proplanschdef", "kind": "bill", %s}, "steps": [%s]}
        """;

    /**
     * Opens the stored scheme 500 under org 100.
     */
    private static JSONObject edit(String steps) {
        return Scenarios.run(DATA.formatted(100, "\"pk\": 500", steps));
    }

    /**
     * Opens a new scheme under the given org.
     */
    private static JSONObject addNew(int org, String steps) {
        return Scenarios.run(DATA.formatted(org, "\"status\": \"ADDNEW\"", steps));
    }

    @Test
    void newSchemeTakesCalendarAndShiftFromTheOrgsDefaults() {
        // For org 101, the audited default-org row supplies calendar 31 and shift 42 instead of
        // the org's own default calendar 33. The route rule and the calculation way both default
        // to A.
        JSONObject data = addNew(101, "").getJSONObject("data");
        assertEquals("[101, 31, 42]", List.of(data.get("createorg"), data.get("calendar"), data.get("workshift")).toString());
        assertEquals(List.of("A", "A"), List.of(data.get("routerule"), data.get("capacalcway")));
        // org 100: its default-org row is not audited, so the org's default calendar is taken, and no shift
        data = addNew(100, "").getJSONObject("data");
        assertEquals("32", data.getString("calendar"));
        assertNull(data.get("workshift"));
    }

    @Test
    void aDataModelRefillsItsEntryFromTheEnabledConfigsOfKnownBills() {
        // Data model 61 takes config 81 (pom_mftorder) and 82 (mps_scheduleplan). It skips 83
        // (disabled), 84 (its bill "no_such_bill" is not known) and 85 (group 62). Setting the
        // order model to 62 and then to null leaves its entry empty.
        JSONObject r = edit("""
            {"do": "set", "field": "datamodel", "value": 61}, {"do": "set", "field": "ordermod", "value": 62},
            {"do": "set", "field": "routemodel", "value": 61}, {"do": "set", "field": "ordermod", "value": null}""");
        JSONArray rows = r.getJSONObject("data").getJSONArray("data_entryentity");
        assertEquals(List.of("pom_mftorder", "mps_scheduleplan"), List.of(rows.getJSONObject(0).get("dataentityobject"), rows.getJSONObject(1).get("dataentityobject")));
        assertEquals("[81, 82]", List.of(rows.getJSONObject(0).get("dataresourceconfig"), rows.getJSONObject(1).get("dataresourceconfig")).toString());
        assertEquals(2, r.getJSONObject("data").getJSONArray("route_entryentity").size());
        assertEquals(0, r.getJSONObject("data").getJSONArray("order_entryentity").size());
        // Only three updateView events are emitted, in the order of the first three sets; clearing
        // the order model adds none.
        assertEquals(List.of("data_entryentity", "order_entryentity", "route_entryentity"), Scenarios.texts(r, "updateView"));
    }

    @Test
    void workCentreAndProductionRuleChangesResetTheRow() {
        // The steps set row 0's centre to 22 and row 1's production rule to 91.
        JSONObject r = edit("""
            {"do": "set", "field": "workcenter", "value": 22, "row": 0}, {"do": "set", "field": "productionrules", "value": 91, "row": 1}""");
        JSONArray rows = r.getJSONObject("data").getJSONArray("workentry");
        JSONObject row0 = rows.getJSONObject(0);
        // Centre 22 brings its calendar 32 into row 0 and keeps the intensive group 97, but clears
        // both rules.
        assertEquals("[32, 97]", List.of(row0.get("workcalendar"), row0.get("intgroup")).toString());
        assertNull(row0.get("productionrules"));
        assertNull(row0.get("prochangerules"));
        // Choosing rule 91 (type A) clears row 1's group and changeover rule, and the following
        // event disables both fields on that row.
        assertNull(rows.getJSONObject(1).get("intgroup"));
        assertNull(rows.getJSONObject(1).get("prochangerules"));
        assertEquals("{\"enable\":false,\"row\":1,\"keys\":[\"intgroup\",\"prochangerules\"]}", Scenarios.events(r, 2).getJSONObject(0).toJSONString());
        // This new scenario sets rule 92 (type B) on row 1, then rule 91 on row 0.
        r = edit("{\"do\": \"set\", \"field\": \"productionrules\", \"value\": 92, \"row\": 1}, {\"do\": \"set\", \"field\": \"productionrules\", \"value\": 91, \"row\": 0}");
        // Changing row 1's rule to 92 clears its previous changeover rule 95.
        assertNull(r.getJSONObject("data").getJSONArray("workentry").getJSONObject(1).get("prochangerules"));
        // Rule 92 enables group and changeover on row 1 and makes the changeover rule mandatory.
        assertEquals("[{\"enable\":true,\"row\":1,\"keys\":[\"intgroup\",\"prochangerules\"]},{\"mustInput\":true,\"keys\":[\"prochangerules\"]}]",
                Scenarios.events(r, 1).toJSONString());
        // a free rule after a non-free one makes the changeover rule optional again
        assertEquals("[{\"enable\":false,\"row\":0,\"keys\":[\"intgroup\",\"prochangerules\"]},{\"mustInput\":false,\"keys\":[\"prochangerules\"]}]",
                Scenarios.events(r, 2).toJSONString());
    }

    @Test
    void wayAndRouteRuleSwitchMustInput() {
        // Way B makes the production rule optional and the route model mandatory. Route rule B
        // then makes both match items and the route model mandatory and keeps the production rule
        // optional.
        JSONObject r = edit("{\"do\": \"set\", \"field\": \"capacalcway\", \"value\": \"B\"}, {\"do\": \"set\", \"field\": \"routerule\", \"value\": \"B\"}");
        assertEquals("[{\"mustInput\":false,\"keys\":[\"productionrules\"]},{\"mustInput\":true,\"keys\":[\"routemodel\"]}]", Scenarios.events(r, 1).toJSONString());
        assertEquals("[{\"mustInput\":true,\"keys\":[\"arrangedmatchitem\"]},{\"mustInput\":true,\"keys\":[\"routematchitem\"]},"
                + "{\"mustInput\":true,\"keys\":[\"routemodel\"]},{\"mustInput\":false,\"keys\":[\"productionrules\"]}]", Scenarios.events(r, 2).toJSONString());
    }

    @Test
    void pickersAreFiltered() {
        JSONObject r = edit("""
            {"do": "f7", "field": "workcenter", "row": 0}, {"do": "f7", "field": "productionrules", "row": 0}, {"do": "f7", "field": "orgnumber", "row": 0},
            {"do": "f7", "field": "prioritydefine"}, {"do": "f7", "field": "workshift_work"}""");
        // Centres 21 and 23, already in rows, are left out of the centre picker. Only rule 91
        // belongs to row 0's centre 21. Org 101, already listed, is left out of the org picker.
        // Only priority 11 has the mps field type, and only class system 41 belongs to the
        // scheme's org 100.
        assertEquals("[[22], [91], [100,102], [11], [41]]", Scenarios.all(r, "f7").stream().map(e -> e.get("ids")).toList().toString());
    }

    @Test
    void submitNeedsWorkCentresAndForWayAAProductionRulePerRow() {
        // The first submit has no work rows. The second has centre 21 but, with way A, no
        // production rule. The third runs after way B.
        JSONObject r = addNew(101, """
            {"do": "operate", "key": "submit"}, {"do": "addRow", "entry": "workentry"}, {"do": "set", "field": "workcenter", "value": 21, "row": 0},
            {"do": "operate", "key": "submit"}, {"do": "set", "field": "capacalcway", "value": "B"}, {"do": "operate", "key": "submit"}""");
        assertEquals(List.of("请先维护工作中心。", "请先维护分线排场规则。"), Scenarios.texts(r, "tip"));
        // Only the first two submits are cancelled; the third carries no cancel flag.
        assertEquals("[true, true, null]", Scenarios.all(r, "operation").stream().map(e -> e.get("cancel")).toList().toString());
    }
}
