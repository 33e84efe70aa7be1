/*
 * Tests the route upgrade. It links each quality route entry in qmc to an operation entry of a
 * route in scm and to that operation's source entry.
 */
package kd.qmc.qcbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;

class QmcRouteServiceImplTest extends DataDirTest {

    private static final String LINKS = "select fentryid,frouteprocentryid,fsrcopentryid from t_qcbd_rproentry order by fentryid";

    @BeforeEach
    void routes() {
        sql("qmc", "INSERT INTO t_qcbd_qroute VALUES (1,'A'),(2,'B');"
            + "INSERT INTO t_qcbd_rproentry (fid,fentryid,fparentid,foperationno) VALUES (1,11,'P1','op10'),(1,12,'P1','OP20'),(2,21,'P1','OP10')");
        sql("scm", "INSERT INTO t_pdm_routeoperation VALUES (1,91,'P1','OP10',81),(1,92,'p1','OP20',0),(2,93,'P1','OP10',0)");
    }

    @Test
    void linksQualityRouteEntriesToOperations() {
        new QmcRouteServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        // Matches ignore case here: op10 finds OP10 and p1 finds P1. A source of 0 gives the
        // operation entry itself, so 12 gets 92 twice. Entry 21 stays unlinked.
        assertEquals(Arrays.asList("11|91|81", "12|92|92", "21|0|0"), rows("qmc", LINKS));
    }

    @Test
    void withoutSourceColumnTakesTheOperationEntry() {
        // Without the source column, each linked entry takes its operation entry as its source.
        sql("scm", "ALTER TABLE t_pdm_routeoperation DROP COLUMN fsrcopentryid");
        new QmcRouteServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        assertEquals(Arrays.asList("11|91|91", "12|92|92", "21|0|0"), rows("qmc", LINKS));
    }
}
