package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's entity store: each entity is the file {@code <kd.data.dir>/<entity>.json},
 * a JSON array of objects, read on first use. JSON objects are references, arrays of objects are entries,
 * whole numbers are Long and decimals BigDecimal. Queries give one row per combination of the entry rows
 * that the selected and filtered paths reach; a selected reference gives its id. An entity whose metadata names a
 * route and fields is read from its table on that route instead.
 */
public final class EntityStore {

    private static final Map<String, JSONArray> FILES = new HashMap<>();

    private EntityStore() {
    }

    public static File dataDir() {
        return new File(System.getProperty("kd.data.dir", "data")).getAbsoluteFile();
    }

    public static String resourceText(String name) {
        try (InputStream in = EntityStore.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized JSONArray records(String entity) {
        File file = new File(dataDir(), entity + ".json");
        return FILES.computeIfAbsent(file.getPath(), path -> {
            try {
                return file.exists() ? (JSONArray) JSON.parse(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8), Feature.OrderedField) : new JSONArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Copies of all stored objects of an entity; an entity whose metadata names a route is read from its table. */
    public static List<DynamicObject> loadAll(String entity) {
        JSONObject meta = EntityMetadataCache.metadata(entity);
        List<DynamicObject> objects = new ArrayList<>();
        for (Object record : meta != null && meta.containsKey("route") ? tableRecords(meta) : records(entity)) {
            objects.add((DynamicObject) fromJson(entity, record));
        }
        return objects;
    }

    /** The rows of the entity's table, each field read from the column that the metadata's "fields" names. */
    private static JSONArray tableRecords(JSONObject meta) {
        JSONArray records = new JSONArray();
        for (Row row : DB.queryDataSet(EntityStore.class.getName(), DBRoute.of(meta.getString("route")),
            "select * from " + meta.getString("table"))) {
            JSONObject record = new JSONObject(new LinkedHashMap<>());
            meta.getJSONObject("fields").forEach((field, column) -> record.put(field, row.get((String) column)));
            records.add(record);
        }
        return records;
    }

    /** Objects of which at least one row combination passes all filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject object : loadAll(entity)) {
            if (!query(object, new String[0][], filters).isEmpty()) {
                objects.add(object);
            }
        }
        return objects;
    }

    /** Plain rows; each field is a path, optionally followed by an alias. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String[]> selected = new ArrayList<>();
        for (String field : fields.split(",")) {
            selected.add(field.trim().split("\\s+"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (DynamicObject object : loadAll(entity)) {
            rows.addAll(query(object, selected.toArray(new String[0][]), filters));
        }
        return rows;
    }

    private static List<DynamicObject> query(DynamicObject object, String[][] selected, QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        Arrays.stream(selected).forEach(field -> paths.add(field[0]));
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            filter.collectFields(paths);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, DynamicObject> scope : combinations(object, paths)) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && filter.test(path -> value(object, scope, path));
            }
            if (pass) {
                DynamicObject row = new DynamicObject(new EntityType(object.getDataEntityType().getName(), null));
                for (String[] field : selected) {
                    Object value = value(object, scope, field[0]);
                    // a selected reference gives its id
                    row.set(field[field.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The entry rows chosen for each entry that a path reaches, one map per combination (an empty entry gives null). */
    private static List<Map<String, DynamicObject>> combinations(DynamicObject object, Collection<String> paths) {
        List<List<String>> chains = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = chain(object, path.split("\\.")[0]);
            for (int i = 1; chain != null && i <= chain.size(); i++) {
                if (!chains.contains(chain.subList(0, i))) {
                    chains.add(chain.subList(0, i));
                }
            }
        }
        chains.sort((a, b) -> a.size() - b.size());
        List<Map<String, DynamicObject>> scopes = new ArrayList<>();
        scopes.add(new HashMap<>());
        for (List<String> chain : chains) {
            String entry = chain.get(chain.size() - 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> scope : scopes) {
                DynamicObject owner = chain.size() == 1 ? object : scope.get(chain.get(chain.size() - 2));
                Object rows = owner == null ? null : owner.get(entry);
                List<DynamicObject> list = rows instanceof DynamicObjectCollection ? (List<DynamicObject>) rows : new ArrayList<>();
                if (list.isEmpty()) {
                    list = new ArrayList<>();
                    list.add(null);
                }
                for (DynamicObject row : list) {
                    Map<String, DynamicObject> copy = new HashMap<>(scope);
                    copy.put(entry, row);
                    next.add(copy);
                }
            }
            scopes = next;
        }
        return scopes;
    }

    /** The entry keys from the object down to the entry named key, or null when key is no entry. */
    private static List<String> chain(DynamicObject object, String key) {
        for (Map.Entry<String, Object> property : object.getValues().entrySet()) {
            if (!(property.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            if (property.getKey().equals(key)) {
                return new ArrayList<>(Arrays.asList(key));
            }
            for (DynamicObject row : (DynamicObjectCollection) property.getValue()) {
                List<String> chain = chain(row, key);
                if (chain != null) {
                    chain.add(0, property.getKey());
                    return chain;
                }
            }
        }
        return null;
    }

    private static Object value(DynamicObject object, Map<String, DynamicObject> scope, String path) {
        String[] keys = path.split("\\.");
        int i = scope.containsKey(keys[0]) ? 1 : 0;
        DynamicObject current = i == 1 ? scope.get(keys[0]) : object;
        for (; current != null && i < keys.length - 1; i++) {
            current = current.getDynamicObject(keys[i]);
        }
        return current == null ? null : i == keys.length ? current.getPkValue() : current.get(keys[keys.length - 1]);
    }

    /** Stores the objects of one entity (replacing those with the same id) and writes its file. */
    public static synchronized void save(String entity, List<DynamicObject> objects) {
        JSONArray records = records(entity);
        for (DynamicObject object : objects) {
            JSONObject json = (JSONObject) toJson(object);
            int at = -1;
            for (int i = 0; i < records.size() && at < 0; i++) {
                at = String.valueOf(object.getPkValue()).equals(String.valueOf(records.getJSONObject(i).get("id"))) ? i : -1;
            }
            if (at < 0) {
                records.add(json);
            } else {
                records.set(at, json);
            }
        }
        try {
            dataDir().mkdirs();
            Files.write(new File(dataDir(), entity + ".json").toPath(),
                JSON.toJSONString(records, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object fromJson(String key, Object value) {
        if (value instanceof JSONObject) {
            DynamicObject object = new DynamicObject(new EntityType(key, null));
            ((JSONObject) value).forEach((name, item) -> object.set(name, fromJson(name, item)));
            return object;
        }
        if (value instanceof JSONArray && ((JSONArray) value).stream().allMatch(item -> item instanceof JSONObject)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(key);
            ((JSONArray) value).forEach(item -> rows.add((DynamicObject) fromJson(key, item)));
            return rows;
        }
        if (value instanceof Integer || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        return value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0 ? ((BigDecimal) value).longValueExact() : value;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(new LinkedHashMap<>());
            ((DynamicObject) value).getValues().forEach((name, item) -> json.put(name, toJson(item)));
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        return value;
    }
}
