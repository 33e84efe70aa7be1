/*
 * Tests judging measured values against match flags stored in qcbd_matchflag. Ids 1 to 7 carry the
 * operators in FLAGS in order, and id 9 is a disabled copy of ">". Each item gives normtype, a
 * match flag id and its standard. Type A items are compared by measuredValRat, and type B items by
 * measuredValDeter. The reply's data array holds one measureResult per item: Y, N or empty.
 */
package kd.qmc.qcbd.mservice.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;

class InspectJudgeMeasureServiceImplTest extends DataDirTest {

    private static final String[] FLAGS = {"=", "!=", ">", ">=", "<", "<=", "[]"};

    @BeforeEach
    void matchFlags() throws Exception {
        StringBuilder flags = new StringBuilder("[");
        for (int i = 0; i < FLAGS.length; i++) {
            // Ids are positions plus 1, so FLAGS[i] has id i + 1 and the range operator "[]" is id
            // 7.
            flags.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"number\":\"").append(FLAGS[i])
                .append("\",\"status\":\"C\",\"enable\":\"1\"}");
        }
        // Id 9 has enable 0, so an item that points to it gets no result.
        store("qcbd_matchflag", flags + ",{\"id\":9,\"number\":\">\",\"status\":\"C\",\"enable\":\"0\"}]");
    }

    @Test
    void judgesEachItemAgainstItsStandard() {
        // Range 9.8 to 10.2: 10.0 gives Y and 10.3 gives N. "=" with Y against Y gives Y. Flag 99
        // does not exist, so the result is empty.
        assertEquals("[Y, N, Y, ]", judge("{'normtype':'A','matchflag':7,'downvalue':9.8,'topvalue':10.2,'measuredValRat':10.0}",
            "{'normtype':'A','matchflag':7,'downvalue':9.8,'topvalue':10.2,'measuredValRat':10.3}",
            "{'normtype':'B','matchflag':1,'specvalue':'Y','measuredValDeter':'Y'}",
            "{'normtype':'A','matchflag':99,'specvalue':'5','measuredValRat':6}"));
        // Input that is not JSON gives retCode -1 with the exception name in retMsg, instead of
        // throwing.
        JSONObject notJson = JSON.parseObject(new InspectJudgeMeasureServiceImpl().judgeMeasureValResult("not json"));
        assertEquals("-1", notJson.get("retCode"));
        assertTrue(notJson.getString("retMsg").contains("JSONException"));
    }

    @Test
    void quantitativeFlagsAtTheirBoundary() {
        // Two items per flag, plus one above a range and one with no value.
        String[] items = new String[FLAGS.length * 2 + 2];
        for (int i = 0; i < FLAGS.length; i++) {
            // Single-sided operators compare with specvalue 5, while "[]" uses downvalue 5 and
            // topvalue 6.
            items[2 * i] = "{'normtype':'A','matchflag':" + (i + 1) + ",'specvalue':'5','downvalue':5,'topvalue':6,'measuredValRat':5}";
            items[2 * i + 1] = "{'normtype':'A','matchflag':" + (i + 1) + ",'specvalue':'5','downvalue':5,'topvalue':6,'measuredValRat':4.9}";
        }
        items[FLAGS.length * 2] = "{'normtype':'A','matchflag':7,'downvalue':5,'topvalue':6,'measuredValRat':6.1}";
        items[FLAGS.length * 2 + 1] = "{'normtype':'A','matchflag':3,'specvalue':'5'}";
        // pairs per flag: value equal to the standard, then just below it; then above a range, then no value
        assertEquals("[Y, N, N, Y, N, N, Y, N, N, Y, Y, Y, Y, N, N, N]", judge(items));
    }

    @Test
    void qualitativeItemsCompareTheDeterminedValue() {
        // A missing determined value gives N. Flag 3 (">") on a type B item gives empty, and
        // disabled flag 9 gives empty.
        assertEquals("[Y, N, N, Y, N, , ]", judge("{'normtype':'B','matchflag':1,'specvalue':'Y','measuredValDeter':'Y'}",
            "{'normtype':'B','matchflag':1,'specvalue':'Y','measuredValDeter':'N'}",
            "{'normtype':'B','matchflag':2,'specvalue':'Y','measuredValDeter':'Y'}",
            "{'normtype':'B','matchflag':2,'specvalue':'Y','measuredValDeter':'N'}",
            "{'normtype':'B','matchflag':1,'specvalue':'Y'}",
            "{'normtype':'B','matchflag':3,'specvalue':'Y','measuredValDeter':'Y'}",
            "{'normtype':'A','matchflag':9,'specvalue':'1','measuredValRat':2}"));
    }

    private static String judge(String... items) {
        // The items are written with single quotes, which fastjson's parser accepts.
        String result = new InspectJudgeMeasureServiceImpl().judgeMeasureValResult("[" + String.join(",", items) + "]");
        // Results are read in order, so the data array is expected to follow request order.
        List<Object> judged = JSON.parseObject(result).getJSONArray("data").stream()
            .map(o -> ((JSONObject) o).get("measureResult")).collect(Collectors.toList());
        return judged.toString();
    }
}
