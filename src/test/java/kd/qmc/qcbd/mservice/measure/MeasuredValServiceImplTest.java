/*
 * Tests saving measured values into an incoming inspection bill, and the results recomputed after
 * each save. The bill's only material row has range item P-DIAM from -2 to 0 and qualitative item
 * P-LOOK with standard Y. Each test chooses P-LOOK's match flag and the row's acstr. Each saved
 * value names its bill, row, item and sample. After saving, the test reads back, per sample and
 * per item, the judgement of each value and the unqualified counts, plus the row's overall result.
 */
package kd.qmc.qcbd.mservice.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;
import kd.qmc.qcbd.business.commonmodel.mservice.MserviceResult;

class MeasuredValServiceImplTest extends DataDirTest {

    private static final long BILL = 1396000000000000001L;

    private static final long ROW = 1396000000000000011L;

    private static final long SAMPLE = 1397000000000000001L;

    @Test
    void savesMeasuredValuesAndRefreshesResults() throws Exception {
        storeBill("=", "0");
        // Sample 0: -1.5 is in range and Y matches. Sample 1: 9.8 is out of range and Y matches.
        assertEquals("0", save(value("P-DIAM", 0, "-1.5"), value("P-DIAM", 1, "9.8"), value("P-LOOK", 0, "Y"),
            value("P-LOOK", 1, "Y")).getRetCode());
        JSONObject row = materialRow();
        // Judgements follow save order: -1.5 Y, 9.8 N, then both P-LOOK values Y.
        assertEquals("[Y, N, Y, Y]", column(row, "submeasuredvalentity", "measuredval_judge"));
        // Sample 0 passes every item, while sample 1 fails on P-DIAM.
        assertEquals("[Y, N]", column(row, "subsampleresentity", "sampresult"));
        // Item results follow item order: P-DIAM has a failed sample and gets N; P-LOOK gets Y.
        assertEquals("[N, Y]", column(row, "inspsubentity", "projresult"));
        // One unqualified sample for P-DIAM and none for P-LOOK.
        assertEquals("[1, 0]", column(row, "inspsubentity", "unqualqty"));
        // With acstr 0, a single failing item already fails the row.
        assertEquals("N", row.get("matresult"));
    }

    @Test
    void acceptanceNumberAndUnjudgedItems() throws Exception {
        // "?" is not a known operator, so P-LOOK values cannot be judged; acstr allows one
        // failure.
        storeBill("?", "1");
        save(value("P-DIAM", 0, "-1.5"), value("P-DIAM", 1, "9.8"), value("P-LOOK", 0, "N"));
        JSONObject row = materialRow();
        // The unjudgeable P-LOOK value is stored as a single space, neither Y nor N.
        assertEquals("[Y, N,  ]", column(row, "submeasuredvalentity", "measuredval_judge"));
        // Sample 0 has one pass and one unjudged value, so it gets no result; sample 1 still
        // fails.
        assertEquals("[, N]", column(row, "subsampleresentity", "sampresult"));
        // P-LOOK gets no item result at all.
        assertEquals("[N, ]", column(row, "inspsubentity", "projresult"));
        // One failing sample does not exceed acstr 1, so the row passes.
        assertEquals("Y", row.get("matresult"));
    }

    @Test
    void refusesBadRequests() throws Exception {
        storeBill("=", "0");
        // The second bill has status C; the value is refused, and the message names that bill's
        // id.
        String notSaved = save(value(BILL + 1, "P-DIAM", 0, "1")).getRetMsg();
        assertTrue(notSaved.contains("1396000000000000002"), notSaved);
        // The qualitative value X is refused.
        assertEquals("-1", save(value("P-LOOK", 0, "X")).getRetCode());
        // A non-numeric value for the range item is refused.
        assertEquals("-1", save(value("P-DIAM", 0, "abc")).getRetCode());
        // A billid of 1 parses as an Integer and is refused with a message naming billid.
        MserviceResult integerId = save(JSON.parseObject("{'billid':1,'entryid':" + ROW + ",'projectid':'P-DIAM','samplenumid':"
            + SAMPLE + ",'measuredval':'1'}"));
        assertEquals("-1", integerId.getRetCode());
        assertTrue(integerId.getRetMsg().contains("billid"));
        // None of the refused requests left a value on the bill.
        assertEquals(0, materialRow().getJSONArray("submeasuredvalentity").size());
    }

    /** Bill BILL in status A with a range item and a qualitative item; a second bill in status C. */
    private void storeBill(String lookFlag, String acstr) throws Exception {
        store("qcp_incominginspct", ("[{'id':" + BILL + ",'billstatus':'A','matintoentity':[{'id':" + ROW + ",'acstr':'" + acstr
            + "','inspsubentity':[{'uquuid':'P-DIAM','normtype':'A','matchflag':{'number':'[]'},'downvalue':-2,'topvalue':0},"
            + "{'uquuid':'P-LOOK','normtype':'B','matchflag':{'number':'" + lookFlag + "'},'specvalue':'Y'}],"
            + "'subsampleresentity':[],'submeasuredvalentity':[]}]},{'id':1396000000000000002,'billstatus':'C'}]").replace('\'', '"'));
    }

    private JSONObject materialRow() throws Exception {
        return stored("qcp_incominginspct").getJSONObject(0).getJSONArray("matintoentity").getJSONObject(0);
    }

    private static JSONObject value(String item, int sample, String measured) {
        return value(BILL, item, sample, measured);
    }

    /**
     * Sample ids are SAMPLE + n, so samples 0 and 1 get distinct ids; the measured value is always
     * sent as a string.
     */
    private static JSONObject value(long bill, String item, int sample, String measured) {
        return JSON.parseObject("{'billid':" + bill + ",'entryid':" + ROW + ",'projectid':'" + item + "','samplenumid':"
            + (SAMPLE + sample) + ",'measuredval':'" + measured + "'}");
    }

    private static MserviceResult save(JSONObject... values) {
        JSONObject request = new JSONObject();
        request.put("entitynumber", "qcp_incominginspct");
        // The request reaches the service through its Map view, with data as a JSON array of the
        // values.
        request.put("data", new JSONArray((List) Arrays.asList(values)));
        return new MeasuredValServiceImpl().saveMeasuredValInfo((Map<String, Object>) request);
    }

    private static String column(JSONObject row, String entry, String field) {
        // Reads one field from each sub-entry in stored order; a missing field shows as null.
        return row.getJSONArray(entry).stream().map(o -> ((JSONObject) o).getString(field)).collect(Collectors.toList())
            .toString();
    }
}
