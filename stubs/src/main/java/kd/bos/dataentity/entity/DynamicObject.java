// Stand-in for the host platform's API (kd.bos.*): a data object holding values by property name, typed by its metadata.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;

    /** An untyped object: it takes any property. */
    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            DynamicObjectType open = new DynamicObjectType("", null);
            for (String key : values.keySet()) {
                open.addProperty(new DynamicProperty(key, "text", null, null));
            }
            return open;
        }
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type == null ? values.containsKey(name) : type.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new KDBizException("Entity " + type.getName() + " has no property " + name);
        }
        return property;
    }

    public Object get(String name) {
        if (type == null) {
            return values.get(name);
        }
        // A name that is not a property but ends in _id on a basedata field gives the referenced
        // object's id, or 0L when the field is empty, as the platform's companion id property
        // does.
        if (type.getProperty(name) == null && name.endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base != null && base.isBasedata()) {
                DynamicObject ref = (DynamicObject) values.get(base.getName());
                return ref == null ? 0L : ref.getPkValue();
            }
        }
        DynamicProperty property = property(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        // An unset value comes only from the property's kind here ("" for text and combo, zero for
        // numbers, false, an empty collection, otherwise null), and metadata default values are
        // never read. Only a collection is kept, so later calls change the same rows.
        Object initial = initialValue(property);
        if (initial instanceof DynamicObjectCollection) {
            values.put(name, initial);
        }
        return initial;
    }

    private Object initialValue(DynamicProperty property) {
        switch (property.getKind()) {
            case "text":
            case "combo":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
            case "mulbasedata":
                return "mulbasedata".equals(property.getKind())
                        ? new MulBasedataDynamicObjectCollection(property.getItemType(), this)
                        : new DynamicObjectCollection(property.getItemType(), this);
            default:
                return null;
        }
    }

    public void set(String name, Object value) {
        if (type == null) {
            values.put(name, value);
            return;
        }
        values.put(name, convert(property(name), value));
    }

    private Object convert(DynamicProperty property, Object value) {
        String kind = property.getKind();
        if (value == null) {
            // collections and the primitive number kinds (int, long) are never null: they fall back to their initial value
            return property.isCollection() || "integer".equals(kind) || "long".equals(kind) ? initialValue(property) : null;
        }
        switch (kind) {
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value).isEmpty() ? "0" : String.valueOf(value));
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
            case "date":
                return toDate(value);
            case "text":
            case "combo":
                return value instanceof LocaleString || value instanceof String ? String.valueOf(value) : value.toString();
            case "basedata":
                return toBasedata(property.getRefEntity(), value);
            case "entry":
            case "mulbasedata":
                return toCollection(property, value);
            default:
                return value;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value);
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException("Not a date: " + text);
        }
    }

    private static DynamicObject toBasedata(String refEntity, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Object id = value instanceof JSONObject ? ((JSONObject) value).get("id") : value;
        if (id == null || "".equals(id) || "0".equals(String.valueOf(id))) {
            return null;
        }
        long pk = id instanceof Number ? ((Number) id).longValue() : Long.parseLong(String.valueOf(id));
        DynamicObject loaded = Store.get(refEntity, pk);
        if (loaded == null) {
            loaded = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity));
            loaded.set("id", pk);
        }
        return loaded;
    }

    private Object toCollection(DynamicProperty property, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) initialValue(property);
        for (Object item : value instanceof Collection ? (Collection<?>) value : java.util.List.of(value)) {
            DynamicObject row;
            if ("mulbasedata".equals(property.getKind()) && !(item instanceof JSONObject)
                    && !(item instanceof DynamicObject && ((DynamicObject) item).type == property.getItemType())) {
                row = new DynamicObject(property.getItemType());
                row.set("fbasedataid", item);
            } else if (item instanceof DynamicObject) {
                row = (DynamicObject) item;
            } else {
                row = new DynamicObject(property.getItemType());
                row.fromJson((JSONObject) item);
            }
            row.parent = this;
            rows.add(row);
            if (row.type != null && row.type.getProperty("seq") != null && !row.values.containsKey("seq")) {
                row.values.put("seq", rows.size());
            }
        }
        return rows;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(String.valueOf(value));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value)));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null ? null : toDate(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * Each call wraps the current text in a new single-language LocaleString, so changes to the
     * returned object never reach this object. The platform returns the stored multi-language
     * value.
     */
    public ILocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public Object getPkValue() {
        Object id = type == null ? values.get("id") : get("id");
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
    }

    /** The values as JSON: base data as ids, entries as arrays, dates as dates. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            DynamicProperty property = type == null ? null : type.getProperty(entry.getKey());
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(property != null && "mulbasedata".equals(property.getKind())
                            ? (row.getDynamicObject("fbasedataid") == null ? null : row.getDynamicObject("fbasedataid").getPkValue())
                            : row.toJson());
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }

    /** Sets every value of the JSON object (base data given as ids are loaded from the store). */
    public void fromJson(JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }


    @Override
    public String toString() {
        return String.valueOf(toJson());
    }
}
