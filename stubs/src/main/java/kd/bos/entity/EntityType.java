package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform: an entity or entry type, its key and its table.
 */
public class EntityType {

    private final String name;

    private final String alias;

    private final Collection<String> propertyNames;

    public EntityType(String name, String alias) {
        this(name, alias, new ArrayList<>());
    }

    /** A type whose properties are the given names (a data object's type is its keys). */
    public EntityType(String name, String alias, Collection<String> propertyNames) {
        this.name = name;
        this.alias = alias;
        this.propertyNames = propertyNames;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        new ArrayList<>(propertyNames).forEach(name -> properties.add(() -> name));
        return properties;
    }
}
