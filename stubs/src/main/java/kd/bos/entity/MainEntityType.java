package kd.bos.entity;

import java.util.Map;

/**
 * Stand-in for the platform: an entity's metadata (table, app and entries), read by EntityMetadataCache.
 */
public class MainEntityType extends EntityType {

    private final String bizAppNumber;

    private final Map<String, EntityType> allEntities;

    public MainEntityType(String name, String alias, String bizAppNumber, Map<String, EntityType> allEntities) {
        super(name, alias);
        this.bizAppNumber = bizAppNumber;
        this.allEntities = allEntities;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
