package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

/**
 * Stand-in for the platform: plain rows from the entity store, one per combination of the entry rows that the selected and
 * filtered paths reach, named by path or alias.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return EntityStore.query(entity, fields, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.load(entity, filters).isEmpty();
    }
}
