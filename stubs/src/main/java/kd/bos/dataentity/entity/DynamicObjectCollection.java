package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

/**
 * Stand-in for the platform: the rows of an entry.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entryKey;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(String entryKey) {
        this.entryKey = entryKey;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new EntityType(entryKey, null));
        add(row);
        return row;
    }
}
