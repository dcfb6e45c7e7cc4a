/*
 * On the total-work-centre bill, the pickers offer only centres of the bill's create org that
 * neither this bill nor another bill already uses.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class TotalWorkCenterPluginTest {

    @Test
    void pickersKeepToTheOrgAndLeaveOutCentresUsedHereAndOnOtherBills() {
        // Org 100 owns centres 1 to 5 and 7 to 9, and centre 6 belongs to org 101. Bill 600 uses
        // 1, 2 and 7. The open bill 601 starts as total centre 4 with row 3, and the steps change
        // its total to 8 and add row 5.
        JSONObject r = Scenarios.run("""
            {"data": {"bos_org": [{"id": 100}, {"id": 101}],
              "mpdm_workcentre": [{"id": 1, "createorg": 100}, {"id": 2, "createorg": 100}, {"id": 3, "createorg": 100}, {"id": 4, "createorg": 100},
               {"id": 5, "createorg": 100}, {"id": 6, "createorg": 101}, {"id": 7, "createorg": 100}, {"id": 8, "createorg": 100}, {"id": 9, "createorg": 100}],
              "mps_totalworkcenter": [{"id": 600, "createorg": 100, "totalworkcenter": 1, "entryentity": [{"workcenter": 2}, {"workcenter": 7}]},
               {"id": 601, "createorg": 100, "totalworkcenter": 4, "entryentity": [{"workcenter": 3}]}]},
             "form": {"id": "mps_totalworkcenter", "kind": "bill", "pk": 601},
             "steps": [{"do": "set", "field": "totalworkcenter", "value": 8}, {"do": "addRow", "entry": "entryentity"},
              {"do": "set", "field": "workcenter", "value": 5, "row": 1},
              {"do": "f7", "field": "workcenter", "row": 1}, {"do": "f7", "field": "totalworkcenter"}]}
            """);
        List<JSONObject> f7 = Scenarios.all(r, "f7");
        // The row picker leaves out 6 (other org), 1, 2 and 7 (bill 600), 8, 3 and 5 (this bill),
        // and 4, so only 9 remains. The total picker keeps its own value 8 and adds 9.
        assertEquals("[9]", f7.get(0).getString("ids"));
        assertEquals("[8,9]", f7.get(1).getString("ids"));
    }
}
