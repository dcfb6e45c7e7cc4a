package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class SchsortViewConfigPluginTest {

    private static final String DATA = """
        "data": {
          "pdm_featuredefinition": [{"id": 301, "number": "COLOR"}, {"id": 302, "number": "SIZE"}, {"id": 303, "number": "VOLT"}],
          "pdm_configuredcode": [
            {"id": 401, "number": "C1", "entryentity": [{"feature": 301, "featurevalue": "R", "featurevaluename": "Red"}, {"feature": 301, "featurevalue": "B", "featurevaluename": "Blue"}, {"feature": 302, "featurevalue": "L", "featurevaluename": "Large"}]},
            {"id": 402, "number": "C2", "entryentity": [{"feature": 303, "featurevalue": "220", "featurevaluename": "220V"}]}]
        },
        """;

    private static String rows(JSONObject r) {
        StringBuilder s = new StringBuilder();
        for (Object o : r.getJSONObject("data").getJSONArray("entryentity")) {
            JSONObject row = (JSONObject) o;
            s.append(row.getString("featureid")).append('=').append(row.getString("featurevalue")).append('/')
                    .append(row.getString("featurevaluename")).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void listsEachConfiguredCodesFeaturesAndValues() {
        JSONObject r = Scenarios.run("{" + DATA + "\"form\": {\"id\": \"mps_schsortviewconfig\", \"customParams\": {\"configurecodeIDSet\": [401, 402]}}}");
        assertEquals("301=R,B/Red,Blue 302=L/Large 303=220/220V", rows(r));
    }
}
