/*
 * Tests the transaction-type upgrade. It fills ftransactypeid on quality bills from their business
 * type and join-inspection flag, and creates a type with its group and language rows for a
 * business type that has none. It runs as a full upgrade, through executeAccurate for chosen ids
 * and through executeStd per app. A bill whose flag finds no type keeps 0.
 */
package kd.qmc.qcbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.qmc.qcbd.DataDirTest;

class TransacTypeServiceImplTest extends DataDirTest {

    /**
     * The standard business type; transaction type 77 already covers its join flag 0.
     */
    private static final String STD = "959929179238017024";

    /**
     * A custom business type with no transaction type; the reflex parameter maps X9 to it.
     */
    private static final String CUSTOM = "1402000000000000001";

    private static final String APPLIES = "select fid,ftransactypeid from t_qcp_inspecapply order by fid";

    @BeforeEach
    void bills() throws Exception {
        // All bills belong to org 9. Applies 1 and 3 use the standard type with join flags 0 and
        // 1, and apply 2 uses the custom type. Bad-handling bill 10 has no join flag and reaches
        // inspection 20 through its entry. The result rows name apply 1 and bill 10 by id text.
        sql("qmc", "INSERT INTO t_qcbd_biztype VALUES (" + STD + ",'qcp-001','Purchase'),(" + CUSTOM + ",'qcp-900','Custom');"
            + "INSERT INTO T_QCBD_TRANSACTYPE (FID,FNUMBER,FBIZTYPEID,FJOININSPECTFLAG,FINSPITEMMODFLG) VALUES (77,'SW_001'," + STD + ",'0','0');"
            + "INSERT INTO t_qcp_inspecapply (fid,forgid,fbiztypeid,fjoininspectflag) VALUES (1,9," + STD + ",'0'),(2,9," + CUSTOM
            + ",'0'),(3,9," + STD + ",'1');"
            + "INSERT INTO t_qcp_incominginspct (fid,forgid,fbiztypeid,ftransactypeid,fjoininspectflag) VALUES (20,9," + STD + ",77,'0');"
            + "INSERT INTO t_qcp_baddeal (fid,forgid,fbiztypeid) VALUES (10,9," + STD + ");"
            + "INSERT INTO t_qcp_baddeal_entry VALUES (10,101,'qcp_incominginspct',20);"
            + "INSERT INTO t_qcp_inspresult VALUES (1,'qcp_inspecapply','1',0),(2,'qcp_baddeal','10',0)");
        store("qcbd_sysconfig", ("[{'number':'insppro_biztype_reflex_E','entryentity':[{'attrkey':'X9','attrvalue':'" + CUSTOM + "'}]},"
            + "{'number':'inspectpro_matchtype_E','entryentity':[{'attrkey':'bizMatWithSup','attrvalue':'0'},"
            + "{'attrkey':'bizMatNoSup','attrvalue':'X9'},{'attrkey':'bizTec','attrvalue':'4'}]}]").replace('\'', '"'));
    }

