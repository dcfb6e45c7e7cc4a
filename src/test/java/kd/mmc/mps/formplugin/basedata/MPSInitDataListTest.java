/*
 * These tests cover the initialisation list for the planning app. The "init" operation builds
 * configuration records for the one planning org chosen on the list and marks the selected rows
 * initialised (status A to B). "init_config" builds the configuration without marking rows. The
 * org filter offers permitted, enabled planning orgs and defaults to the current org. Records that
 * already exist are listed in a confirm before init, and operations that need an org are refused
 * unless exactly one is chosen. Every test goes through run, which builds the whole scenario
 * around the shared ORGS data.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

class MPSInitDataListTest {

    /**
     * Orgs 100 and 101 are enabled planning orgs with numbers and names. 102 is not a planning
     * org, 103 is a planning org but absent from permOrgs, and 104 is disabled. Both init rows
     * start at status A.
     */
    private static final String ORGS = """
        "bos_org": [{"id": 100, "number": "O100", "name": "Org100", "isplan": true, "enable": true}, {"id": 101, "number": "O101", "name": "Org101", "isplan": true, "enable": true},
         {"id": 102, "isplan": false, "enable": true}, {"id": 103, "isplan": true, "enable": true}, {"id": 104, "isplan": true, "enable": false}],
        "mps_initdata": [{"id": 1, "inittype": "算法模块", "initstatus": "A"}, {"id": 2, "inittype": "字段映射", "initstatus": "A"}]""";

    /**
     * The data argument is appended inside the data object right after ORGS, so it must be empty
     * or begin with a comma. mainOrgs is the JSON array of orgs chosen on the list, and steps is a
     * JSON array of steps. Rows 1 and 2 are always selected, and the five printed entities can be
     * read back with Scenarios.store.
     */
    private static JSONObject run(long org, String data, String mainOrgs, String steps) {
        return Scenarios.run("{\"context\": {\"user\": 1, \"org\": " + org + ", \"permOrgs\": [100, 101, 102, 104]}, \"data\": {" + ORGS + data
            + "}, \"form\": {\"id\": \"mps_initdata\", \"kind\": \"list\", \"selectedKeys\": [1, 2], \"mainOrgs\": " + mainOrgs + "}, \"steps\": " + steps
            + ", \"print\": [\"mps_initdata\", \"mrp_calplanconfig\", \"mrp_businessplan\", \"mrp_billfieldtransfer\", \"mrp_resourceregister_cf\"]}");
    }

    /**
     * Gives each stored row as number/createorg/ctrlstrategy, separated by spaces with the
     * trailing space trimmed, for example "Schedule_Caculate_S/100/7".
     */
    private static String numbers(JSONObject r, String entity) {
        StringBuilder s = new StringBuilder();
        for (Object row : Scenarios.store(r, entity)) {
            JSONObject o = (JSONObject) row;
            s.append(o.getString("number")).append('/').append(o.getString("createorg")).append('/').append(o.getString("ctrlstrategy")).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void initCreatesTheOrgsConfigurationAndMarksTheRowsInitialised() {
        // With org 100 chosen, init reports success and marks both rows B. It creates one
        // calculation config with strategy 7, four resource registrations with strategy 5, and
        // seven field mappings.
        JSONObject r = run(100, "", "[100]", "[{\"do\": \"operate\", \"key\": \"init\"}]");
        assertTrue(Scenarios.texts(r, "success").contains("初始化成功。"));
        JSONArray init = Scenarios.store(r, "mps_initdata");
        assertEquals("B", init.getJSONObject(0).getString("initstatus"));
        assertEquals("B", init.getJSONObject(1).getString("initstatus"));
        assertEquals("Schedule_Caculate_S/100/7", numbers(r, "mrp_calplanconfig"));
        assertEquals("Reserved plan/100/5 Pending schedule/100/5 ResourceModel/100/5 RouteModel/100/5", numbers(r, "mrp_resourceregister_cf"));
        assertEquals(7, Scenarios.store(r, "mrp_billfieldtransfer").size());
    }

    @Test
    void initConfigCreatesTheConfigurationWithoutMarkingRows() {
        // The current org is 100 but the chosen org is 101, and the records are created under 101,
        // so the list's chosen org decides createorg. The rows stay at A, and five business plans
        // are created.
        JSONObject r = run(100, "", "[101]", "[{\"do\": \"operate\", \"key\": \"init_config\"}]");
        assertEquals("A", Scenarios.store(r, "mps_initdata").getJSONObject(0).getString("initstatus"));
        assertEquals("Schedule_Caculate_S/101/7", numbers(r, "mrp_calplanconfig"));
        assertEquals(5, Scenarios.store(r, "mrp_businessplan").size());
    }

    @Test
    void orgFilterListsPermittedEnabledPlanningOrgsAndDefaultsToTheCurrentOne() {
        // From current org 102, the filter items are only 100 and 101, because 102 is not a
        // planning org, 103 is not permitted and 104 is disabled. The default falls to 100.
        JSONObject r = run(102, "", "[100]", "[{\"do\": \"filterF7\", \"field\": \"org.id\"}]");
        JSONObject column = Scenarios.all(r, "filterColumns").get(0).getJSONArray("filterColumns").getJSONObject(0);
        assertEquals("[{\"value\":\"100\",\"caption\":\"Org100\"},{\"value\":\"101\",\"caption\":\"Org101\"}]", column.getString("items"));
        assertEquals("[\"100\"]", column.getString("defaults"));
        // The org F7 lists every planning org, 100, 101, 103 and 104, whatever its permission or
        // enable flag, and leaves out only 102.
        assertEquals("[100,101,103,104]", Scenarios.all(r, "filterF7").get(0).getString("ids"));
        // When the current org (101) is one of the items, it becomes the default; no steps are
        // needed because the filter columns come with the opening.
        JSONObject current = run(101, "", "[100]", "[]");
        assertEquals("[\"101\"]", Scenarios.all(current, "filterColumns").get(0).getJSONArray("filterColumns").getJSONObject(0).getString("defaults"));
    }

    @Test
    void existingConfigurationIsListedInAConfirmBeforeInit() {
        // Org 100 has a private (7) calculation config, a shared (5) CalcNo business plan, a
        // private ReportLog_S plan and a shared RouteMapping_S mapping. Org 101 has ReportLog_S as
        // private and CalcNo as shared algorithm registrations. The text begins with a comma
        // because run appends it after ORGS.
        String data = """
            , "mrp_calplanconfig": [{"id": 31, "number": "Schedule_Caculate_S", "createorg": 100, "ctrlstrategy": "7"}],
            "mrp_businessplan": [{"id": 41, "number": "CalcNo", "createorg": 100, "ctrlstrategy": "5"}, {"id": 42, "number": "ReportLog_S", "createorg": 100, "ctrlstrategy": "7"}],
            "mrp_algoregister": [{"id": 51, "number": "ReportLog_S", "createorg": 101, "ctrlstrategy": "7"}, {"id": 52, "number": "CalcNo", "createorg": 101, "ctrlstrategy": "5"}],
            "mrp_billfieldtransfer": [{"id": 61, "number": "RouteMapping_S", "createorg": 100, "ctrlstrategy": "5"}]""";
        // The confirm has one line per existing record, naming the current org as "当前组织" or
        // another org by its number O101. Depending on the record, a line either asks to
        // regenerate or says init cannot run. Answering No cancels the operation and leaves the
        // rows at A.
        JSONObject r = run(100, data, "[100]", "[{\"do\": \"operate\", \"key\": \"init\"}, {\"do\": \"confirm\", \"result\": \"No\"}]");
        String confirm = Scenarios.texts(r, "confirm").get(0);
        assertEquals("当前组织下计算方案配置存在编码为Schedule_Caculate_S的私有数据，是否重新生成？\r\n"
            + "当前组织下业务方案配置存在编码为CalcNo且控制策略与初始化不同的数据，无法初始化操作。\r\n"
            + "当前组织下业务方案配置存在编码为ReportLog_S的私有数据，是否重新生成？\r\n"
            + "组织下O101算法注册配置存在编码为ReportLog_S，且控制策略与初始化不同的数据，无法初始化操作。\r\n"
            + "组织O101下算法注册配置存在编码为CalcNo的全局共享数据，无法进行初始化。\r\n\r\n"
            + "当前组织下实体字段映射存在编码为RouteMapping_S的全局共享数据，是否重新生成？\r\n\r\n", confirm);
        assertTrue(Scenarios.all(r, "operation").get(0).getBooleanValue("cancel"));
        assertEquals("A", Scenarios.store(r, "mps_initdata").getJSONObject(0).getString("initstatus"));
        // After Yes, the rows become B and the first stored business plan is CalcNo for org 100
        // with strategy 7, in place of the existing CalcNo/100/5.
        JSONObject yes = run(100, data, "[100]", "[{\"do\": \"operate\", \"key\": \"init\"}, {\"do\": \"confirm\", \"result\": \"Yes\"}]");
        assertEquals("B", Scenarios.store(yes, "mps_initdata").getJSONObject(0).getString("initstatus"));
        assertTrue(numbers(yes, "mrp_businessplan").startsWith("CalcNo/100/7 "));
    }

    @Test
    void operationWithoutExactlyOneOrgIsRefused() {
        // An empty selection and a two-org selection are each refused with the same tip, cancel
        // the operation and create no calculation config.
        for (String orgs : new String[] {"[]", "[100, 101]"}) {
            JSONObject r = run(100, "", orgs, "[{\"do\": \"operate\", \"key\": \"init_config\"}]");
            assertEquals("请选择计划组织。", Scenarios.texts(r, "tip").get(0));
            assertTrue(Scenarios.all(r, "operation").get(0).getBooleanValue("cancel"));
            assertEquals(0, Scenarios.store(r, "mrp_calplanconfig").size());
        }
        // other operations need no org: a refresh with none selected runs
        JSONObject refresh = run(100, "", "[]", "[{\"do\": \"operate\", \"key\": \"refresh\"}]");
        // With no org chosen, the refresh raises no exception and succeeds.
        assertTrue(Scenarios.all(refresh, "exception").isEmpty());
        assertTrue(Scenarios.all(refresh, "operation").get(0).getBooleanValue("success"));
    }
}
