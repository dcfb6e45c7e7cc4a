package kd.mmc.mps.formplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

/** Runs a scenario through the host runner, as the platform would open the form, and reads what it showed. */
public final class Scenarios {

    private Scenarios() {
    }

    public static JSONObject run(String scenario) {
        return Runner.run(JSON.parseObject(scenario));
    }

    /** Runs a scenario whose opening leaves out preOpenForm: the test begins behind the licence check. */
    public static JSONObject runBehindTheLicence(String scenario) {
        return new Runner() {
            @Override
            protected boolean preOpen() {
                return true;
            }
        }.runScenario(JSON.parseObject(scenario));
    }

    /** The events of one step (0 is the opening). */
    public static JSONArray events(JSONObject result, int step) {
        return result.getJSONArray("steps").getJSONObject(step).getJSONArray("events");
    }

    /** Every event, of every step, that carries the key. */
    public static List<JSONObject> all(JSONObject result, String key) {
        List<JSONObject> found = new ArrayList<>();
        for (Object step : result.getJSONArray("steps")) {
            for (Object event : ((JSONObject) step).getJSONArray("events")) {
                if (((JSONObject) event).containsKey(key)) {
                    found.add((JSONObject) event);
                }
            }
        }
        return found;
    }

    /** The texts of every event with that key (tips, errors, confirms, ...). */
    public static List<String> texts(JSONObject result, String key) {
        List<String> texts = new ArrayList<>();
        for (JSONObject event : all(result, key)) {
            texts.add(event.getString(key));
        }
        return texts;
    }

    public static JSONArray store(JSONObject result, String entity) {
        return result.getJSONObject("store").getJSONArray(entity);
    }
}
