package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: a filter on a property path with =, != or in, chained with and/or from left
 * to right. Numbers compare by value, other values by their text (a boolean as "1" or "0").
 */
public class QFilter {

    private final String field;

    private final String op;

    private final Object value;

    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String field, String op, Object value) {
        return and(new QFilter(field, op, value));
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String field, String op, Object value) {
        return or(new QFilter(field, op, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Adds the paths this filter reads, for the stand-in's store. */
    public void collectFields(Set<String> fields) {
        fields.add(field);
        chain.forEach(link -> ((QFilter) link[1]).collectFields(fields));
    }

    /** Whether a row whose path values the function gives passes this filter. */
    public boolean test(Function<String, Object> values) {
        boolean pass = compare(values.apply(field));
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).test(values);
            pass = (Boolean) link[0] ? pass && next : pass || next;
        }
        return pass;
    }

    private boolean compare(Object actual) {
        switch (op.trim().toLowerCase()) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(item -> same(actual, item));
            default:
                // Only =, != and in are handled in this stub, and any other operator, such as > or
                // like, throws here, whereas the platform's QFilter accepts them.
                throw new IllegalArgumentException("stand-in QFilter: unsupported op " + op);
        }
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(text(a), text(b));
    }

    private static String text(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value == null ? null : value.toString();
    }
}
