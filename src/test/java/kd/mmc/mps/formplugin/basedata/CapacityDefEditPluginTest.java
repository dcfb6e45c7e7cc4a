/*
 * One scenario shows how the capacity-definition bill's type field treats the group column of its
 * rows. Setting type C and then blank, then saving, stores all three rows with groups 11, 12 and
 * 11 unchanged. Setting type A afterwards empties the group of every row on the open bill.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class CapacityDefEditPluginTest {

    @Test
    void quantityTypeClearsEveryRowsGroupOtherOrBlankTypesKeepThem() {
        // other and blank types, then a save that stores the rows as they are; then "A" on the open bill
        JSONObject r = Scenarios.run("""
            {"data": {"mps_intensivegroup": [{"id": 11, "number": "G1"}, {"id": 12, "number": "G2"}],
              "mps_capacitydef": [{"id": 500, "number": "C1", "capacitytype": "B", "entryentity": [{"group": 11}, {"group": 12}, {"group": 11}]}]},
             "form": {"id": "mps_capacitydef", "kind": "bill", "pk": 500},
             "steps": [{"do": "set", "field": "capacitytype", "value": "C"}, {"do": "set", "field": "capacitytype", "value": ""},
              {"do": "operate", "key": "save"}, {"do": "set", "field": "capacitytype", "value": "A"}],
             "print": ["mps_capacitydef"]}
            """);
        // The store holds only what the save at step 3 wrote, so the later switch to type A is not
        // in it, and the repeated group 11 survives in rows 0 and 2.
        JSONArray saved = Scenarios.store(r, "mps_capacitydef").getJSONObject(0).getJSONArray("entryentity");
        assertEquals(3, saved.size());
        assertEquals(11L, saved.getJSONObject(0).getLongValue("group"));
        assertEquals(12L, saved.getJSONObject(1).getLongValue("group"));
        assertEquals(11L, saved.getJSONObject(2).getLongValue("group"));
        // The form data reflects the last step, type A, so here each of the three rows has lost
        // its group.
        JSONArray open = r.getJSONObject("data").getJSONArray("entryentity");
        assertEquals(3, open.size());
        for (int i = 0; i < 3; i++) {
            assertNull(open.getJSONObject(i).get("group"));
        }
    }
}
