package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;

/**
 * Stand-in for the platform: a data object is a property map plus its type (the entity or entry key).
 * A reference is a nested DynamicObject, an entry is a DynamicObjectCollection.
 */
public class DynamicObject {

    private final EntityType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    /** The object's entity (or entry) key and table; its properties are the object's keys. */
    public EntityType getDataEntityType() {
        return new EntityType(type.getName(), type.getAlias(), values.keySet());
    }

    /** The stored properties, for the stand-in's store. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String key) {
        if (!values.containsKey(key) && key.endsWith("_id")) {
            // x_id reads the id of reference x
            DynamicObject ref = getDynamicObject(key.substring(0, key.length() - 3));
            return ref == null ? null : ref.getPkValue();
        }
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String key) {
        BigDecimal value = number(key);
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String key) {
        BigDecimal value = number(key);
        return value == null ? 0 : value.intValue();
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal value = number(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        if (value == null || value instanceof DynamicObject || "".equals(value)) {
            return (DynamicObject) (value instanceof DynamicObject ? value : null);
        }
        // a scalar stands for the reference {id: value}
        DynamicObject ref = new DynamicObject(new EntityType(key, null));
        ref.set("id", value);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(key);
            values.put(key, value);
        }
        return (DynamicObjectCollection) value;
    }

    private BigDecimal number(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return value == null || value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
