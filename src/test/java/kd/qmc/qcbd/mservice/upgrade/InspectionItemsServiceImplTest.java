/*
 * Tests that items stored with an entry count of 0 get the number of their entry rows. A nonzero
 * count is kept even when it disagrees: item 4 keeps 5 though it has one entry, and item 3, with
 * no entries, stays 0.
 */
package kd.qmc.qcbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;

class InspectionItemsServiceImplTest extends DataDirTest {

    @Test
    void recountsItemsStoredWithZero() {
        sql("qmc", "INSERT INTO t_qcbd_inspectionitems VALUES (1,0),(2,0),(3,0),(4,5);"
            + "INSERT INTO t_qcbd_inspecitems_entry VALUES (1,11),(1,12),(2,21),(2,22),(2,23),(4,41)");
        new InspectionItemsServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        assertEquals(Arrays.asList("1|2", "2|3", "3|0", "4|5"),
            rows("qmc", "select fid,fitementryqty from t_qcbd_inspectionitems order by fid"));
    }
}
