/*
 * Tests the inspection-object upgrade. It fills finspfirstentrykey and fentrynumber on
 * quality-order entries that point at inspection bill entries. Source entry 11, with a third value
 * of 0 and a fourth of '0', is relinked. Entry 12 (5) and entry 13 ('1') are not, and row 4, which
 * points at qcp_inspecapply, is left as well.
 */
package kd.qmc.qcbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;

class InspobjUpgradeServiceImplTest extends DataDirTest {

    @BeforeEach
    void entries() {
        sql("qmc", "INSERT INTO t_qcp_inspentry VALUES (1,11,0,'0'),(1,12,5,'0'),(1,13,0,'1');"
            + "INSERT INTO t_qcbd_qcpo_entry (fentryid,fentitynumberid,fbillentryid) VALUES "
            + "(1,'qcp_incominginspct',11),(2,'qcp_incominginspct',12),(3,'qcp_incominginspct',13),(4,'qcp_inspecapply',11);"
            + "INSERT INTO t_qcpp_inspentry VALUES (2,21,0,'0');"
            + "INSERT INTO t_qcbd_qcppo_entry (fentryid,fentitynumberid,fbillentryid) VALUES (5,'qcpp_manuinspec',21)");
    }

    @Test
    void relinksEntriesWithoutJoinQtyOrSecondCheck() {
        new InspobjUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        // The key is matintoentity_ followed by the source entry id. Rows that are left alone read
        // as a single space.
        assertEquals(Arrays.asList("1|matintoentity_11|matintoentity", "2| | ", "3| | ", "4| | "),
            rows("qmc", "select fentryid,finspfirstentrykey,fentrynumber from t_qcbd_qcpo_entry order by fentryid"));
        assertEquals(Collections.singletonList("matintoentity_21"), rows("qmc", "select finspfirstentrykey from t_qcbd_qcppo_entry"));
    }

    @Test
    void skipsATableWithoutTheKeyColumn() {
        // Dropping the key column of one table must not stop the other: t_qcbd_qcpo_entry gets no
        // entry numbers, while t_qcbd_qcppo_entry is still relinked.
        sql("qmc", "ALTER TABLE t_qcbd_qcpo_entry DROP COLUMN finspfirstentrykey");
        new InspobjUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        assertEquals(Collections.singletonList(" "), rows("qmc", "select distinct fentrynumber from t_qcbd_qcpo_entry"));
        assertEquals(Collections.singletonList("matintoentity_21"), rows("qmc", "select finspfirstentrykey from t_qcbd_qcppo_entry"));
    }
}
