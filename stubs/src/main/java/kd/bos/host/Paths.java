// Stand-in for the host platform: resolves dotted property paths of queries and filters through base data and entries.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

class Paths {

    /** Entry (or multi-base-data) prefixes the path walks through, e.g. "entryentity", "entryentity.subentry". */
    static List<String> collectionsOf(DynamicObjectType type, String path) {
        List<String> found = new ArrayList<>();
        String prefix = "";
        for (String segment : expand(type, path).split("\\.")) {
            DynamicProperty property = type == null ? null : type.getProperty(segment);
            if (property == null) {
                break;
            }
            if (property.isCollection()) {
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                found.add(prefix);
                type = property.getItemType();
            } else {
                break;
            }
        }
        return found;
    }

    /** Puts the entry names before a field that the path names without them. */
    static String expand(DynamicObjectType type, String path) {
        String first = path.split("\\.")[0];
        if (type.getProperty(first) != null || first.matches("-?\\d+")) {
            return path;
        }
        for (Object item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property.isEntry()) {
                String inner = expand(property.getItemType(), path);
                if (property.getItemType().getProperty(inner.split("\\.")[0]) != null) {
                    return property.getName() + "." + inner;
                }
            }
        }
        return path;
    }

    /** One context per combination of the rows of the collections (a collection without rows gives null). */
    static List<Map<String, DynamicObject>> contexts(DynamicObject head, List<String> collections) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        Map<String, DynamicObject> start = new HashMap<>();
        start.put("", head);
        contexts.add(start);
        for (String collection : collections) {
            int dot = collection.lastIndexOf('.');
            String parentPrefix = dot < 0 ? "" : collection.substring(0, dot);
            String name = collection.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                DynamicObject parent = context.get(parentPrefix);
                DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(name);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(context);
                    copy.put(collection, null);
                    next.add(copy);
                    continue;
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(context);
                    copy.put(collection, row);
                    next.add(copy);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** The value at the path in this context; base data at the end of a path answers its id. */
    static Object resolve(Map<String, DynamicObject> context, String path) {
        if (path.matches("-?\\d+")) {
            return Long.valueOf(path);
        }
        DynamicObject current = context.get("");
        path = expand(current.getDynamicObjectType(), path);
        String prefix = "";
        boolean inHead = true;
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            if (current == null) {
                return null;
            }
            DynamicProperty property = current.getDynamicObjectType().getProperty(segment);
            if (property == null) {
                return current.get(segment);
            }
            if (property.isCollection()) {
                if (inHead) {
                    prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                    current = context.get(prefix);
                } else {
                    DynamicObjectCollection rows = current.getDynamicObjectCollection(segment);
                    current = rows.isEmpty() ? null : rows.get(0);
                }
                if (last) {
                    return current == null ? null : current.getPkValue();
                }
            } else if (property.isBasedata()) {
                DynamicObject ref = current.getDynamicObject(segment);
                if (last) {
                    return ref == null ? null : ref.getPkValue();
                }
                current = ref;
                inHead = false;
            } else {
                return current.get(segment);
            }
        }
        return current == null ? null : current.getPkValue();
    }
}
