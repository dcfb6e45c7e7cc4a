package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class SchedulePlanPluginTest {

    @Test
    void schedulePlanFormOpensWithIt() {
        JSONObject r = Scenarios.run("""
            {"data": {"mps_scheduleplan": [{"id": 4, "billno": "P4", "entryentity": [{"sequence": 1}]}]},
             "form": {"id": "mps_scheduleplan", "kind": "bill", "pk": 4}, "steps": [{"do": "operate", "key": "save"}]}""");
        assertEquals(0, Scenarios.all(r, "exception").size());
        assertEquals(true, Scenarios.all(r, "operation").get(0).getBoolean("success"));
    }
}