    @Test
    void fillsTransactionTypesAndCreatesOneForACustomBizType() {
        // An inspection plan row makes this an existing customer. Without one, as in
        // newCustomerIsOnlyMarkedDone, no bill changes.
        sql("qmc", "INSERT INTO t_qcbd_inspectpro (fid) VALUES (1)");
        new TransacTypeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "1.0_qcp_transactype.sql");
        // The created type is looked up by its number, since its id is generated.
        String created = rows("qmc", "select fid from t_qcbd_transactype where fnumber = 'ZDYSW_001'").get(0);
        // the standard business type with join flag 1 has no type and gets none
        assertEquals(Arrays.asList("1|77", "2|" + created, "3|0"), rows("qmc", APPLIES));
        // the bad-handling bill takes join flag 0 from its source inspection bill
        assertEquals(Collections.singletonList("10|77"), rows("qmc", "select fid,ftransactypeid from t_qcp_baddeal"));
        // Each result row takes the type of the bill it names, so apply 1 and bill 10 both give
        // 77.
        assertEquals(Arrays.asList("1|77", "2|77"), rows("qmc", "select fid,ftransactypeid from t_qcp_inspresult order by fid"));
        // The new type is named after the business type with _001 added. It sits in a group
        // numbered like the business type, qcp-900.
        assertEquals(Collections.singletonList("Custom_001|qcp-900|" + CUSTOM), rows("qmc", "select t.fname,g.fnumber,t.fbiztypeid "
            + "from t_qcbd_transactype t join t_qcbd_transactypegrp g on t.fgroupid = g.fid where t.fid = " + created));
        // The two language tables and t_qcbd_tra_mulpmd are each expected to hold two rows.
        assertEquals(Arrays.asList("2", "2", "2"), rows("qmc", "select count(*) from t_qcbd_transactype_l union all "
            + "select count(*) from t_qcbd_transactypegrp_l union all select count(*) from t_qcbd_tra_mulpmd"));
        assertEquals(Collections.singletonList("transactype_updata|1"), rows("qmc", "select * from t_qcbd_repairstatus"));
    }

    @Test
    void executeAccurateRepairsOnlyTheGivenBills() {
        Map<String, Object> params = new HashMap<>();
        // dataid_tag lists the comma-separated ids of the entity named by entryobjectid. Apply 2
        // is not listed, so it stays 0 even though a type could be made for it.
        params.put("dataid_tag", "1,3");
        params.put("entryobjectid", "qcp_inspecapply");
        assertTrue(new TransacTypeServiceImpl().executeAccurate(params).isSuccess());
        assertEquals(Arrays.asList("1|77", "2|0", "3|0"), rows("qmc", APPLIES));
    }

    @Test
    void aTypeThatCannotBeCreatedFailsTheRepair() {
        // Without its business type row the custom type cannot be made, and the error text names
        // the business type id.
        sql("qmc", "DELETE FROM t_qcbd_biztype WHERE fid = " + CUSTOM);
        Map<String, Object> params = new HashMap<>();
        params.put("dataid_tag", "2");
        params.put("entryobjectid", "qcp_inspecapply");
        UpgradeResult result = new TransacTypeServiceImpl().executeAccurate(params);
        assertEquals(false, result.isSuccess());
        assertTrue(result.getErrorInfo().contains(CUSTOM));
    }

    @Test
    void aFullPageOfBillsWithoutATypeEndsTheLoop() {
        // The 100,000 applies have the standard type and join flag 1, so none can get a type and
        // they fill whole pages.
        sql("qmc", "INSERT INTO t_qcbd_inspectpro (fid) VALUES (1);"
            + "INSERT INTO t_qcp_inspecapply (fid,forgid,fbiztypeid,fjoininspectflag) SELECT X,9," + STD + ",'1' FROM SYSTEM_RANGE(100,100099)");
        // The timeout fails the test if the loop keeps rereading those pages; apply 1 must still
        // be repaired.
        assertTimeoutPreemptively(Duration.ofSeconds(60),
            () -> new TransacTypeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "1.0_qcp_transactype.sql"));
        assertEquals("1|77", rows("qmc", APPLIES).get(0));
    }

    @Test
    void executeStdCollectsTheErrorsOfEveryApp() {
        // Breaks two apps: one loses its table and the other loses its ftransactypeid column.
        sql("qmc", "DROP TABLE t_qcpp_manuinspec; ALTER TABLE t_qcnp_invbalinspec DROP COLUMN ftransactypeid");
        UpgradeResult result = new TransacTypeServiceImpl().executeStd();
        assertEquals(false, result.isSuccess());
        // Both failures appear in one error text, so executeStd goes on past a failing app.
        assertTrue(result.getErrorInfo().contains("t_qcpp_manuinspec") && result.getErrorInfo().contains("t_qcnp_invbalinspec"));
        // the apps without errors are still repaired
        assertEquals("1|77", rows("qmc", APPLIES).get(0));
        // A run with errors writes no status row.
        assertEquals(0, rows("qmc", "select * from t_qcbd_repairstatus").size());
    }

    @Test
    void newCustomerIsOnlyMarkedDone() {
        // With no inspection plan row, no bill changes, yet the status is still written as done.
        new TransacTypeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "1.0_qcp_transactype.sql");
        assertEquals(Arrays.asList("1|0", "2|0", "3|0"), rows("qmc", APPLIES));
        assertEquals(Collections.singletonList("transactype_updata|1"), rows("qmc", "select * from t_qcbd_repairstatus"));
    }
}
