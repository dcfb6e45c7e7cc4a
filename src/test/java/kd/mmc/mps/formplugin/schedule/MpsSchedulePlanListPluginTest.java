/*
 * Runs the schedule plan list through the Scenarios harness over seven plans chosen to reach each
 * refusal. P1 is locked, P2 cancelled and P3 in status B. P5 sits on another centre, P6 points at
 * order entry 72 that does not exist, and P4 and P7 both draw on schedule data 51. Tests select
 * keys, invoke list operations, answer confirms or close child forms with callback data. They then
 * read the shown forms, messages and printed stores.
 */
package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.mmc.mps.formplugin.Scenarios;

class MpsSchedulePlanListPluginTest {

    private static final String DATA = """
        "data": {
          "bos_org": [{"id": 100, "number": "O1"}], "bos_user": [{"id": 1, "number": "U1"}],
          "mpdm_workcentre": [{"id": 21, "number": "W1"}, {"id": 22, "number": "W2"}],
          "pom_mftorder": [{"id": 70, "billno": "MO1", "treeentryentity": [{"id": 71, "bizstatus": "A"}]}],
          "mps_orderpool": [{"id": 41, "qty": 10, "scheduledqty": 8}, {"id": 42, "qty": 10, "scheduledqty": 4}],
          "mps_scheduledata": [{"id": 51, "schedustatus": "D", "orderpoolid": 41}, {"id": 52, "schedustatus": "D", "orderpoolid": 42}],
          "mps_scheduleplan": [
            {"id": 1, "billno": "P1", "billstatus": "C", "org": 100, "workcentre": 21, "sheduledate": "2024-05-02", "lock": true, "cancel": false},
            {"id": 2, "billno": "P2", "billstatus": "C", "org": 100, "workcentre": 21, "sheduledate": "2024-05-02", "cancel": true},
            {"id": 3, "billno": "P3", "billstatus": "B", "org": 100, "workcentre": 21, "sheduledate": "2024-05-03", "cancel": false},
            {"id": 4, "billno": "P4", "billstatus": "C", "org": 100, "workcentre": 21, "sheduledate": "2024-05-03", "scheduleqty": 4, "productionid": 51, "cancel": false, "downbilltype": "pom_mftorder_BT_S", "downstreamentryid": 71},
            {"id": 5, "billno": "P5", "billstatus": "C", "org": 100, "workcentre": 22, "sheduledate": "2024-05-03", "cancel": false},
            {"id": 6, "billno": "P6", "billstatus": "C", "org": 100, "workcentre": 21, "sheduledate": "2024-05-04", "scheduleqty": 4, "productionid": 52, "cancel": false, "downbilltype": "pom_mftorder_BT_S", "downstreamentryid": 72},
            {"id": 7, "billno": "P7", "billstatus": "C", "org": 100, "workcentre": 21, "sheduledate": "2024-05-04", "scheduleqty": 4, "productionid": 51, "cancel": false}]
        },
        "print": ["mps_scheduleplan", "mps_scheduledata", "mps_orderpool", "pom_mftorder", "mps_schedpla_change_log"],
        """;

    /**
     * Steps are serialized as one JSON array, so each may be a parsed step or a hand-built
     * JSONObject such as a closeForm carrying callback data.
     */
    private static JSONObject run(String selected, Object... steps) {
        return Scenarios.run("{" + DATA + "\"form\": {\"id\": \"mps_scheduleplan\", \"kind\": \"list\", \"selectedKeys\": " + selected
                + "}, \"steps\": " + JSON.toJSONString(steps) + "}");
    }

    private static JSONObject step(String json) {
        return JSON.parseObject(json);
    }

    /**
     * Serializes the ids as a list of Long in the given order, the shape the callbacks read from
     * idList.
     */
    private static String b64(long... ids) {
        List<Object> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return SerializationUtils.serializeToBase64(list);
    }

    /**
     * Deserializes the idList parameter of a shown form, so it prints like [4, 1].
     */
    private static Object shownIds(JSONObject show) {
        return SerializationUtils.deSerializeFromBase64(show.getJSONObject("params").getString("idList"));
    }

