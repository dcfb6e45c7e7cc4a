/*
 * Runs the mps_downtest form as DowmTimePlanService, calling getWorkCenterDateTimes with no data
 * loaded, and expects exactly one result, an empty JSON object.
 */
package kd.mmc.mps.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenarios;

class downTestPluginTest {

    @Test
    void servesAsDownTimePlanServiceWithAnEmptyWorkCentreMap() {
        JSONObject r = Scenarios.run("""
            {"form": {"id": "mps_downtest"},
             "steps": [{"do": "call", "method": "getWorkCenterDateTimes", "class": "kd.mmc.mps.mservice.api.DowmTimePlanService"}]}""");
        List<JSONObject> results = Scenarios.all(r, "result");
        assertEquals(1, results.size());
        assertEquals(new JSONObject(), results.get(0).getJSONObject("result"));
    }
}
