package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform: one row of a DataSet; column names are case-insensitive.
 */
public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>();

    Row(Map<String, Object> values) {
        values.forEach((name, value) -> this.values.put(name.toLowerCase(), value));
    }

    /** The columns by lower-case name, in select order. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String name) {
        Long value = getLong(name);
        return value == null ? null : value.intValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
