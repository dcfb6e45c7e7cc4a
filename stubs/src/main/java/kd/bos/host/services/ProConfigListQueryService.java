// Stand-in for another application's service reached through DispatchServiceHelper: the product configuration query service (proConfigListQueryService); plain behaviour for the runner and tests.
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * getJsonProdConfigFeatureList(boolean, Collection<Long> configured code ids) reads the configured
 * codes (entity pdm_configuredcode; entry "entryentity" with "feature" -> pdm_featuredefinition,
 * "featurevalue" and "featurevaluename") from the store and gives
 * {"status": "success", "msg": "<codes not found>", "data": [ { "<code id>": { "featurelist": [
 *   { "featureid": "<feature id>", "featurevalueinfo": [ {"featurevalue": .., "featurevaluename": ..} ] } ] } } ]},
 * one data element per code found, features in the order of their first row.
 */
public class ProConfigListQueryService {

    static final String CODE_ENTITY = "pdm_configuredcode";
    static final String ENTRY = "entryentity";

    @SuppressWarnings("unchecked")
    public static Object invoke(String method, Object[] args) {
        if ("getJsonProdConfigFeatureList".equals(method)) {
            return getJsonProdConfigFeatureList((Collection<Long>) args[1]);
        }
        throw new UnsupportedOperationException("proConfigListQueryService has no stand-in for " + method);
    }

    public static JSONObject getJsonProdConfigFeatureList(Collection<Long> codeIds) {
        JSONArray data = new JSONArray();
        List<String> missing = new ArrayList<>();
        if (codeIds != null) {
            for (Long codeId : codeIds) {
                DynamicObject code = codeId == null ? null : Store.get(CODE_ENTITY, codeId);
                if (code == null) {
                    missing.add(String.valueOf(codeId));
                    continue;
                }
                JSONObject codeJson = new JSONObject();
                codeJson.put("featurelist", featureList(code));
                JSONObject element = new JSONObject();
                element.put(String.valueOf(codeId), codeJson);
                data.add(element);
            }
        }
        JSONObject res = new JSONObject();
        res.put("status", "success");
        res.put("msg", missing.isEmpty() ? "" : "Configured codes not found: " + String.join(",", missing));
        res.put("data", data);
        return res;
    }

    private static JSONArray featureList(DynamicObject code) {
        Map<Object, JSONArray> valuesByFeature = new LinkedHashMap<>();
        for (DynamicObject row : code.getDynamicObjectCollection(ENTRY)) {
            DynamicObject feature = row.getDynamicObject("feature");
            if (feature == null) {
                continue;
            }
            JSONObject value = new JSONObject();
            value.put("featurevalue", row.getString("featurevalue"));
            value.put("featurevaluename", row.getString("featurevaluename"));
            valuesByFeature.computeIfAbsent(feature.getPkValue(), k -> new JSONArray()).add(value);
        }
        JSONArray featureList = new JSONArray();
        for (Map.Entry<Object, JSONArray> entry : valuesByFeature.entrySet()) {
            JSONObject feature = new JSONObject();
            feature.put("featureid", String.valueOf(entry.getKey()));
            feature.put("featurevalueinfo", entry.getValue());
            featureList.add(feature);
        }
        return featureList;
    }
}
