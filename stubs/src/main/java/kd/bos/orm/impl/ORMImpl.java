package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

/**
 * Stand-in for the platform: query rows as plain objects with lower-case property names.
 */
public class ORMImpl implements ORM {

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (Row row : dataSet) {
            objects.addNew().getValues().putAll(row.getValues());
        }
        dataSet.close();
        return objects;
    }

    @Override
    public long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
