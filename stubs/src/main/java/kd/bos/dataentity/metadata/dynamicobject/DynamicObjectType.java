// Stand-in for the host platform's API (kd.bos.*): the type of a DynamicObject, built from a metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicObjectType parentType) {
        this.name = name;
        addProperty(new DynamicProperty("id", "long", null, null));
        if (parentType != null) {
            addProperty(new DynamicProperty("seq", "integer", null, null));
        }
    }

    /** Reads {"fields": {name: kind | {"fields": {...}}}} into this type. */
    public void readFields(JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object kind = field.getValue();
            if (kind instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(key, this);
                rowType.readFields(((JSONObject) kind).getJSONObject("fields"));
                addProperty(new DynamicProperty(key, "entry", null, rowType));
            } else {
                String text = String.valueOf(kind);
                int colon = text.indexOf(':');
                String plain = colon < 0 ? text : text.substring(0, colon);
                String ref = colon < 0 ? null : text.substring(colon + 1);
                DynamicObjectType rowType = null;
                if ("mulbasedata".equals(plain)) {
                    rowType = new DynamicObjectType(key, this);
                    rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", ref, null));
                }
                addProperty(new DynamicProperty(key, plain, ref, rowType));
            }
        }
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }
}
