package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

/**
 * Stand-in for the platform: copies of whole stored objects from the entity store (the field list is ignored).
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        return load(type.getName(), "id", new QFilter("id", "in", ids).toArray());
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> objects = EntityStore.load(entity, filters);
        return objects.toArray(new DynamicObject[0]);
    }

    /**
     * No cache here: each call rereads the store, whereas the platform's helper can answer from
     * its cache.
     */
    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        DynamicObject[] objects = load(entity, "id", new QFilter("id", "=", id).toArray());
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
