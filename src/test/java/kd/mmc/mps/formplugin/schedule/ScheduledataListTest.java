package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.mmc.mps.formplugin.Scenarios;

/** Job 21: the pending production orders list (mps_scheduledata); every try but the first starts behind the licence check. */
class ScheduledataListTest {

    private static final String DATA = """
        "bos_org": [{"id": 100, "name": "Org1", "isproduce": true}, {"id": 101, "isproduce": false}, {"id": 102, "isproduce": true}],
        "mpdm_workcentre": [{"id": 31, "number": "W1"}, {"id": 32}, {"id": 39}], "pdm_configuredcode": [{"id": 4001}],
        "mps_totalworkcenter": [{"id": 91, "createorg": 100, "totalworkcenter": 39, "entryentity": [{"workcenter": 32}]}],
        "mps_orderpool": [{"id": 701, "qty": 10}, {"id": 702, "qty": 10, "scheduledqty": 5}],
        "mps_scheduledata": [
          {"id": 801, "number": "D1", "org": 100, "workcentre": 31, "sourcebillid": 9001, "sourceentryid": 9101, "schedustatus": "A", "access": true, "orderpoolid": 701, "configurecode": 4001, "plsqty": 7},
          {"id": 802, "number": "D2", "org": 100, "workcentre": 31, "sourcebillid": 9002, "sourceentryid": 9102, "schedustatus": "A", "orderpoolid": 701},
          {"id": 803, "number": "D3", "org": 100, "workcentre": 31, "sourcebillid": 9003, "sourceentryid": 9103, "schedustatus": "B", "abnormal": true},
          {"id": 804, "number": "D4", "org": 100, "workcentre": 32, "sourcebillid": 9004, "sourceentryid": 9104, "schedustatus": "A", "orderpoolid": 702}]""";

    private static final String SCHEME = ", \"mps_proplanschdef\": [{\"id\": 61, \"number\": \"S1\", \"name\": \"Scheme1\", \"createorg\": 100, \"status\": \"C\", \"enable\": \"1\", \"isdefaultsche\": true}]";

    /** A run of the list; behind: the opening leaves out preOpenForm, so the run begins behind the licence check. */
    private static JSONObject run(String context, String extra, boolean behind, String steps) {
        String scenario = """
            {"context": %s, "data": {%s %s}, "form": {"id": "mps_scheduledata", "kind": "list", "name": "Pending", "mainOrgs": [100]},
             "steps": [%s], "print": ["mps_scheduledata", "mps_schedpla_change_log", "mps_orderpool", "mrp_caculate_log"]}
            """.formatted(context, DATA, extra, steps);
        return behind ? Scenarios.runBehindTheLicence(scenario) : Scenarios.run(scenario);
    }

    private static JSONObject run(String extra, String steps) {
        return run("{\"org\": 100}", extra, true, steps);
    }

    private static String back(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return "\"" + SerializationUtils.serializeToBase64(map) + "\"";
    }

