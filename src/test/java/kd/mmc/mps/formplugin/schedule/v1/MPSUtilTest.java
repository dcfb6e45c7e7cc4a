package kd.mmc.mps.formplugin.schedule.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.formplugin.Scenarios;

/** Job 20: MPSUtil's public calls, as the schedule plan list makes them. */
class MPSUtilTest {

    private static final String CALL = "{\"do\": \"call\", \"class\": \"kd.mmc.mps.formplugin.schedule.v1.MPSUtil\", \"method\": ";

    private static JSONObject run(String settings, String extra, String steps) {
        return Scenarios.run("""
            {"context": {"org": 100, "settings": %s}, "data": {"bos_org": [{"id": 100}, {"id": 101}], "mpdm_workcentre": [{"id": 31}, {"id": 32}],
              "mps_proplanschdef": [{"id": 61, "number": "S1", "name": "Scheme1", "createorg": 100}],
              "mps_scheduleplan": [{"id": 1, "org": 101, "workcentre": 31, "sheduledate": "2024-05-03"}, {"id": 2, "org": 101, "workcentre": 32, "sheduledate": "2024-05-01"},
                {"id": 3, "org": 100, "workcentre": 32, "sheduledate": "2024-06-01"}] %s},
             "form": {"id": "mps_scheduleplan", "kind": "list", "name": "Plans"}, "steps": [%s], "print": ["mrp_caculate_log"]}
            """.formatted(settings, extra, steps));
    }

    @Test
    void sortAndTimeCalcLogStoreRunAndTell() throws Exception {
        JSONObject r = run("{}", ", \"bos_coderule\": [{\"id\": 71, \"bizobject\": \"mrp_caculate_log\", \"prefix\": \"L\", \"nextnumber\": 1}]",
                CALL + """
                "reloadDatas", "args": [[1, 2]]},
                """ + CALL + """
                "startSortCalc", "args": ["$view", [1, 2], true, {"entity": "mps_proplanschdef", "id": 61}]},
                """ + CALL + """
                "startTimeCalc", "args": ["$view", [1, 2], {"entity": "mps_proplanschdef", "id": 61}]}""");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long from = day.parse("2024-05-01").getTime();
        long to = day.parse("2024-05-03").getTime();
        JSONArray datas = Scenarios.all(r, "result").get(0).getJSONArray("result");
        assertEquals(101L, datas.getLongValue(0));
        assertEquals(List.of(31L, 32L), datas.getJSONArray(1).toJavaList(Long.class).stream().sorted().toList());
        assertEquals(from, datas.getLongValue(2));
        assertEquals(to, datas.getLongValue(3));
        assertEquals(List.of("排产顺序表计算完成。", "上线时间计算完成。"), Scenarios.texts(r, "tip"));
        JSONArray logs = Scenarios.store(r, "mrp_caculate_log");
        assertEquals(2, logs.size());
        JSONObject sort = logs.getJSONObject(0);
        assertEquals(101L, sort.getLongValue("createorg"));
        assertEquals(61L, sort.getLongValue("plangram"));
        assertEquals("mps_scheduleplan_pre", sort.getString("operatmodekey"));
        assertTrue(sort.getString("number").startsWith("L"));
        assertEquals("mps_genworktime", logs.getJSONObject(1).getString("operatmodekey"));
        JSONArray args = JSON.parseArray(MPSUtil.getJedis().get("mpscalc-" + sort.getLongValue("id") + "mps_scheduleplan_pre_args"));
        assertEquals(List.of(31L, 32L), args.getJSONArray(0).toJavaList(Long.class).stream().sorted().toList());
        assertEquals(from, args.getLongValue(1));
        assertEquals(to, args.getLongValue(2));
        assertEquals(true, args.getBoolean(3));
    }

    @Test
    void failedRunAndMissingSchemeAreTold() {
        JSONObject r = run("{\"calcFails\": true}", "", CALL + """
                "startSortCalc", "args": ["$view", [3], false, {"entity": "mps_proplanschdef", "id": 61}]},
                """ + CALL + """
                "startSortCalc", "args": ["$view", [3], false, null]}""");
        assertEquals(List.of("排产顺序表计算失败！请查看计算日志进行分析", "当前生产组织没有审核可用的默认排产计划方案。"),
                Scenarios.texts(r, "tip"));
        JSONArray logs = Scenarios.store(r, "mrp_caculate_log");
        assertEquals(1, logs.size());
        assertEquals(logs.getJSONObject(0).getString("id"), logs.getJSONObject(0).getString("number"));
        assertTrue(Scenarios.all(r, "hideLoading").size() == 1);
    }
}
