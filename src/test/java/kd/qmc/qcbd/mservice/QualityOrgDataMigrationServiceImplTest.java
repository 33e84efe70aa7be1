/*
 * Tests moving quality groups and their entries from the qmc tables into the operator-group tables
 * on route sys, with localized names. Setup stores QG01 and QG02 with status C and QG03 with
 * status A on qmc, and Alice, Bob and Carol as their entries. On sys it stores SALES with id 1 and
 * entry id 11, and QG02 with id 9 in the same create org 100. The tests check that the upgrade
 * hook moves status C groups once, and that a failed insert leaves source rows unmarked so the
 * next run retries. They also check that manual migration moves only the ids given.
 */
package kd.qmc.qcbd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;

class QualityOrgDataMigrationServiceImplTest extends DataDirTest {

    /**
     * "fid = 1" becomes a true/false column, showing which group kept id 1. Groups not written by
     * the migration show null status and data share.
     */
    private static final String GROUPS = "select fnumber,fname,fstatus,fgroupdatashare,fid = 1 from t_bd_operatorgroup order by fnumber";

    /**
     * "fentryid = 11" likewise shows which entry kept entry id 11.
     */
    private static final String ENTRIES = "select g.fnumber,e.foperatorname,e.fentryid = 11 from t_bd_operatorgroupentry e "
        + "join t_bd_operatorgroup g on e.fid = g.fid order by e.foperatorname";

    /**
     * Unions group names with entry names so both localized tables are checked in one list ordered
     * by the first column.
     */
    private static final String NAMES = "select g.fnumber,l.fname from t_bd_operatorgroup_l l join t_bd_operatorgroup g on l.fid = g.fid "
        + "union all select e.foperatorname,l.fopergrpname from t_bd_operatorgroupentry_l l "
        + "join t_bd_operatorgroupentry e on l.fentryid = e.fentryid order by 1";

    @BeforeEach
    void groups() {
        sql("qmc", "INSERT INTO T_QCBD_QUALITYORGTPL (FID,FNUMBER,FNAME,FSTATUS,FCREATEORGID) VALUES "
            + "(1,'QG01','Incoming','C',100),(2,'QG02','Line','C',100),(3,'QG03','Draft','A',100);"
            + "INSERT INTO T_QCBD_QUALITYORGTPL_L VALUES ('L1',1,'zh_CN','Incoming',' '),('L2',2,'zh_CN','Line',' ');"
            + "INSERT INTO T_QCBD_QUALITYORGENTRY (FID,FENTRYID,FOPERATORNAME) VALUES (1,11,'Alice'),(2,21,'Bob'),(3,31,'Carol');"
            + "INSERT INTO T_QCBD_QUALITYORGENTRY_L VALUES ('E1',11,'zh_CN','Alice','Incoming team')");
        sql("sys", "INSERT INTO T_BD_OPERATORGROUP (FID,FNUMBER,FNAME,FCREATEORGID) VALUES (1,'SALES','Sales',100),(9,'QG02','Other',100);"
            + "INSERT INTO T_BD_OPERATORGROUPENTRY (FID,FENTRYID,FOPERATORNAME) VALUES (1,11,'Sam')");
    }

    @Test
    void movesApprovedGroupsOnce() {
        for (int run = 0; run < 2; run++) {
            // The second run must find both groups already moved and add nothing.
            new QualityOrgDataMigrationServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        }
        // QG01 collides by id and gets a new one, QG02 collides by number in the same create org
        assertEquals(Arrays.asList("QG01|Incoming|C|0|false", "QG02|Other|null|null|false", "QMC_QG02|Line|C|0|false",
            "SALES|Sales|null|null|true"), rows("sys", GROUPS));
        // Each entry follows its group to its new number. Alice's entry is renumbered because
        // SALES's Sam already holds entry id 11.
        assertEquals(Arrays.asList("QG01|Alice|false", "QMC_QG02|Bob|false", "SALES|Sam|true"), rows("sys", ENTRIES));
        // Only rows that had localized names on qmc get them on sys; Bob has none, so no row for
        // him.
        assertEquals(Arrays.asList("Alice|Incoming team", "QG01|Incoming", "QMC_QG02|Line"), rows("sys", NAMES));
    }

    @Test
    void aFailedInsertLeavesTheGroupsToTheNextRun() {
        // Without this column, inserting the migrated groups fails.
        sql("sys", "ALTER TABLE T_BD_OPERATORGROUP DROP COLUMN FGROUPDATASHARE");
        new QualityOrgDataMigrationServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        // Both status C groups and their entries still show source id 0, so the failed run marked
        // nothing as moved.
        assertEquals(Arrays.asList("0|0", "0|0"), rows("qmc", "select t.fsrcid,e.fsrcentryid "
            + "from t_qcbd_qualityorgtpl t join t_qcbd_qualityorgentry e on e.fid = t.fid where t.fstatus = 'C'"));
        sql("sys", "ALTER TABLE T_BD_OPERATORGROUP ADD COLUMN FGROUPDATASHARE CHAR(1)");
        new QualityOrgDataMigrationServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        // With the column restored, the next run moves both groups: 2 existing plus 2 moved gives
        // 4.
        assertEquals(4, rows("sys", GROUPS).size());
    }

    @Test
    void migrationMovesOnlyTheGivenIds() {
        // Id 3 is QG03, which has status A; manual migration moves it anyway and leaves QG01 and
        // QG02 on qmc.
        new QualityOrgDataMigrationServiceImpl().migration(new ArrayList<>(Collections.singletonList(3L)));
        // QG03 keeps its number because nothing on sys collides with it.
        assertEquals(Arrays.asList("QG02|Other|null|null|false", "QG03|Draft|A|0|false", "SALES|Sales|null|null|true"),
            rows("sys", GROUPS));
        assertEquals(Arrays.asList("QG03|Carol|false", "SALES|Sam|true"), rows("sys", ENTRIES));
    }
}
