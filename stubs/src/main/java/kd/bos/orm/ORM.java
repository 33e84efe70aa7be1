package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMImpl;

/**
 * Stand-in for the platform: the ORM.
 */
public interface ORM {

    static ORM create() {
        return new ORMImpl();
    }

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet);

    long[] genLongIds(String table, int count);
}
