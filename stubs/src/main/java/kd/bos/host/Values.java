// Stand-in for the host platform's API (kd.bos.*): turns host values into printable JSON; plain behaviour for the runner and tests.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class Values {
    public static Object out(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Integer
                || v instanceof Long || v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Number) {
            return v;
        }
        if (v instanceof Date) {
            return date((Date) v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object pk = o.containsProperty("id") ? o.getPkValue() : null;
            return pk == null || Long.valueOf(0L).equals(pk) ? o.toJson() : pk;
        }
        if (v instanceof Map) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                json.put(String.valueOf(e.getKey()), out(e.getValue()));
            }
            return json;
        }
        if (v instanceof Collection) {
            JSONArray arr = new JSONArray();
            for (Object o : (Collection<?>) v) {
                arr.add(out(o));
            }
            return arr;
        }
        if (v.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                arr.add(out(Array.get(v, i)));
            }
            return arr;
        }
        return v.toString();
    }

    public static String date(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
        return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d);
    }

    public static JSONArray strings(Collection<?> items) {
        JSONArray arr = new JSONArray();
        if (items != null) {
            for (Object o : items) {
                arr.add(String.valueOf(o));
            }
        }
        return arr;
    }
}
