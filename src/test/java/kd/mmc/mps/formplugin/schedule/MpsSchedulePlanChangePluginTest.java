/*
 * Drives the centre-and-date change dialog (mps_sheduleplan_change) through the Scenarios harness,
 * then reads back the stored plans, order pool, manufacturing order and change log. Each run
 * passes plans [4,6,7] of org 100 and centre 21 as custom parameters. It then sets the targets,
 * runs change and checks what moved and what stayed.
 */
package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.mmc.mps.formplugin.Scenarios;

class MpsSchedulePlanChangePluginTest {

    /**
     * params goes straight after the workcentre key inside customParams, so a non-empty value must
     * begin with a comma. Centre 23 belongs to org 101, and centre 22 is a member of total centre
     * 25 through mps_totalworkcenter 31.
     */
    private static JSONObject run(String params, String steps) {
        return Scenarios.run("""
            {"data": {
              "bos_org": [{"id": 100, "number": "O1"}, {"id": 101, "number": "O2"}],
              "mpdm_workcentre": [{"id": 21, "number": "W1", "createorg": 100}, {"id": 22, "number": "W2", "createorg": 100}, {"id": 25, "number": "TW", "createorg": 100}, {"id": 23, "createorg": 101}],
              "mps_totalworkcenter": [{"id": 31, "createorg": 100, "totalworkcenter": 25, "entryentity": [{"workcenter": 22}]}],
              "pom_mftorder": [{"id": 70, "billno": "MO1", "treeentryentity": [{"id": 71, "workcenter": 21, "planbegintime": "2024-05-03"}]}],
              "mps_orderpool": [{"id": 41, "qty": 10, "scheduledqty": 0}],
              "mps_scheduledata": [{"id": 51, "schedustatus": "D", "orderpoolid": 41}],
              "mps_scheduleplan": [
                {"id": 4, "billno": "P4", "billstatus": "C", "org": 100, "workcentre": 21, "sheduledate": "2024-05-03", "scheduleqty": 4, "productionid": 51, "remark": "keep", "downstreamentryid": 71, "entryentity": [{"sequence": 1}]},
                {"id": 6, "billno": "P6", "billstatus": "C", "org": 100, "workcentre": 21, "sheduledate": "2024-05-04", "scheduleqty": 4, "downstreamentryid": 72},
                {"id": 7, "billno": "P7", "billstatus": "C", "org": 100, "workcentre": 21, "sheduledate": "2024-05-04", "scheduleqty": 3, "productionid": 51},
                {"id": 8, "billno": "P8", "billstatus": "C", "org": 100, "workcentre": 22, "sheduledate": "2024-06-01", "scheduleqty": 1, "entryentity": [{"sequence": 3}]}]},
             "form": {"id": "mps_sheduleplan_change", "customParams": {"data": "[4,6,7]", "org": "100", "workcentre": "21"%s}},
             "steps": %s,
             "print": ["mps_scheduleplan", "mps_orderpool", "pom_mftorder", "mps_schedpla_change_log"]}
            """.formatted(params, steps));
    }

    @Test
    void changeMovesPlansAndOrdersAndDropsFailedOrderChanges() {
        // The order entry ids of the selected plans, as a serialized set: 71 exists under order
        // 70, while 72 has no order entry in the data.
        String entries = SerializationUtils.serializeToBase64(new HashSet<>(List.of(71L, 72L)));
        JSONObject r = run(", \"manuentryid\": \"" + entries + "\"", """
            [{"do": "set", "field": "changecentre", "value": 22}, {"do": "set", "field": "changedate", "value": "2024-06-01"},
             {"do": "operate", "key": "change"}]""");
        JSONArray plans = Scenarios.store(r, "mps_scheduleplan");
        JSONObject p4 = plans.getJSONObject(0);
        // P4 lands on centre 22 with total centre 25 from mps_totalworkcenter 31 and keeps its
        // remark. Its entry sequence becomes 4 because P8 already holds 3 on that centre and date.
        assertEquals("22 25 2024-06-01 keep 4", p4.getString("workcentre") + " " + p4.getString("totalworkcenter") + " "
                + p4.getString("sheduledate") + " " + p4.getString("remark") + " " + p4.getJSONArray("entryentity").getJSONObject(0).getIntValue("sequence"));
        // P6 stays on centre 21 because its order entry 72 could not be changed.
        assertEquals(21, plans.getJSONObject(1).getIntValue("workcentre"));
        // P7 follows P4 on the target, so its sequence is 5.
        assertEquals(5, plans.getJSONObject(2).getJSONArray("entryentity").getJSONObject(0).getIntValue("sequence"));
        JSONObject order = Scenarios.store(r, "pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity").getJSONObject(0);
        // The order entry takes the total centre 25 rather than 22, along with the new date.
        assertEquals("25 2024-06-01", order.getString("workcenter") + " " + order.getString("planbegintime"));
        // Both moved plans lead to pool 41 through schedule data 51, so the pool goes from 0 to 4
        // + 3 = 7.
        assertEquals(7, Scenarios.store(r, "mps_orderpool").getJSONObject(0).getIntValue("scheduledqty"));
        JSONArray logs = Scenarios.store(r, "mps_schedpla_change_log");
        // Only the plans that moved are logged. The description carries the new date and ends with
        // the new centre's number.
        assertEquals("4 7", logs.getJSONObject(0).getString("opentityid") + " " + logs.getJSONObject(1).getString("opentityid"));
        assertTrue(logs.getJSONObject(0).getString("operatedesc").contains("2024-06-01") && logs.getJSONObject(0).getString("operatedesc").endsWith("W2"));
        // The message names the failed entry 72.
        assertTrue(Scenarios.texts(r, "message").get(0).contains("72"));
        assertEquals(1, Scenarios.all(r, "close").size());
    }

    @Test
    void dateOnlyChangesDifferingPlansAndNeitherTargetIsRefused() {
        // The first change has no target centre or date and must be refused; the F7 step then
        // opens the centre picker before a date-only change.
        JSONObject r = run("", """
            [{"do": "operate", "key": "change"}, {"do": "f7", "field": "changecentre"},
             {"do": "set", "field": "changedate", "value": "2024-05-04"}, {"do": "operate", "key": "change"}]""");
        assertEquals("KDBizException", Scenarios.all(r, "exception").get(0).getString("class"));
        // The picker leaves out centre 23 of org 101.
        assertEquals("[21,22,25]", Scenarios.all(r, "f7").get(0).getJSONArray("ids").toString());
        JSONArray plans = Scenarios.store(r, "mps_scheduleplan");
        assertEquals("2024-05-04", plans.getJSONObject(0).getString("sheduledate"));
        assertEquals(21, plans.getJSONObject(0).getIntValue("workcentre"));
        JSONArray logs = Scenarios.store(r, "mps_schedpla_change_log");
        // P6 and P7 already sit on 2024-05-04, so only P4 is changed and logged.
        assertEquals(1, logs.size());
        assertEquals(4, logs.getJSONObject(0).getIntValue("opentityid"));
        // With no manuentryid passed in this run, the order entry keeps its date.
        assertEquals("2024-05-03", Scenarios.store(r, "pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity").getJSONObject(0).getString("planbegintime"));
    }
}
