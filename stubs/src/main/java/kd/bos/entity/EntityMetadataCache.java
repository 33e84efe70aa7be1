package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.EntityStore;

/**
 * Stand-in for the platform: entity metadata from the resource metadata.json
 * ({"entity": {"table": ..., "app": ..., "entries": {"entry": "table"}}}); an unknown entity has only its name.
 */
public class EntityMetadataCache {

    private static JSONObject metadata;

    public static synchronized MainEntityType getDataEntityType(String entity) {
        if (metadata == null) {
            metadata = JSON.parseObject(EntityStore.resourceText("metadata.json"));
        }
        JSONObject meta = metadata.getJSONObject(entity);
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
}
