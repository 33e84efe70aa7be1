/*
 * Base class for tests that run the service code against file-backed entities and SQL routes. Each
 * entity is one JSON array file named after the entity, inside a JUnit temp directory that is new
 * for every test. A hook sets the data-dir property before each test, so the helpers for writing,
 * reading and querying act on that test's data only.
 */
package kd.qmc.qcbd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Each test gets its own data directory: entity files and H2 databases.
 */
public abstract class DataDirTest {

    @TempDir
    protected Path dataDir;

    @BeforeEach
    void useDataDir() {
        // Runs before every test method, so each test starts on its own fresh temp directory
        // rather than a shared one.
        System.setProperty("kd.data.dir", dataDir.toString());
    }

    protected static void sql(String route, String statements) {
        // Passes no bind parameters, so statements must carry their values inline; several
        // statements may be joined with semicolons.
        DB.execute(DBRoute.of(route), statements, new Object[0]);
    }

    /** The rows of a query, each row's columns joined with "|". */
    protected static List<String> rows(String route, String query) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the data set even when building a row string throws.
        try (DataSet dataSet = DB.queryDataSet("test", DBRoute.of(route), query)) {
            for (Row row : dataSet) {
                // Columns are joined in the order the row's value map yields them. A null value
                // prints as "null", and a row with no columns gives an empty string.
                rows.add(row.getValues().values().stream().map(String::valueOf).reduce((a, b) -> a + "|" + b).orElse(""));
            }
        }
        return rows;
    }

    protected void store(String entity, String json) throws IOException {
        // Replaces any earlier file for the entity; the text is written as UTF-8.
        Files.write(dataDir.resolve(entity + ".json"), json.getBytes(StandardCharsets.UTF_8));
    }

    protected JSONArray stored(String entity) throws IOException {
        // Reads the whole file back; if the entity was never written, Files.readAllBytes throws.
        return JSON.parseArray(new String(Files.readAllBytes(dataDir.resolve(entity + ".json")), StandardCharsets.UTF_8));
    }
}
