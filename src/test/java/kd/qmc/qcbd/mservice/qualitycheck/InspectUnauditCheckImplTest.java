/*
 * Tests whether downstream bills of receipt bills may be un-audited. The configuration is keyed by
 * source entity and target entity joined by "||". Each clause gives a formula per handling mode,
 * evaluated with the receipt bill's qty. qcbd_qcpo records link receipt entries to entries of
 * inspection bills 1 and 2 and of purchase return bill 3. Inspection results hold qualified and
 * unqualified base quantities per receipt entry. An entry may be un-audited only when its start
 * quantity, minus the formula results, minus its own quantity, stays at zero or above. A bill may
 * be un-audited only when all its entries may.
 */
package kd.qmc.qcbd.mservice.qualitycheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.DataDirTest;
import kd.qmc.qcbd.business.commonmodel.mservice.MserviceResult;

class InspectUnauditCheckImplTest extends DataDirTest {

    /**
     * An empty handling-mode id makes the clause apply to any mode; it takes half the receipt
     * bill's qty.
     */
    private static final String QTY_HALF = "{'type':'inspectbill','prop':'qty','caluse':[{'handmodeid':'','caluseqty':'qty*0.5'}]}";

    @BeforeEach
    void inspectionData() throws Exception {
        // Receipt 903 has two entries, both linked to return bill 3 with handling mode 7001; the
        // other links carry mode 0.
        store("qcbd_qcpo", json("[" + inspObj(901, 911, 1, 11, 0) + "," + inspObj(902, 921, 2, 21, 0) + ","
            + inspObj(903, 931, 3, 31, 7001) + "," + inspObj(903, 932, 3, 32, 7001) + "]"));
        // These qty values feed the formulas: 40 for 901 and 902, and 0 for 903.
        store("pm_receiptbill", json("[{'id':901,'qty':40},{'id':902,'qty':40},{'id':903,'qty':0}]"));
        // Entry 931 has two result rows with different modes. The last row gives its mode as an
        // object with an id rather than a plain id.
        store("qcbd_inspresult", json("[{'srcbillid':901,'srcentryid':911,'qualifiedbaseqty':100},"
            + "{'srcbillid':902,'srcentryid':921,'qualifiedbaseqty':60,'unqualifiedbaseqty':40,'handmode':7002},"
            + "{'srcbillid':903,'srcentryid':931,'unqualifiedbaseqty':40,'handmode':7001},"
            + "{'srcbillid':903,'srcentryid':931,'unqualifiedbaseqty':10,'handmode':7002},"
            + "{'srcbillid':903,'srcentryid':932,'unqualifiedbaseqty':40,'handmode':{'id':7001}}]"));
        // These are the quantities of the target entries that are subtracted last: 70 and 50.
        store("qcp_incominginspct", json("[{'id':1,'matintoentity':[{'id':11,'basequaliqty':70}]},"
            + "{'id':2,'matintoentity':[{'id':21,'basequaliqty':50}]}]"));
        store("pm_purreturnbill", json("[{'id':3,'materialentry':[{'id':31,'baseqty':30},{'id':32,'baseqty':45}]}]"));
    }

    @Test
    void inspectionBillsStartFromTheQualifiedQuantity() {
        // 100 - 40*0.5 - 70 = 10 may; 60 - 40*0.5 - 50 = -10 may not
        assertEquals("{1=true[true], 2=false[false]}", check("qcp_incominginspct", QTY_HALF, 1L, 2L));
    }

    @Test
    void otherBillsStartFromTheUnqualifiedQuantityOfTheClauseModes() {
        // 40 (mode 7001 only) - 30 may, 40 - 45 may not: the bill is refused as a whole
        assertEquals("{3=false[true, false]}", check("pm_purreturnbill", "{'type':'returnbill','prop':'qty','caluse':"
            + "[{'handmodeid':'7002','caluseqty':'1000'},{'handmodeid':'7001','caluseqty':'qty'}]}", 3L));
    }

    @Test
    void mergeClauseAddsQualifiedAndUnqualified() {
        // 60 + 40 - 40*0.5 - 50 = 30
        assertEquals("{2=true[true]}", check("qcp_incominginspct",
            "{'type':'inspectbill','prop':'qty','caluse':[{'handmodeid':'7002','caluseqty':'qty*0.5','caluseqty_type':'merge_rbjs'}]}", 2L));
    }

    @Test
    void noConfigurationGivesNoEntriesAndABadFormulaFails() {
        // An empty configuration map gives success with an empty list, not one answer per bill.
        MserviceResult<JSONArray> none = new InspectUnauditCheckImpl().getUnauditAuthority("qcp", bills("qcp_incominginspct", 1L),
            Collections.emptyMap());
        assertEquals("0", none.getRetCode());
        assertEquals(0, none.getData().size());
        MserviceResult<JSONArray> bad = new InspectUnauditCheckImpl().getUnauditAuthority("qcp", bills("qcp_incominginspct", 1L),
            config("qcp_incominginspct", QTY_HALF.replace("qty*0.5", "qty*(")));
        assertEquals("-1", bad.getRetCode());
        assertTrue(bad.getRetMsg().contains("40*("));
    }

    /** Each bill as id=canUnAudit[canUnAudit of its entries]. */
    private static String check(String entity, String config, Long... ids) {
        MserviceResult<JSONArray> result = new InspectUnauditCheckImpl().getUnauditAuthority("qcp", bills(entity, ids),
            config(entity, config));
        // TreeMap sorts by bill id, so the printed string does not depend on answer order.
        Map<Long, String> byBill = new TreeMap<>();
        for (Object billObj : result.getData()) {
            JSONObject bill = (JSONObject) billObj;
            byBill.put(bill.getLong("billId"), bill.get("canUnAudit") + bill.getJSONArray("entryDetail").stream()
                .map(entry -> ((JSONObject) entry).get("canUnAudit")).collect(Collectors.toList()).toString());
        }
        return byBill.toString();
    }

    private static List<DynamicObject> bills(String entity, Long... ids) {
        // The service takes bills as DynamicObjects, loaded here by id from the stored entity
        // files.
        return Arrays.asList(BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity)));
    }

    private static Map<String, String> config(String entity, String config) {
        // The key is source entity, then "||", then target entity; the source here is always
        // pm_receiptbill.
        return Collections.singletonMap("pm_receiptbill||" + entity, json(config));
    }

    private static String inspObj(long srcBill, long srcEntry, long bill, long billEntry, long handMode) {
        // One link record: a receipt entry joined to one entry of a target bill with sequence 1
        // and a handling mode.
        return "{'srcentitynumber':'pm_receiptbill','srcbillid':" + srcBill + ",'srcentryid':" + srcEntry + ",'entryentity':[{"
            + "'ass_billid':" + bill + ",'ass_billentryid':" + billEntry + ",'ass_billentryseq':1,'ass_newhandmode':{'id':" + handMode + ",'number':'HM'}}]}";
    }

    private static String json(String text) {
        return text.replace('\'', '"');
    }
}
