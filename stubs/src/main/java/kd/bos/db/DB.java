package kd.bos.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.stub.EntityStore;

/**
 * Stand-in for the platform's database access: one H2 file database per route key in the data directory.
 * When a route is first opened, the DDL resources {@code ddl/<route>.sql} (the module's own tables) and
 * {@code ddl/<route>-other.sql} (other apps' tables, in stubs/) run; their lines starting with -- are comments. Several ';'-separated statements may
 * be sent in one call; each takes the parameters of its own '?' marks.
 */
public class DB {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() << 20);

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        run(route, sql.getSql(), sql.getParams());
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        run(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return run(route, sql.getSql(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement statement = connection(route).prepareStatement(dialect(sql))) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !getColumnNames(route, table).isEmpty();
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        try (ResultSet columns = connection(route).getMetaData()
            .getColumns(null, null, String.valueOf(table).toUpperCase(), null)) {
            while (columns.next()) {
                names.add(columns.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return names;
    }

    public static boolean existColumn(DBRoute route, String table, String column) {
        return getColumnNames(route, table).stream().anyMatch(name -> name.equalsIgnoreCase(column));
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }

    public static String genStringId(String table) {
        return Long.toString(genLongId(table), 36).toUpperCase();
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(table);
        }
        return ids;
    }

    private static synchronized Connection connection(DBRoute route) throws SQLException {
        File file = new File(EntityStore.dataDir(), route.getRouteKey());
        Connection connection = CONNECTIONS.get(file.getPath());
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:" + file.getPath());
            CONNECTIONS.put(file.getPath(), connection);
            for (String ddl : new String[] {"ddl/" + route.getRouteKey() + ".sql", "ddl/" + route.getRouteKey() + "-other.sql"}) {
                String text = EntityStore.resourceText(ddl);
                if (text != null) {
                    run(connection, text.replaceAll("(?m)^--.*$", ""), new Object[0]);
                }
            }
        }
        return connection;
    }

    private static DataSet query(DBRoute route, String sql, Object[] params) {
        List<String> statements = split(dialect(sql));
        try (PreparedStatement statement = connection(route).prepareStatement(statements.get(0))) {
            bind(statement, params, 0);
            try (ResultSet rows = statement.executeQuery()) {
                return new DataSet(rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static int run(DBRoute route, String sql, Object[] params) {
        try {
            return run(connection(route), dialect(sql), params);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static int run(Connection connection, String sql, Object[] params) throws SQLException {
        int count = 0;
        int used = 0;
        for (String one : split(sql)) {
            try (PreparedStatement statement = connection.prepareStatement(one)) {
                used = bind(statement, params, used);
                statement.execute();
                count += Math.max(statement.getUpdateCount(), 0);
            }
        }
        return count;
    }

    private static int bind(PreparedStatement statement, Object[] params, int from) throws SQLException {
        int marks = statement.getParameterMetaData().getParameterCount();
        for (int i = 0; i < marks; i++) {
            statement.setObject(i + 1, params[from + i]);
        }
        return from + marks;
    }

    /** The one dialect step: {ts'...'} is written {ts '...'} for H2. */
    private static String dialect(String sql) {
        return sql.replace("{ts'", "{ts '");
    }

    /** The statements of a text, split at ';' outside quotes; blank ones are left out. */
    private static List<String> split(String sql) {
        List<String> statements = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= sql.length(); i++) {
            if (i < sql.length() && sql.charAt(i) == '\'') {
                quoted = !quoted;
            }
            if (i == sql.length() || (sql.charAt(i) == ';' && !quoted)) {
                String one = sql.substring(start, i).trim();
                if (!one.isEmpty()) {
                    statements.add(one);
                }
                start = i + 1;
            }
        }
        return statements.isEmpty() ? Arrays.asList("") : statements;
    }
}
