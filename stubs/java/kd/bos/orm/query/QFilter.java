/*
 * Stand-in for the platform's QFilter: a condition on a property path (through references and
 * entries, e.g. "entry.e_receivingtype.biztype") with = <> != > < >= <= in, not in, like, ilike,
 * is null, is not null. and/or change the receiver: it becomes (what it was) AND/OR the other.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private String property;

    private String cp;

    private Object value;

    private String join;

    private QFilter left;

    private QFilter right;

    private QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter other) {
        return join("and", other);
    }

    public QFilter and(String property, String cp, Object value) {
        return join("and", new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        return join("or", other);
    }

    private QFilter join(String how, QFilter other) {
        QFilter before = new QFilter();
        before.property = property;
        before.cp = cp;
        before.value = value;
        before.join = join;
        before.left = left;
        before.right = right;
        property = null;
        cp = null;
        value = null;
        join = how;
        left = before;
        right = other;
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /**
     * Adds the property paths this filter reads to the list.
     */
    public void collectProperties(List<String> paths) {
        if (join == null) {
            paths.add(property);
        } else {
            left.collectProperties(paths);
            right.collectProperties(paths);
        }
    }

    /**
     * Whether the values read by path (through the given function) meet the filter.
     */
    public boolean test(Function<String, Object> values) {
        if ("and".equals(join)) {
            return left.test(values) && right.test(values);
        }
        if ("or".equals(join)) {
            return left.test(values) || right.test(values);
        }
        Object actual = values.apply(property);
        switch (cp) {
            case "=":
                return value == null ? actual == null : equalValues(actual, value);
            case "<>":
            case "!=":
                return !equalValues(actual, value);
            case ">":
                return actual != null && compareValues(actual, value) > 0;
            case "<":
                return actual != null && compareValues(actual, value) < 0;
            case ">=":
                return actual != null && compareValues(actual, value) >= 0;
            case "<=":
                return actual != null && compareValues(actual, value) <= 0;
            case "in":
                return in(actual, value);
            case "not in":
                return !in(actual, value);
            case "like":
            case "ilike":
                return actual != null && like(actual.toString(), value.toString(), "ilike".equals(cp));
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("Unknown filter operator " + cp);
        }
    }

    private static boolean in(Object actual, Object values) {
        if (values instanceof Collection) {
            values = ((Collection<?>) values).toArray();
        }
        if (values == null || !values.getClass().isArray()) {
            return equalValues(actual, values);
        }
        for (int i = 0; i < Array.getLength(values); i++) {
            if (equalValues(actual, Array.get(values, i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String actual, String pattern, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL)
                .matcher(actual).matches();
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean equalValues(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    /**
     * Orders values: null first, numbers by value, dates by time, flags false first, else text.
     */
    public static int compareValues(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