    @Test
    void cancelReasonCallbackCancelsClosesOrdersWritesBackAndLogs() {
        JSONObject close = new JSONObject();
        close.put("do", "closeForm");
        // The cancel-reason form's return data: the plans to cancel and the reason text.
        close.put("data", JSON.parseObject("{\"idList\": \"" + b64(4, 6, 7) + "\", \"text\": \"no need\"}"));
        JSONObject r = run("[4, 6, 7]", step("{\"do\": \"operate\", \"key\": \"cancel\"}"), close);
        // Cancel first opens the reason form; the cancelling happens in the closeForm callback.
        assertEquals("mps_cancelreason", Scenarios.all(r, "show").get(0).getJSONObject("show").getString("formId"));
        JSONArray plans = Scenarios.store(r, "mps_scheduleplan");
        // Index 3 is P4: it is cancelled with the reason text and user 1 as cancel person.
        assertTrue(plans.getJSONObject(3).getBooleanValue("cancel"));
        assertEquals("no need", plans.getJSONObject(3).getString("cancelreason"));
        assertEquals(1, plans.getJSONObject(3).getIntValue("cancelperson"));
        assertFalse(plans.getJSONObject(5).getBooleanValue("cancel"));
        assertTrue(plans.getJSONObject(6).getBooleanValue("cancel"));
        // P4's order entry 71 moves to bizstatus C.
        assertEquals("C", Scenarios.store(r, "pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity").getJSONObject(0).getString("bizstatus"));
        assertEquals("A", Scenarios.store(r, "mps_scheduledata").getJSONObject(0).getString("schedustatus"));
        // Pool 41 loses P4's 4 and P7's 4: 8 - 8 = 0.
        assertEquals(0, Scenarios.store(r, "mps_orderpool").getJSONObject(0).getIntValue("scheduledqty"));
        // P6's order could not be closed: it stays, and so do its pending row and pool quantity
        assertEquals("D", Scenarios.store(r, "mps_scheduledata").getJSONObject(1).getString("schedustatus"));
        assertEquals(4, Scenarios.store(r, "mps_orderpool").getJSONObject(1).getIntValue("scheduledqty"));
        JSONArray logs = Scenarios.store(r, "mps_schedpla_change_log");
        // Only P4 and P7 are logged, in that order.
        assertEquals(2, logs.size());
        assertEquals(4, logs.getJSONObject(0).getIntValue("opentityid"));
        assertEquals(7, logs.getJSONObject(1).getIntValue("opentityid"));
        // The refusal confirm lists P6, each line starting with the bill number.
        assertTrue(Scenarios.texts(r, "confirm").get(0).startsWith("P6:"));
    }

    @Test
    void splitChangeAndSortCalcRefuseLockedCancelledUnaudited() {
        // Split and change each run on P1, P2 and P3, then sort calculation runs on P3 alone.
        JSONObject r = run("[1, 2, 3]", step("{\"do\": \"operate\", \"key\": \"split\"}"), step("{\"do\": \"operate\", \"key\": \"change\"}"),
                step("{\"do\": \"selectList\", \"keys\": [3]}"), step("{\"do\": \"operate\", \"key\": \"startsortcalc\"}"));
        List<String> confirms = Scenarios.texts(r, "confirm");
        for (int i = 0; i < 2; i++) {
            // Each refused bill gets its own CRLF-separated line in one confirm.
            String[] lines = confirms.get(i).split("\r\n");
            assertEquals(3, lines.length);
            assertTrue(lines[0].startsWith("P1:") && lines[1].startsWith("P2:") && lines[2].startsWith("P3:"));
        }
        assertTrue(confirms.get(2).startsWith("P3:"));
        // Each of the three operations is cancelled and no form is opened.
        assertEquals(3, Scenarios.all(r, "cancel").size());
        assertEquals(0, Scenarios.all(r, "show").size());
    }

    @Test
    void changeAndSplitOpenTheirDialogsForOneWorkCentre() {
        // In order: change and split on [4, 6], both on centre 21. Then change and split on [4,
        // 5], which span two centres, and querysort on [4, 5]. Last, querylog on two plans and
        // then on P4 alone.
        JSONObject r = run("[4, 6]", step("{\"do\": \"operate\", \"key\": \"change\"}"), step("{\"do\": \"operate\", \"key\": \"split\"}"),
                step("{\"do\": \"selectList\", \"keys\": [4, 5]}"), step("{\"do\": \"operate\", \"key\": \"change\"}"),
                step("{\"do\": \"operate\", \"key\": \"split\"}"), step("{\"do\": \"operate\", \"key\": \"querysort\"}"),
                step("{\"do\": \"operate\", \"key\": \"querylog\"}"), step("{\"do\": \"selectList\", \"keys\": [4]}"),
                step("{\"do\": \"operate\", \"key\": \"querylog\"}"));
        List<JSONObject> shows = Scenarios.all(r, "show");
        JSONObject change = shows.get(0).getJSONObject("show");
        assertEquals("mps_sheduleplan_change", change.getString("formId"));
        // The change dialog gets the ids as JSON text, the shared centre, and the set of
        // downstream entry ids 71 and 72.
        assertEquals("[4,6]", change.getJSONObject("params").getString("data"));
        assertEquals("21", change.getJSONObject("params").getString("workcentre"));
        assertEquals(new java.util.HashSet<>(List.of(71L, 72L)), SerializationUtils.deSerializeFromBase64(change.getJSONObject("params").getString("manuentryid")));
        assertEquals("mps_scheduleplansplit", shows.get(1).getJSONObject("show").getString("formId"));
        // The mixed-centre change and split each give a tip holding the escaped phrase and open
        // nothing.
        assertEquals(2, Scenarios.texts(r, "tip").stream().filter(t -> t.contains("\u5de5\u4f5c\u4e2d\u5fc3")).count());
        // querysort opens with a filter on the selected ids.
        assertEquals("id in [4, 5]", shows.get(2).getJSONObject("show").getJSONArray("filters").getString(0));
        // querylog with two plans selected only tips; with P4 alone it opens filtered on
        // opentityid.
        assertEquals(1, Scenarios.texts(r, "tip").stream().filter(t -> t.contains("\u67e5\u8be2\u65e5\u5fd7")).count());
        assertEquals("opentityid = 4", shows.get(3).getJSONObject("show").getJSONArray("filters").getString(0));
    }

