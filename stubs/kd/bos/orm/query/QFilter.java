/*
 * Stand-in of the platform's query filter. It compares a property path with a value (= != > >= <
 * <= in, not in, is null, is not null) or is a constant text such as 1!=1. and/or append to the
 * filter they are called on and return it; the chain is grouped left to right. matches evaluates
 * it with a resolver that gives every value a path reaches (a condition on an entry matches when
 * one of its rows does).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private static final Pattern CONSTANT = Pattern.compile("\\s*(-?[\\d.]+)\\s*(!=|<>|>=|<=|=|>|<)\\s*(-?[\\d.]+)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String text) {
        Matcher m = CONSTANT.matcher(text);
        // Only a comparison of two numeric constants, such as 1!=1, is accepted here, and any
        // other text throws, whereas the platform's QFilter.of parses general filter expressions.
        if (!m.matches()) {
            throw new IllegalArgumentException("filter text not supported: " + text);
        }
        return new QFilter(null, m.group(2), new Object[]{m.group(1), m.group(3)});
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public boolean matches(Function<String, List<Object>> resolver) {
        boolean result = matchSelf(resolver);
        for (Object[] link : chain) {
            QFilter next = (QFilter) link[1];
            result = "and".equals(link[0]) ? result && next.matches(resolver) : result || next.matches(resolver);
        }
        return result;
    }

    private boolean matchSelf(Function<String, List<Object>> resolver) {
        if (property == null) {
            Object[] sides = (Object[]) value;
            return test(new BigDecimal((String) sides[0]), new BigDecimal((String) sides[1]));
        }
        List<Object> values = resolver.apply(property);
        if ("is null".equals(cp)) {
            return values.isEmpty() || values.stream().anyMatch(v -> v == null || "".equals(v));
        }
        if ("is not null".equals(cp)) {
            return values.stream().anyMatch(v -> v != null && !"".equals(v));
        }
        if (values.isEmpty()) {
            return false;
        }
        return values.stream().anyMatch(this::test);
    }

    private boolean test(Object actual) {
        return test(actual, value);
    }

    private boolean test(Object actual, Object expected) {
        switch (cp) {
            case "in":
                return members(expected).stream().anyMatch(e -> compare(actual, e) == 0);
            case "not in":
                return members(expected).stream().noneMatch(e -> compare(actual, e) == 0);
            case "=":
                return compare(actual, expected) == 0;
            case "!=":
            case "<>":
                return compare(actual, expected) != 0;
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int c = compare(actual, expected);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static Collection<?> members(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        return expected instanceof Object[] ? Arrays.asList((Object[]) expected) : Arrays.asList(expected);
    }

    /** 0 when equal; null equals only null, booleans compare as 1 and 0, numbers by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v instanceof String && !((String) v).isEmpty() ? new BigDecimal((String) v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property == null ? Arrays.toString((Object[]) value) : property + " " + cp + " " + value);
        for (Object[] link : chain) {
            sb.insert(0, "(").append(' ').append(link[0]).append(' ').append(link[1]).append(')');
        }
        return sb.toString();
    }
}
