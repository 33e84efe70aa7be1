package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the platform: SQL pieces joined with a space, and their parameters.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String piece, Object... values) {
        sql.append(sql.length() == 0 ? "" : " ").append(piece);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Renders {@code field IN (?,...)}; an empty list gives {@code IN ()}, which matches nothing. */
    public SqlBuilder appendIn(String field, Object[] values) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return append(field + " IN (" + marks + ")", values);
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values.toArray());
    }

    public boolean isEmpty() {
        return sql.toString().trim().isEmpty();
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
