/*
 * Tests the sample quantity service against scheme 3 and unit conversion data. Both units have
 * precision 0. The single conversion is for material 7, from unit 12 (BOX) to unit 11 (PIECE),
 * with ratio 12/1. The scheme has three rows: with no rule, 1 to 100 gives a fixed 8; rule A
 * covers 101 to 1000 at 2.5 percent; rule B covers 1 to 1000 with a fixed 20. Each call converts
 * the quantity into PIECE before choosing a row.
 */
package kd.qmc.qcbd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;

class SampleSchemServiceImplTest extends DataDirTest {

    private static final long PIECE = 11L;

    private static final long BOX = 12L;

    @BeforeEach
    void schemeAndUnits() throws Exception {
        store("bd_measureunits", "[{\"id\":11,\"precision\":0},{\"id\":12,\"precision\":0}]");
        store("bd_measureunitconv", "[{\"material\":{\"id\":7},\"srcunit\":{\"id\":12},\"targetunit\":{\"id\":11},"
            + "\"numerator\":12,\"denominator\":1}]");
        store("qcbd_sampscheme", "[{\"id\":3,\"entryentity\":[{\"minqty\":1,\"maxqty\":100,\"sampqty\":8},"
            + "{\"rule\":\"A\",\"minqty\":101,\"maxqty\":1000,\"samppercent\":2.5},"
            + "{\"rule\":\"B\",\"minqty\":1,\"maxqty\":1000,\"sampqty\":20}]}]");
    }

    @Test
    void convertsBoxesToPiecesAndTakesTheFixedRow() {
        // 5 BOX × 12 / 1 = 60 PIECE, which falls in 1 to 100, so the fixed 8 applies.
        assertEquals("8", call(7L, "5", BOX, null).getString("data"));
    }

    @Test
    void percentageRowRoundsUpAndNeverExceedsTheBatch() {
        // With no rule, 500 does not use the rule B row; the rule A row gives 500 × 2.5% = 12.5,
        // rounded up to 13.
        assertEquals("13", call(7L, "500", PIECE, null).getString("data"));
        // 5 falls in 1 to 100, whose fixed 8 is more than the batch, so the answer is capped at 5.
        assertEquals("5", call(7L, "5", PIECE, null).getString("data"));
    }

    @Test
    void ruleChoosesItsRow() {
        // Rule B picks its own row, although 50 also lies in the first row.
        assertEquals("20", call(7L, "50", PIECE, "B").getString("data"));
    }

    @Test
    void quantityOutsideEveryRangeGivesNoData() {
        // 5000 is above every row's maximum; this is success with no data, not an error.
        JSONObject result = call(7L, "5000", PIECE, null);
        assertEquals("0", result.get("retCode"));
        assertNull(result.get("data"));
    }

    @Test
    void missingConversionOrIntegerIdFails() {
        // Material 8 has no conversion from BOX to PIECE.
        JSONObject noConversion = call(8L, "5", BOX, null);
        assertEquals("-1", noConversion.get("retCode"));
        // An int material id is refused; the id must be a Long.
        JSONObject integerId = call(7, "5", BOX, null);
        assertEquals("-1", integerId.get("retCode"));
        assertTrue(integerId.getString("retMsg").contains("The materialid is not a long  type"));
    }

    private static JSONObject call(Object material, String qty, long srcUnit, String rule) {
        Map<String, Object> params = new HashMap<>();
        params.put("materialid", material);
        // The quantity is a BigDecimal parsed from text, so values such as 12.5 stay exact.
        params.put("materialqty", new BigDecimal(qty));
        params.put("srcunitid", srcUnit);
        params.put("tranunitid", PIECE);
        params.put("sampleid", 3L);
        // With no rule, the key is left out rather than stored as null.
        if (rule != null) {
            params.put("rule", rule);
        }
        return new SampleSchemServiceImpl().getTransSampleQty(params);
    }
}
