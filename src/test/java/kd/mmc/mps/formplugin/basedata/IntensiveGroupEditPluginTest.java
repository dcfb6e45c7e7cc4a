/*
 * These tests cover how the intensive-group bill fills feature values into its rows. Clicking a
 * row's value opens a selector listing that row's feature values, and closing it writes the value,
 * its name and its entry id back. A click on a row with no feature, or a pick that repeats another
 * row's feature and value, is refused with a tip. Changing a feature blanks the value fields, the
 * group type switches the material or series columns, and the feature picker leaves out features
 * already used. Every test wraps the shared DATA fragment and appends its own steps.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class IntensiveGroupEditPluginTest {

    /**
     * Feature 201 has values V1 (Red) and V2 (Blue), 202 has only V3, and 203 has none. Group 800,
     * of type "0", has row 0 on 201/V1, row 1 on 201 with no value, and row 2 empty. The fragment
     * has no outer braces and ends with a comma, so callers prepend "{" and append "steps".
     */
    private static final String DATA = """
        "data": {"pdm_featuredefinition": [{"id": 201, "treeentryentity": [{"id": 301, "entryvalue": "V1", "entryvaluename": "Red"},
           {"id": 302, "entryvalue": "V2", "entryvaluename": "Blue"}]}, {"id": 202, "treeentryentity": [{"id": 303, "entryvalue": "V3"}]}, {"id": 203}],
          "mps_intensivegroup": [{"id": 800, "type": "0", "entryentity": [{"featureid": 201, "entryvalue": "V1", "entryvaluename": "Red", "entryvalueid": "301"},
           {"featureid": 201}, {}]}]},
         "form": {"id": "mps_intensivegroup", "kind": "bill", "pk": 800},""";

    /**
     * Reads a row from the form data as it stands after the last step, not from the store.
     */
    private static JSONObject row(JSONObject r, int row) {
        return r.getJSONObject("data").getJSONArray("entryentity").getJSONObject(row);
    }

    @Test
    void valueSelectorListsTheRowsFeatureValuesAndWritesThePickedOne() {
        JSONObject r = Scenarios.run("{" + DATA + """
             "steps": [{"do": "click", "key": "entryvalue", "row": 1},
              {"do": "closeForm", "data": {"datas": [{"entryvalue": "V2", "entryvaluename": "Blue", "entryid": 302}]}}]}
            """);
        // The first show event comes from clicking row 1, whose feature is 201, so its list is
        // exactly 201's two tree rows in order, each with its entry id.
        JSONObject show = Scenarios.all(r, "show").get(0).getJSONObject("show");
        assertEquals("mpdm_featurevalselector", show.getString("formId"));
        JSONArray list = show.getJSONObject("params").getJSONArray("list");
        assertEquals(2, list.size());
        assertEquals("V1", list.getJSONObject(0).getString("entryvalue"));
        assertEquals(302L, list.getJSONObject(1).getLongValue("entryid"));
        // The returned entryid 302 lands in entryvalueid as the string "302", next to the value
        // and its name.
        assertEquals("V2", row(r, 1).getString("entryvalue"));
        assertEquals("Blue", row(r, 1).getString("entryvaluename"));
        assertEquals("302", row(r, 1).getString("entryvalueid"));
    }

    @Test
    void rowWithoutFeatureOrDuplicateValueIsRefused() {
        JSONObject r = Scenarios.run("{" + DATA + """
             "steps": [{"do": "click", "key": "entryvalue", "row": 2}, {"do": "click", "key": "entryvalue", "row": 1},
              {"do": "closeForm", "data": {"datas": [{"entryvalue": "V1", "entryvaluename": "Red", "entryid": 301}]}}]}
            """);
        assertEquals("请先录入特征值定义。", Scenarios.texts(r, "tip").get(0));
        // Step 1 is the click on row 2, which has no feature; it yields just the tip and opens no
        // selector.
        assertEquals(1, Scenarios.events(r, 1).size());
        // Picking V1 on row 1 repeats row 0's 201+V1; the tip counts rows from 1, so "第1行" is row
        // 0, and row 1 keeps no value.
        assertEquals("当前行与第1行特征定义编码+特征值编码相同，请重新选择。", Scenarios.texts(r, "tip").get(1));
        assertEquals(null, row(r, 1).get("entryvalue"));
    }

    @Test
    void featureChangeClearsValueAndTypeSwitchesMaterialOrSeries() {
        // Changing row 0's feature from 201 to 202 blanks its value, name and id to empty strings
        // rather than null.
        JSONObject r = Scenarios.run("{" + DATA + """
             "steps": [{"do": "set", "field": "featureid", "value": 202, "row": 0}, {"do": "set", "field": "type", "value": "1"}]}
            """);
        assertEquals("", row(r, 0).getString("entryvalue"));
        assertEquals("", row(r, 0).getString("entryvaluename"));
        assertEquals("", row(r, 0).getString("entryvalueid"));
        // Step 0 is the opening with type "0", where event 0 shows material and materialname and
        // event 2 makes material mandatory. Step 2 sets type "1", where event 1 shows series and
        // event 3 makes series mandatory.
        JSONArray open = Scenarios.events(r, 0);
        JSONArray typed = Scenarios.events(r, 2);
        assertEquals("{\"visible\":true,\"keys\":[\"material\",\"materialname\"]}", open.getString(0));
        assertEquals("{\"mustInput\":true,\"keys\":[\"material\"]}", open.getString(2));
        assertEquals("{\"visible\":true,\"keys\":[\"series\"]}", typed.getString(1));
        assertEquals("{\"mustInput\":true,\"keys\":[\"series\"]}", typed.getString(3));
    }

    @Test
    void featurePickerLeavesOutUsedFeatures() {
        JSONObject r = Scenarios.run("{" + DATA + """
             "steps": [{"do": "f7", "field": "featureid", "row": 2}]}
            """);
        // Feature 201 is used by rows 0 and 1, so the picker on row 2 is limited to 202 and 203.
        assertEquals("[202,203]", Scenarios.all(r, "f7").get(0).getString("ids"));
    }
}
