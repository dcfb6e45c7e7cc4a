/*
 * Opens schedule plan bill 1 through the Scenarios harness and checks how submit, opening and
 * unaudit reorder or clear its entry rows and write back to schedule data and the order pool. Plan
 * 2 shares plan 1's centre and date and holds sequence 5, so it sets where new sequences start.
 */
package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class MpsSchedulePlanEditPluginTest {

    private static final String DATA = """
        "data": {
          "bos_org": [{"id": 100, "number": "O1"}],
          "mpdm_workcentre": [{"id": 21, "number": "W1"}, {"id": 22, "number": "TW"}],
          "mps_totalworkcenter": [{"id": 31, "createorg": 100, "totalworkcenter": 22, "entryentity": [{"workcenter": 21}]}],
          "mps_orderpool": [{"id": 41, "qty": 10, "scheduledqty": %s}],
          "mps_scheduledata": [{"id": 51, "schedustatus": "%s", "orderpoolid": 41}, {"id": 52, "schedustatus": "D", "orderpoolid": 41}],
          "mps_scheduleplan": [
            {"id": 1, "billno": "P1", "billstatus": "%s", "org": 100, "workcentre": 21, "sheduledate": "2024-05-02", "scheduleqty": 8, "productionid": 51, "cancel": %s, "entryentity": [{"sequence": 3, "serialno": 1}, {"sequence": 1, "serialno": 2}, {"sequence": 2, "serialno": 3}]},
            {"id": 2, "billno": "P2", "billstatus": "C", "org": 100, "workcentre": 21, "sheduledate": "2024-05-02", "scheduleqty": 4, "productionid": 52, "cancel": false, "entryentity": [{"sequence": 5}]}]
        },
        "print": ["mps_scheduleplan", "mps_scheduledata", "mps_orderpool"],
        """;

    /**
     * The four values fill DATA's placeholders in order: pool quantity, status of schedule data
     * 51, plan 1's bill status, cancel flag.
     */
    private static JSONObject run(String pool, String dataStatus, String billStatus, boolean cancel, String steps) {
        return Scenarios.run("{" + DATA.formatted(pool, dataStatus, billStatus, cancel)
                + "\"form\": {\"id\": \"mps_scheduleplan\", \"kind\": \"bill\", \"pk\": 1}, \"steps\": " + steps + "}");
    }

    /**
     * Renders each row as serialno:sequence in stored row order, e.g. "2:1 3:2 1:3".
     */
    private static String serialnos(JSONObject plan) {
        StringBuilder s = new StringBuilder();
        for (Object row : plan.getJSONArray("entryentity")) {
            s.append(((JSONObject) row).getIntValue("serialno")).append(':').append(((JSONObject) row).getIntValue("sequence")).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void submitSequencesPlansAndWritesBack() {
        JSONObject r = run("4", "A", "A", false, "[{\"do\": \"operate\", \"key\": \"submit\"}]");
        JSONObject plan = Scenarios.store(r, "mps_scheduleplan").getJSONObject(0);
        // Rows are ordered by their old sequence (1, 2, 3 for serialnos 2, 3, 1) and renumbered
        // after plan 2's 5, giving 6, 7, 8.
        assertEquals("2:6 3:7 1:8", serialnos(plan));
        // Total centre 22 comes from mps_totalworkcenter 31, which lists centre 21.
        assertEquals(22, plan.getIntValue("totalworkcenter"));
        assertEquals("D", Scenarios.store(r, "mps_scheduledata").getJSONObject(0).getString("schedustatus"));
        // The pool rises by plan 1's quantity: 4 + 8 = 12.
        assertEquals(12, Scenarios.store(r, "mps_orderpool").getJSONObject(0).getIntValue("scheduledqty"));
        assertTrue(Scenarios.texts(r, "confirm").get(0).contains("P1"));
        assertEquals(1, Scenarios.texts(r, "invoke").size());
    }

    @Test
    void openingSortsOnlySavedBillsAndHidesCancelPanel() {
        JSONObject r = run("0", "A", "A", false, "[]");
        // Opening a saved bill only sorts rows by sequence; the sequences stay 1, 2, 3.
        assertEquals("2:1 3:2 1:3", serialnos(r.getJSONObject("data")));
        // The cancel panel is shown once for an uncancelled plan and not at all for a cancelled
        // one.
        assertEquals(1, Scenarios.all(r, "visible").size());
        r = run("0", "A", "A", true, "[]");
        assertEquals(0, Scenarios.all(r, "visible").size());
        // A new bill with no data triggers no view refresh.
        r = Scenarios.run("{\"form\": {\"id\": \"mps_scheduleplan\", \"kind\": \"bill\", \"status\": \"ADDNEW\"}, \"steps\": []}");
        assertEquals(0, Scenarios.all(r, "updateView").size());
    }

    @Test
    void unauditClearsEntriesAndGivesBack() {
        JSONObject r = run("12", "D", "C", false, "[{\"do\": \"operate\", \"key\": \"unaudit\"}]");
        JSONArray plans = Scenarios.store(r, "mps_scheduleplan");
        // Unaudit empties plan 1's entries and returns schedule data 51 to A; data 52 belongs to
        // plan 2 and stays D.
        assertEquals(0, plans.getJSONObject(0).getJSONArray("entryentity").size());
        assertEquals("A", Scenarios.store(r, "mps_scheduledata").getJSONObject(0).getString("schedustatus"));
        assertEquals("D", Scenarios.store(r, "mps_scheduledata").getJSONObject(1).getString("schedustatus"));
        // The pool drops by plan 1's 8: 12 - 8 = 4.
        assertEquals(4, Scenarios.store(r, "mps_orderpool").getJSONObject(0).getIntValue("scheduledqty"));
    }
}
