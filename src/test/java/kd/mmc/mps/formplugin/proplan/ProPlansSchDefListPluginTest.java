/*
 * Drives the schedule-definition list's setdefault operation through scripted scenarios and checks
 * which scheme ends up flagged isdefaultsche. Each test builds a scenario from the shared data
 * plus a preselection and steps, runs it, then reads prompts, tips and the printed
 * mps_proplanschdef rows from the result. Schemes 1 to 4 belong to org 100, where 1 is the enabled
 * default; org 101 holds 5 and a disabled default 6; scheme 7 sits under org 102.
 */
package kd.mmc.mps.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenarios;

class ProPlansSchDefListPluginTest {

    /**
     * Fragment only: it opens with the "data" key and ends with a comma, so run must wrap it in
     * braces and append the form and steps keys after it.
     */
    private static final String DATA = """
        "data": {"bos_org": [{"id": 100, "name": "O1"}, {"id": 101, "name": "O2"}],
          "mps_proplanschdef": [
            {"id": 1, "name": "Old", "createorg": 100, "status": "C", "enable": "1", "isdefaultsche": true},
            {"id": 2, "name": "New", "createorg": 100, "status": "C", "enable": "1", "isdefaultsche": false},
            {"id": 3, "name": "Draft", "createorg": 100, "status": "A", "enable": "1", "isdefaultsche": false},
            {"id": 4, "name": "Off", "createorg": 100, "status": "C", "enable": "0", "isdefaultsche": false},
            {"id": 5, "name": "Alone", "createorg": 101, "status": "C", "enable": "1", "isdefaultsche": false},
            {"id": 6, "name": "OffDef", "createorg": 101, "status": "C", "enable": "0", "isdefaultsche": true},
            {"id": 7, "name": "Third", "createorg": 102, "status": "C", "enable": "1", "isdefaultsche": false}]},
        "print": ["mps_proplanschdef"],
        """;

    /**
     * keys is a JSON array of preselected ids and steps a comma-separated list of step objects;
     * both are spliced in raw, so they must already be valid JSON.
     */
    private static JSONObject run(String keys, String steps) {
        return Scenarios.run("{" + DATA + """
            "form": {"id": "mps_proplanschdef", "kind": "list", "selectedKeys": %s}, "steps": [%s]}
            """.formatted(keys, steps));
    }

    private static final String SET = "{\"do\": \"item\", \"key\": \"setdefault\", \"operation\": \"setdefault\"}";

    /**
     * Scans the printed rows one by one; an id with no row throws rather than reading as false, so
     * a wrong id in a test fails loudly.
     */
    private static boolean isDefault(JSONObject result, long id) {
        JSONArray rows = Scenarios.store(result, "mps_proplanschdef");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.getJSONObject(i).getLongValue("id") == id) {
                return rows.getJSONObject(i).getBooleanValue("isdefaultsche");
            }
        }
        throw new AssertionError("no scheme " + id);
    }

    @Test
    void setDefaultAsksAndSwapsTheOrgsEnabledDefault() {
        JSONObject r = run("[2]", SET + ", {\"do\": \"confirm\", \"result\": \"Yes\"}");
        assertEquals(List.of("当前组织已经设置Old为默认方案，是否需要设置新的默认方案？"), Scenarios.texts(r, "confirm"));
        // Step 1 is the setdefault click; its second event has cancel set, so the operation itself
        // is cancelled while the flags still change after the Yes answer.
        assertTrue(Scenarios.events(r, 1).getJSONObject(1).getBooleanValue("cancel"));
        assertEquals(List.of(false, true), List.of(isDefault(r, 1), isDefault(r, 2)));
        assertEquals(List.of("refresh"), Scenarios.texts(r, "invoke"));
    }

    @Test
    void answeringNoKeepsTheOldDefault() {
        JSONObject r = run("[2]", SET + ", {\"do\": \"confirm\", \"result\": \"No\"}");
        assertEquals(List.of(true, false), List.of(isDefault(r, 1), isDefault(r, 2)));
    }

    @Test
    void withoutAnEnabledDefaultTheSchemeBecomesDefaultAtOnce() {
        // org 101: its only default is disabled, so it is swapped without asking; org 102 has none
        JSONObject r = run("[5]", SET + ", {\"do\": \"selectList\", \"keys\": [7]}, " + SET);
        assertTrue(Scenarios.all(r, "confirm").isEmpty());
        // Scheme 6 loses its flag although it was disabled, and 7 becomes default even though org
        // 102 has no bos_org row.
        assertEquals(List.of(true, false, true), List.of(isDefault(r, 5), isDefault(r, 6), isDefault(r, 7)));
    }

    @Test
    void wrongSelectionsAreRefusedWithATip() {
        // Five setdefault attempts: two rows, then unaudited 3, disabled 4, already-default 1, and
        // an empty selection.
        JSONObject r = run("[2, 5]", SET + ", {\"do\": \"selectList\", \"keys\": [3]}, " + SET
                + ", {\"do\": \"selectList\", \"keys\": [4]}, " + SET + ", {\"do\": \"selectList\", \"keys\": [1]}, " + SET
                + ", {\"do\": \"selectList\", \"keys\": []}, " + SET);
        String wrong = "设置默认方案，必须选择已审核、可用、默认方案=否的数据。";
        // Only the two-row case gets the count tip; the empty selection falls to the general
        // wrong-data tip like the other three.
        assertEquals(List.of("设置默认方案，不允许选择数据大于1条。", wrong, wrong, wrong, wrong), Scenarios.texts(r, "tip"));
        assertTrue(Scenarios.all(r, "exception").isEmpty());
        // Every flag ends as in the data, so none of the refused attempts changed anything.
        assertEquals(List.of(true, false, false, false, false),
                List.of(isDefault(r, 1), isDefault(r, 2), isDefault(r, 3), isDefault(r, 4), isDefault(r, 5)));
    }
}
