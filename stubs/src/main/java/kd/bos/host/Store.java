// Stand-in for the host platform: the in-memory store behind the query, load and save helpers (entity -> rows).
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class Store {

    private static final Map<String, Map<Long, JSONObject>> ROWS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(900000000L);
    private static int depth;

    public static synchronized void reset() {
        ROWS.clear();
        IDS.set(900000000L);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, JSONObject> table(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Seeds rows given as JSON (base data as ids, entries as arrays of rows). */
    public static synchronized void seed(String entity, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            object.fromJson(rows.getJSONObject(i));
            save(object);
        }
    }

    /** A fresh copy of the row with that pk, its base data loaded; null when there is none. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        JSONObject json = table(entity).get(Long.valueOf(String.valueOf(pk)));
        if (json == null) {
            return null;
        }
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        if (depth > 3) {
            object.set("id", json.get("id"));
            return object;
        }
        depth++;
        try {
            object.fromJson(json);
        } finally {
            depth--;
        }
        return object;
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Long pk : new ArrayList<>(table(entity).keySet())) {
            objects.add(get(entity, pk));
        }
        return objects;
    }

    /** Gives ids to new objects and entry rows, and stores a copy of each. */
    public static synchronized Object[] save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            giveIds(object);
            String entity = object.getDynamicObjectType().getName();
            table(entity).put((Long) object.getPkValue(), object.toJson());
        }
        return objects;
    }

    private static void giveIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || ((Long) pk) == 0L) {
            object.set("id", newId());
        }
        for (Object property : object.getDynamicObjectType().getProperties()) {
            DynamicProperty field = (DynamicProperty) property;
            if (field.isEntry()) {
                for (DynamicObject row : object.getDynamicObjectCollection(field.getName())) {
                    giveIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(Long.valueOf(String.valueOf(pk)));
    }

    /** The rows of the entity for printing, dates as text. */
    public static synchronized JSONArray dump(String entity) {
        JSONArray rows = new JSONArray();
        for (JSONObject json : table(entity).values()) {
            rows.add(printable(json));
        }
        return rows;
    }

    private static Object printable(Object value) {
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject(new LinkedHashMap<>());
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                copy.put(entry.getKey(), printable(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object item : (JSONArray) value) {
                copy.add(printable(item));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", "");
        }
        return value;
    }

    /**
     * Flat rows as the platform's query gives them: the selected fields (dotted paths through base data
     * and entries, "path alias" or "path as alias"), one row per entry row that the fields or filters
     * reach, base data as ids, kept when every filter holds.
     */
    public static synchronized List<DynamicObject> query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length > 1 ? words[words.length - 1] : words[0];
            columns.add(new String[] {words[0], alias});
            paths.add(words[0]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.properties());
                }
            }
        }
        List<String> collections = new ArrayList<>();
        for (String path : paths) {
            for (String collection : Paths.collectionsOf(type, path)) {
                if (!collections.contains(collection)) {
                    collections.add(collection);
                }
            }
        }
        Collections.sort(collections, (a, b) -> a.split("\\.").length - b.split("\\.").length);
        List<DynamicObject> result = new ArrayList<>();
        // The platform runs this query in the database, but this stub loads every stored object of
        // the entity on each call and tests the filters in memory, one row context at a time.
        for (Long pk : new ArrayList<>(table(entity).keySet())) {
            DynamicObject head = get(entity, pk);
            for (Map<String, DynamicObject> context : Paths.contexts(head, collections)) {
                boolean keep = true;
                if (filters != null) {
                    for (QFilter filter : filters) {
                        if (filter != null && !filter.test(path -> Paths.resolve(context, path))) {
                            keep = false;
                            break;
                        }
                    }
                }
                if (keep) {
                    DynamicObject row = new DynamicObject();
                    for (String[] column : columns) {
                        row.set(column[1], Paths.resolve(context, column[0]));
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** The whole objects that the filters select (an object is kept when one of its entry rows matches). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> objects = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters)) {
            Object pk = row.get("id");
            if (!seen.contains(pk)) {
                seen.add(pk);
                objects.add(get(entity, pk));
            }
        }
        return objects;
    }
}
