// Stand-in for the host platform's API (kd.bos.*): the type of an entity or form, with the plug-ins its metadata registers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();

    public MainEntityType(String name, JSONObject meta) {
        super(name, null);
        readFields(meta.getJSONObject("fields"));
        addAll(plugins, meta.getJSONArray("plugins"));
        addAll(listPlugins, meta.getJSONArray("listplugins"));
    }

    private static void addAll(List<String> target, JSONArray names) {
        if (names != null) {
            target.addAll(names.toJavaList(String.class));
        }
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public static boolean exists(String id) {
        return id != null && MainEntityType.class.getClassLoader().getResource("metadata/" + id + ".json") != null;
    }
}
