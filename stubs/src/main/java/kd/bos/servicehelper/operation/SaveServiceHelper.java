package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.stub.EntityStore;

/**
 * Stand-in for the platform: gives new objects and new entry rows an id, stores them and writes each entity's file.
 */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        Arrays.stream(objects).forEach(SaveServiceHelper::giveIds);
        Map<String, List<DynamicObject>> byEntity = Arrays.stream(objects)
            .collect(Collectors.groupingBy(o -> o.getDataEntityType().getName(), LinkedHashMap::new, Collectors.toList()));
        byEntity.forEach(EntityStore::save);
        return objects;
    }

    private static void giveIds(DynamicObject object) {
        if (object.getLong("id") == 0) {
            object.set("id", DB.genLongId(object.getDataEntityType().getName()));
        }
        object.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
            .forEach(rows -> ((DynamicObjectCollection) rows).forEach(SaveServiceHelper::giveIds));
    }
}