    private static JSONObject row(JSONObject r, long id) {
        for (Object o : Scenarios.store(r, "mps_scheduledata")) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Success notifications (operation events carry "success": true). */
    private static List<String> successes(JSONObject r) {
        return Scenarios.texts(r, "success").stream().filter(t -> !"true".equals(t)).toList();
    }

    private static List<String> logs(JSONObject r) {
        List<String> texts = new ArrayList<>();
        for (Object o : Scenarios.store(r, "mps_schedpla_change_log")) {
            texts.add(((JSONObject) o).getLong("opentityid") + " " + ((JSONObject) o).getString("operatenum"));
        }
        return texts;
    }

    @Test
    void getDataRunsTheOrgsSchemeAndAppointSetsWorkCentres() {
        JSONObject r = run(SCHEME, """
            {"do": "item", "key": "getdata"}, {"do": "selectList", "keys": [801, 802, 804]}, {"do": "item", "key": "appoint"},
            {"do": "closeForm", "data": %s}""".formatted(back("workcenter", 32L, "date", new Date(0))));
        JSONObject log = Scenarios.store(r, "mrp_caculate_log").getJSONObject(0);
        assertEquals(61L, log.getLongValue("plangram"));
        assertEquals(100L, log.getLongValue("createorg"));
        assertEquals("A", log.getString("calculatestatus"));
        assertEquals(List.of("获取成功。", "指定成功。"), successes(r));
        assertEquals(100L, Scenarios.all(r, "show").get(0).getJSONObject("show").getJSONObject("params").getLongValue("org"));
        assertEquals(32L, row(r, 801).getLongValue("workcentre"));
        assertEquals(39L, row(r, 802).getLongValue("totalworkcentre"));
        assertTrue(row(r, 804).getString("scheduledate").startsWith("1970"));
        assertEquals(List.of("801 appoint", "802 appoint", "804 appoint"), logs(r));
    }

    @Test
    void openingIsRefusedByTheLicenceCheck() {
        JSONObject r = run("{\"org\": 100}", "", false, "{\"do\": \"selectList\", \"keys\": [801]}, {\"do\": \"item\", \"key\": \"unaccess\"}");
        JSONObject open = Scenarios.events(r, 0).getJSONObject(0);
        assertEquals(true, open.getBoolean("cancel"));
        assertTrue(open.getString("message").contains("mps_scheduledata"));
        assertTrue(Scenarios.all(r, "filterColumns").isEmpty());
        assertEquals(2, Scenarios.all(r, "refused").size());
        assertTrue(Scenarios.all(r, "success").isEmpty());
        assertEquals(true, row(r, 801).getBoolean("access"));
    }

    @Test
    void orgFilterDefaultsToAPermittedProductionOrg() {
        JSONObject r = run("{\"org\": 100, \"permOrgs\": [101, 102]}", "", true, "");
        assertEquals(List.of("102"), Scenarios.all(r, "filterColumns").get(0).getJSONArray("filterColumns").getJSONObject(0).getJSONArray("defaults").toJavaList(String.class));
        r = run("{\"org\": 100, \"permOrgs\": [101]}", "", true, "");
        assertEquals(List.of("当前页面无有权限的组织，请先授权。"), Scenarios.texts(r, "tip"));
    }

    @Test
    void getDataRefusesWithoutSchemeOrWhileLockedAndTellsAFailedRun() throws Exception {
        String getdata = "{\"do\": \"item\", \"key\": \"getdata\"}";
        JSONObject r;
        DataMutex mutex = MutexFactory.createDataMutex();
        mutex.require("100", "mps", "mps_scheduledata", "other", true);
        try {
            r = run(SCHEME, getdata);
        } finally {
            mutex.release("100", "mps_scheduledata", "other");
        }
        assertEquals(List.of("当前生产组织正在获取数据,请稍后。"), Scenarios.texts(r, "tip"));
        assertTrue(Scenarios.store(r, "mrp_caculate_log").isEmpty());
        r = run("{\"org\": 100, \"settings\": {\"calcFails\": true}}", SCHEME, true, getdata + ", " + getdata);
        assertEquals(List.of("获取失败，详情请查看运算日志。", "获取失败，详情请查看运算日志。"), Scenarios.texts(r, "tip"));
        assertEquals(List.of("请先选择计划方案。"), Scenarios.texts(run("", getdata), "tip"));
    }

    @Test
    void appointAndAdmitKeepToTheStatusRules() {
        JSONObject r = run("", """
            {"do": "selectList", "keys": [801, 803]}, {"do": "item", "key": "appoint"}, {"do": "selectList", "keys": [801, 803, 804]},
            {"do": "item", "key": "access"}, {"do": "item", "key": "unaccess"}""");
        assertEquals(List.of("不能指定退回、关闭或者异常的数据，请检查。", "只有单据状态=待排&批准准入=否&异常=否的数据支持准入，请检查数据。",
                "只有单据状态=待排&批准准入=是&异常=否的数据支持反准入，请检查数据。"), Scenarios.texts(r, "tip"));
        assertTrue(Scenarios.all(r, "show").isEmpty());
        assertEquals(List.of("804 access", "801 unaccess", "804 unaccess"), logs(r));
        assertEquals(false, row(r, 804).getBoolean("access"));
    }

    @Test
    void markStatusReturnsClosesAndReopens() {
        String mark = "{\"do\": \"item\", \"key\": \"markstatus\"}, {\"do\": \"closeForm\", \"data\": %s}";
        JSONObject r = run("", "{\"do\": \"selectList\", \"keys\": [801, 802]}, " + mark.formatted(back("radiogroupfield", "2", "renturnreason", "no stock"))
                + ", {\"do\": \"selectList\", \"keys\": [804]}, " + mark.formatted(back("radiogroupfield", "2", "renturnreason", "late"))
                + ", {\"do\": \"selectList\", \"keys\": [803, 801]}, " + mark.formatted(back("radiogroupfield", "1"))
                + ", " + mark.formatted(back("radiogroupfield", "3")));
        List<String> tips = Scenarios.texts(r, "tip");
        assertEquals("只有待排状态和准入状态=否才能改成“退回”。", tips.get(0));
        assertTrue(tips.get(1).contains("D4") && tips.get(1).contains("订单池已有排产数量"));
        assertEquals("只有关闭且异常=否才能改成“待排”。", tips.get(2));
        assertEquals(List.of("状态标注成功。"), successes(r));
        assertEquals("C", row(r, 802).getString("schedustatus"));
        assertEquals("no stock", row(r, 802).getString("returnreason"));
        assertEquals("A", row(r, 804).getString("schedustatus"));
        assertEquals("B", row(r, 803).getString("schedustatus"));
        assertEquals(false, row(r, 803).getBoolean("abnormal"));
        JSONArray pools = Scenarios.store(r, "mps_orderpool");
        assertEquals(true, pools.getJSONObject(0).getBoolean("isreturn"));
        assertEquals(null, pools.getJSONObject(1).get("isreturn"));
        assertEquals(List.of("802 markstatus", "803 markstatus", "801 markstatus", "803 markstatus"), logs(r));
    }

    @Test
    void assistSchedulingOpensTheDialogForOneWorkCentre() {
        JSONObject r = run("", """
            {"do": "selectList", "keys": [801, 804]}, {"do": "item", "key": "assistschedu"}, {"do": "selectList", "keys": [801, 802]},
            {"do": "item", "key": "assistschedu"}, {"do": "closeForm", "data": 900000123}""");
        assertEquals(List.of("选择的数据存在多个工作中心，请重新选择数据。"), Scenarios.texts(r, "exception"));
        assertEquals(List.of("待排产订单单据编码：D2为未准入数据，不参与计算。"), Scenarios.texts(r, "tip"));
        List<JSONObject> shown = Scenarios.all(r, "show");
        JSONObject params = shown.get(0).getJSONObject("show").getJSONObject("params");
        assertEquals("100", params.getString("orgId"));
        assertEquals(List.of(31L), SerializationUtils.deSerializeFromBase64(params.getString("workcenterIdList")));
        assertEquals(List.of(9001L), SerializationUtils.deSerializeFromBase64(params.getString("orderData")));
        assertEquals(List.of(9101L), SerializationUtils.deSerializeFromBase64(params.getString("sourcebillentryids")));
        assertEquals("mps_caculate_log", shown.get(1).getJSONObject("show").getString("formId"));
        assertEquals(900000123L, shown.get(1).getJSONObject("show").getLongValue("pkId"));
    }

    @Test
    void exportDetailSchemeDialogsAndHyperlink() throws Exception {
        JSONObject r = run("""
            , "bos_entityobject": [{"id": 5001, "number": "mps_scheduleplan"}], "mps_scheduassgined": [{"id": 3001, "scheduid": 802}],
            "bos_importtemplate": [{"id": 6001, "number": "mps_scheduleplan_IMPT_S", "bizobject": 5001, "templatetype": "IMPT", "enable": "1", "applyscope": "0",
              "entryentity": [{"fieldkey": "scheduleqty"}, {"fieldkey": "workcentre.number"}]}]""", """
            {"do": "selectList", "keys": [801]}, {"do": "item", "key": "exportbylist"}, {"do": "item", "key": "viewdetailconfig"},
            {"do": "selectList", "keys": [802]}, {"do": "item", "key": "viewdetailconfig"}, {"do": "item", "key": "setplangram"},
            {"do": "hyperlink", "field": "mateqty", "key": 802}, {"do": "item", "key": "overallschedu"}""");
        String url = Scenarios.texts(r, "download").get(0);
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), url.replaceAll(".*id=([^&]+).*", "$1"));
        Path file;
        try (Stream<Path> files = Files.list(dir)) {
            file = files.findFirst().orElseThrow();
        }
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Row data = book.getSheetAt(0).getRow(book.getSheetAt(0).getLastRowNum());
            assertEquals("7", data.getCell(0).getStringCellValue());
            assertEquals("W1", data.getCell(1).getStringCellValue());
        }
        List<JSONObject> shown = Scenarios.all(r, "show");
        assertEquals(List.of(4001L), shown.get(0).getJSONObject("show").getJSONObject("params").getJSONArray("configurecodeIDSet").toJavaList(Long.class));
        assertEquals(List.of("所选数据没有配置码。"), Scenarios.texts(r, "tip"));
        assertEquals("100", shown.get(1).getJSONObject("show").getJSONObject("params").getString("org"));
        assertEquals(3001L, shown.get(2).getJSONObject("show").getLongValue("pkId"));
        assertEquals("mps_pls", shown.get(3).getJSONObject("show").getString("formId"));
    }
}
