package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class SchedulePlanPluginTest {

    @Test
    void schedulePlanFormOpensWithIt() {
        JSONObject r = Scenarios.run("""
            {"data": {"mps_scheduleplan": [{"id": 4, "billno": "P4", "cancel": true, "entryentity": [{"sequence": 2}, {"sequence": 1}]}]},
             "form": {"id": "mps_scheduleplan", "kind": "bill", "pk": 4},
             "steps": [{"do": "call", "class": "kd.mmc.mps.formplugin.schedule.SchedulePlanPlugin", "method": "hashCode"},
                       {"do": "call", "class": "kd.mmc.mps.formplugin.schedule.SchedulePlanPlugin", "method": "hashCode"}]}""");
        List<String> results = Scenarios.texts(r, "result");
        assertEquals(2, results.size());
        assertEquals(results.get(0), results.get(1), "the form's own instance answers both calls");
        assertEquals(0, Scenarios.all(r, "exception").size());
        assertEquals("P4", r.getJSONObject("data").getString("billno"));
    }
}
