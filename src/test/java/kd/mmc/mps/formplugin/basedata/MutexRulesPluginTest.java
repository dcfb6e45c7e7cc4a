/*
 * On the mutex-rule bill, the group picker opens single-select while the type is B and
 * multi-select after the type changes to A.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class MutexRulesPluginTest {

    @Test
    void groupPickerIsSingleSelectOnlyForTypeB() {
        JSONObject r = Scenarios.run("""
            {"data": {"mps_intensivegroup": [{"id": 11, "number": "G1"}, {"id": 12, "number": "G2"}]},
             "form": {"id": "mps_mutexrules", "kind": "bill"},
             "steps": [
              {"do": "set", "field": "type", "value": "B"}, {"do": "f7", "field": "group"},
              {"do": "set", "field": "type", "value": "A"}, {"do": "f7", "field": "group"}]}
            """);
        // There is one f7 event per picker opening, in step order, so index 0 is the type-B
        // opening.
        List<JSONObject> f7 = Scenarios.all(r, "f7");
        assertEquals(2, f7.size());
        assertEquals(false, f7.get(0).getBoolean("multiSelect"));
        assertEquals(true, f7.get(1).getBoolean("multiSelect"));
    }
}
