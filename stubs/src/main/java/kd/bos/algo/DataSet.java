package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the platform: query rows, read at once; the DataSet is its own (single) cursor.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;

    private int next;

    public DataSet(ResultSet resultSet) throws SQLException {
        rows = new ArrayList<>();
        ResultSetMetaData meta = resultSet.getMetaData();
        while (resultSet.next()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                values.put(meta.getColumnLabel(i), resultSet.getObject(i));
            }
            rows.add(new Row(values));
        }
    }

    private DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    public int count(String field, boolean distinct) {
        List<Object> values = new ArrayList<>();
        rows.stream().map(row -> row.get(field)).filter(Objects::nonNull).forEach(values::add);
        return distinct ? new HashSet<>(values).size() : values.size();
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