    @Test
    void sortCalcAsksAboutLockedBillsAndItsCallbackWritesThePool() {
        JSONObject close = new JSONObject();
        close.put("do", "closeForm");
        close.put("data", b64(4));
        // The first run answers Yes to the locked-bill question, the second answers No, then the
        // closeForm returns b64(4).
        JSONObject r = run("[1, 4]", step("{\"do\": \"operate\", \"key\": \"startsortcalc\"}"), step("{\"do\": \"confirm\", \"result\": \"Yes\"}"),
                step("{\"do\": \"operate\", \"key\": \"startsortcalc\"}"), step("{\"do\": \"confirm\", \"result\": \"No\"}"), close);
        // P1 is locked, so a question with callback "sort" is asked.
        assertEquals("sort", Scenarios.all(r, "confirm").get(0).getString("callback"));
        assertEquals(2, Scenarios.all(r, "confirm").size(), "one question a run");
        List<JSONObject> shows = Scenarios.all(r, "show");
        // Yes keeps the locked P1, listed after P4, and passes isCalcLock true.
        assertEquals("[4, 1]", shownIds(shows.get(0).getJSONObject("show")).toString());
        assertEquals(true, shows.get(0).getJSONObject("show").getJSONObject("params").getBoolean("isCalcLock"));
        // No drops P1 from the ids.
        assertEquals("[4]", shownIds(shows.get(1).getJSONObject("show")).toString());
        // The closeForm callback opens mps_schedulequery.
        assertEquals("mps_schedulequery", shows.get(2).getJSONObject("show").getString("formId"));
        assertEquals(8, Scenarios.store(r, "mps_orderpool").getJSONObject(0).getIntValue("scheduledqty"));
    }

    @Test
    void batchPushResultIsShown() {
        // The push result is nested three deep: a JSON string under data, inside a JSON string
        // under data, inside taskinfo.
        String result = JSON.toJSONString(JSON.parseObject("{\"success\": false, \"successPkIds\": [4], \"message\": \"1 of 2\"}"));
        JSONObject data = new JSONObject();
        data.put("taskinfo", JSON.toJSONString(java.util.Map.of("data", JSON.toJSONString(java.util.Map.of("data", result)))));
        JSONObject close = new JSONObject();
        close.put("do", "closeForm");
        // The actionId routes the closeForm to the batch-push handling.
        close.put("actionId", "batchpushworkorder");
        close.put("data", data);
        JSONObject r = run("[4]", step("{\"do\": \"operate\", \"key\": \"cancel\"}"), close);
        JSONObject shown = Scenarios.all(r, "operationResult").get(0).getJSONObject("operationResult");
        // The message and success flag are shown as given.
        assertEquals("1 of 2", shown.getString("message"));
        assertFalse(shown.getBooleanValue("success"));
    }

    @Test
    void submitAndUnauditFromTheListWriteBack() {
        JSONObject r = run("[7]", step("{\"do\": \"operate\", \"key\": \"submit\"}"));
        // With no mps_totalworkcenter rows in this data, P7's total centre comes out as its own
        // centre 21.
        assertEquals(21, Scenarios.store(r, "mps_scheduleplan").getJSONObject(6).getIntValue("totalworkcenter"));
        r = run("[4, 7]", step("{\"do\": \"operate\", \"key\": \"unaudit\"}"));
        // Unauditing P4 and P7 returns schedule data 51 to A.
        assertEquals("A", Scenarios.store(r, "mps_scheduledata").getJSONObject(0).getString("schedustatus"));
    }
}
