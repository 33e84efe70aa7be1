/*
 * Tests the inspection plan upgrade. It maps old business types to new ones, writes dimension rows
 * to t_qcbd_pro_mulpmd and links scheme details to standard entries. It records
 * insppro_biztype_updata only in a run whose steps succeed. The setup gives plans 1 to 5 the old
 * types 0, 4, X9, 1 and Z, and gives plan 1 the entries 11 and 12 on standards 50 and 60.
 */
package kd.qmc.qcbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.qmc.qcbd.DataDirTest;

class InspectProServiceImplTest extends DataDirTest {

    private static final String DIMENSIONS = "select fid,count(*) from t_qcbd_pro_mulpmd group by fid order by fid";

    @BeforeEach
    void plans() {
        // Details 111 and 112 have third values 1 and 3, and standard entries 502 and 501 have 1
        // and 9. The expected links pair them in that order.
        sql("qmc", "INSERT INTO t_qcbd_inspectpro (fid,fbizstypeid) VALUES (1,'0'),(2,'4'),(3,'X9'),(4,'1'),(5,'Z');"
            + "INSERT INTO t_qcbd_inspro_ent VALUES (1,11,50),(1,12,60);"
            + "INSERT INTO t_qcbd_schemeproj (fentryid,fdetailid,fseq,fcheckitemsid,fcheckcontent) VALUES (11,111,1,7,'d'),(11,112,3,7,'d'),"
            + "(12,121,1,7,'d');"
            + "INSERT INTO t_qcbd_inspectionstdentry VALUES (50,501,9,7,'d'),(50,502,1,7,'d')");
    }

    @Test
    void repairsBizTypeDimensionsAndStandardEntries() throws Exception {
        store("qcbd_sysconfig", ("[{'id':1597180334154288128,'entryentity':[]},"
            + "{'number':'insppro_biztype_reflex_E','entryentity':[{'attrkey':'0','attrvalue':'1570894272322863104'}]},"
            + "{'number':'inspectpro_matchtype_E','entryentity':[{'attrkey':'bizMatWithSup','attrvalue':'0'},"
            + "{'attrkey':'bizMatNoSup','attrvalue':'4'},{'attrkey':'bizTec','attrvalue':'X9'}]},"
            + "{'number':'inspectpro_dimen_E','entryentity':[{'attrkey':'X9','attrvalue':'mat'}]}]").replace('\'', '"'));
        // A second run must change nothing, so every check below also covers a repeated upgrade.
        for (int run = 0; run < 2; run++) {
            new InspectProServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        }
        // Plan 1's old type 0 gets its new type from the reflex parameter. Plan 2's type 4 has no
        // mapping and stays 0.
        assertEquals(Arrays.asList("1|1570894272322863104", "2|0"),
            rows("qmc", "select fid,fbiztypeid from t_qcbd_inspectpro where fid < 3 order by fid"));
        // from the parameter: 0 with supplier, 4 material only, X9 routing with material; 1 by the built-in switch
        assertEquals(Arrays.asList("1|3", "2|2", "3|5", "4|2"), rows("qmc", DIMENSIONS));
        // standard 60 has no detail entries: its entry keeps 0, the others are repaired
        assertEquals(Arrays.asList("111|502", "112|501", "121|0"), rows("qmc", "select fdetailid,fstdentryid from t_qcbd_schemeproj"));
        assertEquals(Collections.singletonList("insppro_biztype_updata|1"), rows("qmc", "select * from t_qcbd_repairstatus"));
        // The business type config record, the one with the fixed id, gains a first row keyed 0,
        // which is the old type that was mapped.
        assertEquals("0", stored("qcbd_sysconfig").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).get("attrkey"));
    }

    @Test
    void aFailedStepIsNotMarkedDone() throws Exception {
        // a match-type parameter without bizMatNoSup and bizTec cannot give dimensions
        store("qcbd_sysconfig", "[{\"number\":\"inspectpro_matchtype_E\",\"entryentity\":[{\"attrkey\":\"bizMatWithSup\",\"attrvalue\":\"0\"}]}]");
        // Each step returns its own result, so it can be checked alone before the full run.
        assertEquals(false, new InspectProServiceImpl().repairDimen(new UpgradeResult(), "", null, null).isSuccess());
        // nor is there the business type config record, so saving the new business types fails too
        assertEquals(false, new InspectProServiceImpl().repairBiztypeValueExtend(new UpgradeResult()).isSuccess());
        // The full run meets the same failures and writes no status row.
        new InspectProServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        assertEquals(0, rows("qmc", "select * from t_qcbd_repairstatus").size());
    }

    @Test
    void fullPagesThatRepairNothingEndTheLoops() {
        // Type Z gets no dimensions, and standard 60 of entry 12 has no entries. So each of these
        // 100,000 plans and details is a row that cannot be repaired.
        sql("qmc", "INSERT INTO t_qcbd_inspectpro (fid,fbizstypeid) SELECT X,'Z' FROM SYSTEM_RANGE(100,100099);"
            + "INSERT INTO t_qcbd_schemeproj (fentryid,fdetailid) SELECT 12,X FROM SYSTEM_RANGE(200,100199)");
        // The preemptive timeout turns a loop that keeps reading such full pages into a failure
        // instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            new InspectProServiceImpl().repairProjEntryStdid(new UpgradeResult());
            new InspectProServiceImpl().repairDimen(new UpgradeResult(), "Z", null, null);
        });
    }

    @Test
    void withoutParameterDimensionsFollowTheBuiltInSwitch() {
        // Without the parameter, plan 2 (type 4) gets 4 rows instead of 2 and plan 3 (X9) gets
        // none. Plan 5 (Z) gets none either way.
        UpgradeResult result = new InspectProServiceImpl().repairDimen(new UpgradeResult(), "", null, null);
        assertEquals(true, result.isSuccess());
        assertEquals(Arrays.asList("1|3", "2|4", "4|2"), rows("qmc", DIMENSIONS));
    }
}
