/*
 * These tests cover the production-rule bill. Saving sorts priorities descending and passes the
 * bill's create org to the operation. Special-subgroup ratios are refused and restored when their
 * sum exceeds the limit for the constraint type, and all sub-rows of one group must share a
 * constraint type. Header and group changes clear the fields that depend on them, the pickers are
 * filtered by work centre, production type and parent group, and group rows switch the sub-entry
 * buttons as they are added or deleted.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class ProductionRulesEditPluginTest {

    /**
     * Capacity definition 51 is centre 1 type A, 52 is centre 1 type B, 53 is centre 2 type A and
     * 54 is centre 1 type A. Groups 13 and 14 are children of 11, and 15 is a child of 12. Group
     * row 0 is group 11 at ratio 80 with type-A sub-rows of 30 and 40. Group row 1 is group 12 at
     * ratio 50 with type-B sub-rows of 60 and 0.
     */
    private static final String DATA = """
        "data": {"bos_org": [{"id": 100}], "mpdm_workcentre": [{"id": 1}, {"id": 2}],
          "mps_capacitydef": [{"id": 51, "workcenter": 1, "capacitytype": "A"}, {"id": 52, "workcenter": 1, "capacitytype": "B"},
           {"id": 53, "workcenter": 2, "capacitytype": "A"}, {"id": 54, "workcenter": 1, "capacitytype": "A"}],
          "mps_intensivegroup": [{"id": 11}, {"id": 12}, {"id": 13, "parent": 11}, {"id": 14, "parent": 11}, {"id": 15, "parent": 12}],
          "mps_productionrules": [{"id": 900, "createorg": 100, "productiontype": "A", "workcenter": 1, "capacitydefinition": 51,
           "r_entryentity": [{"r_priority": 1}, {"r_priority": 3}, {"r_priority": 2}],
           "e_entryentity": [{"e_group": 11, "e_ratio": 80, "subentryentity": [{"s_group": 13, "s_ratio": 30, "s_constrainttype": "A"}, {"s_group": 14, "s_ratio": 40, "s_constrainttype": "A"}]},
            {"e_group": 12, "e_ratio": 50, "subentryentity": [{"s_group": 15, "s_ratio": 60, "s_constrainttype": "B"}, {"s_ratio": 0, "s_constrainttype": "B"}]}]}]},
         "form": {"id": "mps_productionrules", "kind": "bill", "pk": 900},""";

    private static JSONObject run(String steps) {
        return Scenarios.run("{" + DATA + "\"steps\": " + steps + ", \"print\": [\"mps_productionrules\"]}");
    }

    /**
     * Reads a sub-entry row of a group row from the form data after the last step.
     */
    private static JSONObject sub(JSONObject r, int row, int subRow) {
        return r.getJSONObject("data").getJSONArray("e_entryentity").getJSONObject(row).getJSONArray("subentryentity").getJSONObject(subRow);
    }

    @Test
    void saveSortsPrioritiesDescendingAndPassesTheCreateOrg() {
        // Priorities stored in the order 1, 3, 2 come back as 3, 2, 1.
        JSONObject r = run("[{\"do\": \"operate\", \"key\": \"save\"}]");
        JSONArray rows = Scenarios.store(r, "mps_productionrules").getJSONObject(0).getJSONArray("r_entryentity");
        assertEquals(3, rows.getJSONObject(0).getIntValue("r_priority"));
        assertEquals(2, rows.getJSONObject(1).getIntValue("r_priority"));
        assertEquals(1, rows.getJSONObject(2).getIntValue("r_priority"));
        // The option passes the create org as the string "100".
        assertEquals("100", Scenarios.all(r, "operation").get(0).getJSONObject("option").getString("createOrg"));
    }

    @Test
    void ratioSumsOverTheirLimitsAreRefusedAndRestored() {
        // The trace runs as follows. On group 11 (global, limit 80), 30+60=90 is refused and
        // restored to 40. Lowering the group ratio to 60 while its sub-rows still sum to 70 is
        // refused with the same tip, and the ratio goes back to 80. On group 12 (group set, limit
        // 100), 60+50=110 is refused, while 60+40=100 is accepted without a tip, which makes three
        // tips.
        JSONObject r = run("""
            [{"do": "selectEntry", "entry": "e_entryentity", "rows": [0]}, {"do": "set", "field": "s_ratio", "value": 60, "row": 1},
             {"do": "set", "field": "e_ratio", "value": 60, "row": 0},
             {"do": "selectEntry", "entry": "e_entryentity", "rows": [1]}, {"do": "set", "field": "s_ratio", "value": 50, "row": 1},
             {"do": "set", "field": "s_ratio", "value": 40, "row": 1}]""");
        List<String> tips = Scenarios.texts(r, "tip");
        assertEquals(3, tips.size());
        assertEquals("同一集约分组的特殊分组下，约束类型 = 全局时，所有特殊分组的分配比例之和范围为[0,80]", tips.get(0));
        assertEquals(tips.get(0), tips.get(1));
        assertEquals("同一集约分组的特殊分组下，约束类型 = 分组集时，所有特殊分组的分配比例之和范围为[0,100]", tips.get(2));
        // 40 is the restored value in row 0 and the accepted value in row 1.
        assertEquals(40, sub(r, 0, 1).getIntValue("s_ratio"));
        assertEquals(80, r.getJSONObject("data").getJSONArray("e_entryentity").getJSONObject(0).getIntValue("e_ratio"));
        assertEquals(40, sub(r, 1, 1).getIntValue("s_ratio"));
    }

    @Test
    void constraintTypeMustMatchTheOtherRows() {
        // Setting sub-row 1 of group 11 to B while sub-row 0 is A is refused, and the value stays
        // A.
        JSONObject r = run("""
            [{"do": "selectEntry", "entry": "e_entryentity", "rows": [0]}, {"do": "set", "field": "s_constrainttype", "value": "B", "row": 1}]""");
        assertEquals("同一个分组下的特殊分组，所有行的约束类型必须一致。", Scenarios.texts(r, "tip").get(0));
        assertEquals("A", sub(r, 0, 1).getString("s_constrainttype"));
    }

    @Test
    void headerAndGroupChangesClearTheirDependants() {
        // The steps are, in order: type B, save, capacity definition 52, centre cleared, centre 2,
        // and group row 0 changed to 12.
        JSONObject r = run("""
            [{"do": "set", "field": "productiontype", "value": "B"}, {"do": "operate", "key": "save"}, {"do": "set", "field": "capacitydefinition", "value": 52},
             {"do": "set", "field": "workcenter", "value": null}, {"do": "set", "field": "workcenter", "value": 2},
             {"do": "set", "field": "e_group", "value": 12, "row": 0}]""");
        // Switching the production type to B makes the group entry and its group and ratio fields
        // optional.
        assertEquals("[{\"mustInput\":false,\"keys\":[\"e_entryentity\"]},{\"mustInput\":false,\"keys\":[\"e_group\"]},{\"mustInput\":false,\"keys\":[\"e_ratio\"]}]",
            Scenarios.events(r, 1).toString());
        // The store holds the save at step 2, and it has no capacity definition even though the
        // bill started with 51.
        assertNull(Scenarios.store(r, "mps_productionrules").getJSONObject(0).get("capacitydefinition"));
        // Clearing the work centre disables the capacity definition, and choosing centre 2 enables
        // it again.
        assertEquals("[{\"enable\":false,\"keys\":[\"capacitydefinition\"]}]", Scenarios.events(r, 4).toString());
        assertEquals("[{\"enable\":true,\"keys\":[\"capacitydefinition\"]}]", Scenarios.events(r, 5).toString());
        assertNull(r.getJSONObject("data").get("capacitydefinition"));
        // Changing row 0's group to 12 empties its sub-entry, while row 1's two sub-rows stay.
        assertEquals(0, r.getJSONObject("data").getJSONArray("e_entryentity").getJSONObject(0).getJSONArray("subentryentity").size());
        assertEquals(2, r.getJSONObject("data").getJSONArray("e_entryentity").getJSONObject(1).getJSONArray("subentryentity").size());
    }

    @Test
    void pickersListTheCentresDefinitionsOfTheTypeAndTheGroupsChildren() {
        // With type A and centre 1, the definition picker gives 51 and 54. After type B on centre
        // 1 it gives only 52. With group row 1 (group 12) selected, the sub-group picker gives 15,
        // 12's only child.
        JSONObject r = run("""
            [{"do": "f7", "field": "capacitydefinition"}, {"do": "set", "field": "productiontype", "value": "B"},
             {"do": "set", "field": "workcenter", "value": 1}, {"do": "f7", "field": "capacitydefinition"},
             {"do": "selectEntry", "entry": "e_entryentity", "rows": [1]}, {"do": "f7", "field": "s_group", "row": 0}]""");
        List<JSONObject> f7 = Scenarios.all(r, "f7");
        assertEquals("[51,54]", f7.get(0).getString("ids"));
        assertEquals("[52]", f7.get(1).getString("ids"));
        assertEquals("[15]", f7.get(2).getString("ids"));
    }

    @Test
    void addingAndDeletingGroupRowsSwitchTheSubEntryButtons() {
        // Deleting the first of two group rows emits nothing. Deleting the last one disables the
        // four sub-entry buttons, and adding a row enables them again.
        JSONObject r = run("""
            [{"do": "deleteRow", "entry": "e_entryentity", "row": 0}, {"do": "deleteRow", "entry": "e_entryentity", "row": 0},
             {"do": "addRow", "entry": "e_entryentity"}]""");
        assertEquals("[]", Scenarios.events(r, 1).toString());
        assertEquals("[{\"enable\":false,\"keys\":[\"s_deleteentry\",\"s_newentry\",\"s_moveentryup\",\"s_moveentrydown\"]}]", Scenarios.events(r, 2).toString());
        assertEquals("[{\"enable\":true,\"keys\":[\"s_deleteentry\",\"s_newentry\",\"s_moveentryup\",\"s_moveentrydown\"]}]", Scenarios.events(r, 3).toString());
    }
}
