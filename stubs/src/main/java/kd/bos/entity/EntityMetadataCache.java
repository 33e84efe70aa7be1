package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.EntityStore;

/**
 * Stand-in for the platform: entity metadata from the resource metadata.json
 * ({"entity": {"table": ..., "app": ..., "entries": {"entry": "table"}}}; a "route" and "fields" (field to column) make the
 * entity store read the table); an unknown entity has only its name.
 */
public class EntityMetadataCache {

    private static JSONObject metadata;

    public static MainEntityType getDataEntityType(String entity) {
        JSONObject meta = metadata(entity);
        Map<String, EntityType> entries = new HashMap<>(4);
        if (meta == null) {
            return new MainEntityType(entity, null, null, entries);
        }
        JSONObject entryTables = meta.getJSONObject("entries");
        if (entryTables != null) {
            entryTables.forEach((key, table) -> entries.put(key, new EntityType(key, (String) table)));
        }
        return new MainEntityType(entity, meta.getString("table"), meta.getString("app"), entries);
    }

    /** The entity's entry in metadata.json, or null. */
    public static synchronized JSONObject metadata(String entity) {
        if (metadata == null) {
            metadata = JSON.parseObject(EntityStore.resourceText("metadata.json"));
        }
        return metadata.getJSONObject(entity);
    }
}
