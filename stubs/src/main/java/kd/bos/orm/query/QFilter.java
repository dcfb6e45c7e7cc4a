// Stand-in for the host platform's API (kd.bos.*): a query condition, evaluated on the in-memory store's rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Every property path this filter and its nested filters read. */
    public List<String> properties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (Object[] nest : nests) {
            paths.addAll(((QFilter) nest[1]).properties());
        }
        return paths;
    }

    /** Evaluates the condition and then its and/or chain from left to right, each nested filter as one unit. */
    public boolean test(Function<String, Object> values) {
        boolean result = compare(values.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            case "is null":
                return isNull(actual);
            case "is not null":
                return !isNull(actual);
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            case "like":
                // In this stub only % is turned into a wildcard (as .*), and the pattern then runs
                // as a Java regex that must match the whole value, so _ and signs such as . or (
                // behave differently than in an SQL LIKE condition, where _ matches exactly one
                // character.
                return actual != null && String.valueOf(actual).matches(String.valueOf(value).replace("%", ".*"));
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    private static boolean isNull(Object actual) {
        return actual == null || String.valueOf(actual).trim().isEmpty();
    }

    private boolean contains(Object actual) {
        for (Object item : items(value)) {
            if (same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Long> list = new ArrayList<>();
            for (long item : (long[]) value) {
                list.add(item);
            }
            return list;
        }
        return value == null ? List.of() : List.of(value);
    }

    private static Object normal(Object value) {
        if (value instanceof DynamicObject) {
            return normal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new BigDecimal(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new BigDecimal(String.valueOf(value));
        }
        return value == null ? null : String.valueOf(value).replaceAll("\\s+$", "");
    }

    private static boolean same(Object actual, Object expected) {
        Object a = normal(actual);
        Object b = normal(expected);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return ("true".equals(a) && "1".equals(b.toString())) || ("true".equals(b) && "1".equals(a.toString()))
                        || ("false".equals(a) && "0".equals(b.toString())) || ("false".equals(b) && "0".equals(a.toString()));
            }
        }
        return a.equals(b) || ("true".equals(a) && "1".equals(b)) || ("false".equals(a) && "0".equals(b));
    }

    private static int order(Object actual, Object expected) {
        Object a = normal(actual);
        Object b = normal(expected);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + show(value));
        for (Object[] nest : nests) {
            text.insert(0, "(").append(" ").append(((String) nest[0]).toUpperCase()).append(" ").append(nest[1]).append(")");
        }
        return text.toString();
    }

    private static String show(Object value) {
        if (value instanceof String || value instanceof Character) {
            return "'" + value + "'";
        }
        if (value instanceof Collection || value instanceof Object[]) {
            return String.valueOf(items(value));
        }
        return String.valueOf(value);
    }
}
