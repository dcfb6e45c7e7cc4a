/*
 * Tests which production scheduling scheme a new mps_setplangram bill preselects and offers for an
 * org. Schemes 1 and 2 of org 100 are audited, enabled and use way A, with 1 as the default.
 * Scheme 3 uses way B and 4 is not audited. Group schemes 5 and 6 sit under org 1 with control
 * strategy 5. Each test opens a new bill for one org, optionally with saved settings, and reads
 * the chosen scheme, the stored settings or the picker ids.
 */
package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;


import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenarios;

class MpsSetPlanGramPluginTest {

    /**
     * Group scheme 5, marked default.
     */
    private static final String G5 = ", {\"id\": 5, \"createorg\": 1, \"ctrlstrategy\": \"5\", \"status\": \"C\", \"enable\": \"1\", \"capacalcway\": \"A\", \"isdefaultsche\": true}";
    /**
     * Group scheme 6; the placeholder sets whether it is also a default.
     */
    private static final String G6 = ", {\"id\": 6, \"createorg\": 1, \"ctrlstrategy\": \"5\", \"status\": \"C\", \"enable\": \"1\", \"capacalcway\": \"A\", \"isdefaultsche\": %s}";

    /**
     * group is appended after scheme 4, so it must start with a comma; settings are the saved
     * mps_setplangram rows.
     */
    private static JSONObject run(int org, String group, String settings, String steps) {
        return Scenarios.run("""
            {"data": {"bos_org": [{"id": 1}, {"id": 100}, {"id": 101}, {"id": 102}],
              "mps_proplanschdef": [
                {"id": 1, "createorg": 100, "status": "C", "enable": "1", "capacalcway": "A", "isdefaultsche": true},
                {"id": 2, "createorg": 100, "status": "C", "enable": "1", "capacalcway": "A", "isdefaultsche": false},
                {"id": 3, "createorg": 100, "status": "C", "enable": "1", "capacalcway": "B", "isdefaultsche": false},
                {"id": 4, "createorg": 100, "status": "A", "enable": "1", "capacalcway": "A", "isdefaultsche": false}%s],
              "mps_setplangram": [%s]},
             "form": {"id": "mps_setplangram", "kind": "bill", "status": "ADDNEW", "customParams": {"org": "%d"}},
             "steps": [%s], "print": ["mps_setplangram"]}
            """.formatted(group, settings, org, steps));
    }

    @Test
    void newSettingTakesTheOrgsSavedSchemeAndSaveReplacesIt() {
        // the saved setting (900) gives scheme 2; saving deletes it and stores the new one; org 101's stays
        JSONObject r = run(100, G5, "{\"id\": 900, \"org\": 100, \"plangram\": 2}, {\"id\": 901, \"org\": 101, \"plangram\": 1}",
                "{\"do\": \"operate\", \"key\": \"save\"}");
        // Only org 101's setting and the new one remain, the new one stored with id 900000001.
        assertEquals("[901 101 1, 900000001 100 2]", Scenarios.store(r, "mps_setplangram").stream().map(o -> (JSONObject) o)
                .map(o -> o.get("id") + " " + o.get("org") + " " + o.get("plangram")).toList().toString());
        // a saved scheme that is no longer audited (4) is not taken
        assertNull(run(100, G5, "{\"id\": 900, \"org\": 100, \"plangram\": 4}", "").getJSONObject("data").get("plangram"));
    }

    @Test
    void withoutASettingTheOrgsDefaultElseTheSingleGroupDefaultIsTaken() {
        // Org 100's own audited default, scheme 1, wins over the group default 5.
        assertEquals("1", run(100, G5 + G6.formatted(false), "", "").getJSONObject("data").getString("plangram"));
        // Org 102 has no schemes of its own, so the single group default 5 is taken.
        assertEquals("5", run(102, G5 + G6.formatted(false), "", "").getJSONObject("data").getString("plangram"));
        // With both 5 and 6 marked default, nothing is chosen.
        assertNull(run(102, G5 + G6.formatted(true), "", "").getJSONObject("data").get("plangram"));
        // org 101's own default is not audited, so the group default is taken
        String draft = ", {\"id\": 8, \"createorg\": 101, \"status\": \"A\", \"enable\": \"1\", \"capacalcway\": \"A\", \"isdefaultsche\": true}";
        assertEquals("5", run(101, G5 + draft, "", "").getJSONObject("data").getString("plangram"));
    }

    @Test
    void pickerListsTheOrgsAuditedEnabledWayASchemesElseTheGroupDefaults() {
        String f7 = "{\"do\": \"f7\", \"field\": \"plangram\"}";
        // Scheme 3 (way B), scheme 4 (not audited) and group scheme 5 are left out.
        assertEquals("[1,2]", Scenarios.all(run(100, G5, "", f7), "f7").get(0).getString("ids"));
        // Org 102 has no schemes, so both group defaults are offered.
        assertEquals("[5,6]", Scenarios.all(run(102, G5 + G6.formatted(true), "", f7), "f7").get(0).getString("ids"));
        // With no schemes for the org and no group schemes, the list is empty.
        assertEquals("[]", Scenarios.all(run(102, "", "", f7), "f7").get(0).getString("ids"));
    }
}
