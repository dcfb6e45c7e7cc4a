/*
 * Checks the plan split dialog, which lists plans 4 and 6 of org 100 and centre 21 as parent rows.
 * Each newentry on subentryentity adds a child row copied from the selected parent, with a bill
 * number from the injected code rule. Without a rule the number is generated. The centre picker on
 * a child row keeps to the row's org.
 */
package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class MpsSchedulePlanSplitPluginTest {

    /**
     * rule goes into bos_coderule and may be empty, leaving no rule. Plan 4 has source bill type
     * 61, whose entity object name is MO; plan 6 has none.
     */
    private static JSONObject run(String rule, String steps) {
        return Scenarios.run("""
            {"data": {
              "bos_org": [{"id": 100, "number": "O1"}, {"id": 101, "number": "O2"}],
              "bd_material": [{"id": 81, "number": "M1"}], "bos_entityobject": [{"id": 61, "number": "pom_mftorder", "name": "MO"}],
              "mpdm_workcentre": [{"id": 21, "createorg": 100}, {"id": 22, "createorg": 100}, {"id": 23, "createorg": 101}],
              "bos_coderule": [%s],
              "mps_scheduleplan": [
                {"id": 4, "billno": "P4", "org": 100, "workcentre": 21, "sheduledate": "2024-05-03", "scheduleqty": 4, "materiel": 81, "sourcebilltypeid": 61, "sourcebillno": "S1", "sourceentryseq": 2, "remark": "r4"},
                {"id": 6, "billno": "P6", "org": 100, "workcentre": 21, "sheduledate": "2024-05-04", "scheduleqty": 6, "materiel": 81, "sourcebillno": "S2", "sourceentryseq": 1}]},
             "form": {"id": "mps_scheduleplansplit", "customParams": {"data": "[4,6]", "org": "100", "workcentre": "21"}},
             "steps": %s}
            """.formatted(rule, steps));
    }

    @Test
    void newEntryCopiesTheParentRowAndTakesANumber() {
        // Row 1 (P6) is selected first, then row 0 (P4), so P6's child takes the rule's next
        // number 7 and P4's child takes 8.
        JSONObject r = run("{\"id\": 1, \"bizobject\": \"mps_scheduleplan\", \"prefix\": \"SP-\", \"nextnumber\": 7}", """
            [{"do": "selectEntry", "entry": "entryentity", "rows": [1]},
             {"do": "operate", "key": "newentry", "entry": "subentryentity"}, {"do": "selectEntry", "entry": "entryentity", "rows": [0]},
             {"do": "operate", "key": "newentry", "entry": "subentryentity"}]""");
        JSONArray rows = r.getJSONObject("data").getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals("P4", rows.getJSONObject(0).getString("billno"));
        // The parent row shows the source bill type by the entity object's name.
        assertEquals("MO", rows.getJSONObject(0).getString("sourcebilltype"));
        assertEquals(6, rows.getJSONObject(1).getIntValue("scheduleqty"));
        JSONObject sub = rows.getJSONObject(1).getJSONArray("subentryentity").getJSONObject(0);
        // The child copies the parent's org, centre, id, source number, entry seq, material and
        // date. Its number is the prefix plus the counter padded to six digits.
        assertEquals("{\"oriorg\":100,\"oriworkcentre\":21,\"oribillid\":6,\"orisourcebillno\":\"S2\",\"orientryseq\":1,\"orimatrerial\":81,\"orisheduledate\":\"2024-05-04\",\"oribillno\":\"SP-000007\"}",
                pick(sub, "oriorg", "oriworkcentre", "oribillid", "orisourcebillno", "orientryseq", "orimatrerial", "orisheduledate", "oribillno"));
        sub = rows.getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0);
        assertEquals("MO", sub.getString("orisourcebilltype"));
        assertEquals("r4", sub.getString("oriremark"));
        assertEquals("SP-000008", sub.getString("oribillno"));
    }

    @Test
    void withoutCodeRuleGeneratesANumberAndPickerKeepsToTheRowOrg() {
        // With no row selected, the child is added under row 0.
        JSONObject r = run("", """
            [{"do": "operate", "key": "newentry", "entry": "subentryentity"}, {"do": "f7", "field": "splitworkcentre", "row": 0}]""");
        JSONObject sub = r.getJSONObject("data").getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0);
        // The generated number is 30 characters long.
        assertEquals(30, sub.getString("oribillno").length());
        // The picker offers centres 21 and 22 of org 100 and leaves out 23 of org 101.
        assertEquals("[21,22]", Scenarios.all(r, "f7").get(0).getJSONArray("ids").toString());
    }

    /**
     * Copies the given keys in order into an ordered JSONObject, so toJSONString lists them in
     * that order.
     */
    private static String pick(JSONObject row, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) {
            o.put(k, row.get(k));
        }
        return o.toJSONString();
    }
}
