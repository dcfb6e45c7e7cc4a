/*
 * When manufacturing orders are submitted, the schedule plans they came from are summed into the
 * scheduled quantity of the order pool. Other operations, or no keys, leave the pool alone, and
 * every event still reports its id back.
 */
package kd.mmc.mps.formplugin.mof;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class OrderPoolPomOrderSaveAndSubEventPluginTest {

    private static JSONObject run(String events) {
        // Order MO1 has one row from plan 4 and one from schedule data. MO2 has one plan row with
        // an empty sequence. Plans 4 (qty 4) and 7 (qty 3) point at schedule data 51, which leads
        // to pool 41, and plan 6 (qty 6) points at 52, which leads to pool 42.
        return Scenarios.run("""
            {"data": {
              "pom_mftorder": [
                {"id": 70, "billno": "MO1", "treeentryentity": [{"id": 71, "sourcebilltype": "mps_scheduleplan", "sourceentryseq": "4"}, {"id": 72, "sourcebilltype": "mps_scheduledata", "sourceentryseq": "6"}]},
                {"id": 75, "billno": "MO2", "treeentryentity": [{"id": 76, "sourcebilltype": "mps_scheduleplan", "sourceentryseq": ""}]}],
              "mps_orderpool": [{"id": 41, "qty": 10, "scheduledqty": 0}, {"id": 42, "qty": 10, "scheduledqty": 0}],
              "mps_scheduledata": [{"id": 51, "schedustatus": "D", "orderpoolid": 41}, {"id": 52, "schedustatus": "D", "orderpoolid": 42}],
              "mps_scheduleplan": [
                {"id": 4, "billno": "P4", "billstatus": "C", "scheduleqty": 4, "productionid": 51, "cancel": false},
                {"id": 6, "billno": "P6", "billstatus": "C", "scheduleqty": 6, "productionid": 52, "cancel": false},
                {"id": 7, "billno": "P7", "billstatus": "C", "scheduleqty": 3, "productionid": 51, "cancel": false}]},
             "steps": [%s],
             "print": ["mps_orderpool"]}
            """.formatted(events));
    }

    /**
     * Builds one step that fires an operation event on pom_mftorder for the given order ids under
     * the given event id.
     */
    private static String event(String op, String keys, String id) {
        return "{\"do\": \"event\", \"operation\": \"" + op + "\", \"keys\": " + keys
                + ", \"entity\": \"pom_mftorder\", \"eventId\": \"" + id + "\"}";
    }

    /**
     * Gives the two pools' scheduled quantities as "pool41 pool42".
     */
    private static String pools(JSONObject r) {
        return Scenarios.store(r, "mps_orderpool").getJSONObject(0).getString("scheduledqty") + " "
                + Scenarios.store(r, "mps_orderpool").getJSONObject(1).getString("scheduledqty");
    }

    @Test
    void submitOfOrdersFromSchedulePlansWritesTheOrderPool() {
        // MO1's row with sequence "4" reaches plan 4 and so schedule data 51. Pool 41 receives the
        // total of 51's plans, 4+3=7, which includes plan 7, an unreferenced plan. The
        // schedule-data row and MO2's empty sequence add nothing, so pool 42 stays at 0.
        JSONObject r = run(event("submit", "[\"70\", \"75\"]", "e1"));
        assertEquals("7 0", pools(r));
        assertEquals("[e1]", Scenarios.texts(r, "eventResult").toString());
    }

    @Test
    void otherOperationsAndEmptyKeysDoNothing() {
        // An audit and a save with an empty key list change neither pool, yet both event ids come
        // back.
        JSONObject r = run(event("audit", "[\"70\"]", "e1") + ", " + event("save", "[]", "e2"));
        assertEquals("0 0", pools(r));
        assertEquals("[e1, e2]", Scenarios.texts(r, "eventResult").toString());
    }
}
