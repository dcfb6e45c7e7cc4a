/*
 * These tests cover the changeover-rule bill. Saving sorts its entry rows by quantity ascending,
 * and the before-group and after-group pickers each leave out the groups chosen in the other.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class ProChangeRulesEditPluginTest {

    /**
     * Groups 11 to 14 exist. Bill 700 has after-group 13, before-groups 11 and 12, and rows with
     * quantities 30, 10 and 20.
     */
    private static final String DATA = """
        "data": {"mps_intensivegroup": [{"id": 11}, {"id": 12}, {"id": 13}, {"id": 14}],
          "mps_prochangerules": [{"id": 700, "aftergroup": 13, "beforegroup": [11, 12], "entryentity": [{"qty": 30}, {"qty": 10}, {"qty": 20}]}]},
         "form": {"id": "mps_prochangerules", "kind": "bill", "pk": 700},""";

    @Test
    void saveSortsRowsByQuantityAscending() {
        // The added row 3 gets quantity 5, so the saved order is 5 10 20 30 whatever order the
        // rows were entered in.
        JSONObject r = Scenarios.run("{" + DATA + """
             "steps": [{"do": "addRow", "entry": "entryentity"}, {"do": "set", "field": "qty", "value": 5, "row": 3},
              {"do": "operate", "key": "save"}], "print": ["mps_prochangerules"]}
            """);
        JSONArray rows = Scenarios.store(r, "mps_prochangerules").getJSONObject(0).getJSONArray("entryentity");
        StringBuilder qty = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            qty.append(rows.getJSONObject(i).getIntValue("qty")).append(' ');
        }
        assertEquals("5 10 20 30 ", qty.toString());
    }

    @Test
    void groupPickersExcludeEachOther() {
        JSONObject r = Scenarios.run("{" + DATA + """
             "steps": [{"do": "f7", "field": "aftergroup"}, {"do": "f7", "field": "beforegroup"},
              {"do": "set", "field": "aftergroup", "value": null}, {"do": "f7", "field": "beforegroup"}]}
            """);
        List<JSONObject> f7 = Scenarios.all(r, "f7");
        // The after picker drops 11 and 12, the before groups, but keeps 13, its own value. The
        // before picker drops 13, and once the after group is cleared it lists all four.
        assertEquals("[13,14]", f7.get(0).getString("ids"));
        assertEquals("[11,12,14]", f7.get(1).getString("ids"));
        assertEquals("[11,12,13,14]", f7.get(2).getString("ids"));
    }
}
