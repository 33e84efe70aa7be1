/*
 * Tests the material inspection service on file-backed data. Inspection settings in
 * qcbd_materialinspect are keyed by material master id and org, with one entry per business type
 * and optional suppliers. isNeedInspect answers one request. isNeedInspectForApi takes
 * business-type ids, which are resolved through bd_biztype, and its answers are matched back by
 * request id. ckInspectInfoBatch and ckInspectInfo push bills into inspection applications, keyed
 * by bill id. A plugin found through the service loader can override answers, so its static answer
 * is reset after every test.
 */
package kd.qmc.qcbd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;
import kd.qmc.qcbd.business.matInspect.IMaterialInspectSubPlugin;

class MaterialInspectServiceImplTest extends DataDirTest {

    private static final long ORG = 1382000000000000001L;

    private static final long SUPPLIER = 1394000000000000501L;

    private final MaterialInspectServiceImpl service = new MaterialInspectServiceImpl();

    /** Registered for the extension point in META-INF/services; answers only when a test sets an answer. */
    public static class AnswerPlugin implements IMaterialInspectSubPlugin {

        /**
         * Static because the plugin instance is created by the service loader, not by the test;
         * the test reaches it only through this field.
         */
        static Map<Long, Boolean> answer;

        @Override
        public Map<Long, Boolean> afterIsNeedInspect(Map<Long, Map<String, Object>> params) {
            // The tests key answers by 1 and 2, the ids of the settings for materials 101 and 102.
            return answer;
        }
    }

    @BeforeEach
    void inspectInfo() throws Exception {
        // Material 101 is exempt for both qcp-001 and qcpp-001, each entry limited to SUPPLIER.
        // Material 102 is not exempt for qcp-001. No material 103 exists.
        store("qcbd_materialinspect", "[{\"id\":1,\"masterid\":101,\"org\":{\"id\":" + ORG + "},\"entryentity\":["
            + "{\"biztype\":{\"number\":\"qcp-001\"},\"nocheckflag\":true,\"entryqcp\":[{\"supplier\":{\"id\":" + SUPPLIER + "}}]},"
            + "{\"biztype\":{\"number\":\"qcpp-001\"},\"nocheckflag\":true,\"entryqcp\":[{\"supplier\":{\"id\":" + SUPPLIER + "}}]}]},"
            + "{\"id\":2,\"masterid\":102,\"org\":{\"id\":" + ORG + "},\"entryentity\":[{\"biztype\":{\"number\":\"qcp-001\"},\"nocheckflag\":false}]}]");
        // Gives id-to-number lookups for the batch call. The qcp-009 type has enable 0.
        store("bd_biztype", "[{\"id\":959929179238017024,\"number\":\"qcp-001\",\"status\":\"C\",\"enable\":\"1\"},"
            + "{\"id\":959929527046481999,\"number\":\"qcp-009\",\"status\":\"C\",\"enable\":\"0\"}]");
    }

    @AfterEach
    void noAnswer() {
        AnswerPlugin.answer = null;
    }

    @Test
    void exemptOnlyForTheSupplierUnderPurchase() {
        // The entry is exempt and the supplier matches, so no inspection is needed.
        assertEquals(false, isNeedInspect(101, "qcp-001", SUPPLIER).get("isNeedInspect"));
        // Another supplier falls outside the exemption, so inspection is needed.
        assertEquals(true, isNeedInspect(101, "qcp-001", SUPPLIER + 1).get("isNeedInspect"));
        // Material 102's entry has nocheckflag false, so inspection is needed.
        assertEquals(true, isNeedInspect(102, "qcp-001", SUPPLIER).get("isNeedInspect"));
        // The qcpp-001 entry is exempt for the same supplier, yet inspection is expected; the
        // supplier exemption is only honoured for qcp-001.
        assertEquals(true, isNeedInspect(101, "qcpp-001", SUPPLIER).get("isNeedInspect"));
        // Material 103 has no settings record at all, and the expected answer is no inspection.
        assertEquals(false, isNeedInspect(103, "qcp-001", SUPPLIER).get("isNeedInspect"));
        // Dropping materialId gives respCode 9999 and a message naming the missing key, rather
        // than an exception.
        JSONObject missing = request(0, "qcp-001");
        missing.remove("materialId");
        missing = service.isNeedInspect(missing);
        assertEquals("9999", missing.get("respCode"));
        assertTrue(missing.getString("respMsg").contains("materialId"));
    }

    @Test
    void batchMapsBizTypeIdsAndAnswersEachRequest() {
        // Requests r1 and r2 (materials 101 and 102) use the enabled qcp-001 id; r3 (material 103)
        // uses the id whose type has enable 0.
        Map<String, JSONObject> results = batch(959929179238017024L, 959929179238017024L, 959929527046481999L);
        // r1 follows the single-call result for exempt material 101, and r2 the one for material
        // 102.
        assertEquals(false, results.get("r1").get("isNeedInspect"));
        assertEquals(true, results.get("r2").get("isNeedInspect"));
        // The disabled type's id cannot be turned into a number, so only r3 fails, with a message
        // naming bizType; the other requests are still answered.
        assertEquals("9999", results.get("r3").get("respCode"));
        assertTrue(results.get("r3").getString("respMsg").contains("bizType"));
    }

    @Test
    void pluginAnswerReplacesTheResult() {
        AnswerPlugin.answer = new HashMap<>();
        AnswerPlugin.answer.put(1L, true);
        AnswerPlugin.answer.put(2L, null);
        // true for settings 1 turns material 101's exemption into an inspection.
        assertEquals(true, isNeedInspect(101, "qcp-001", SUPPLIER).get("isNeedInspect"));
        // null for settings 2 turns material 102's usual true into false.
        assertEquals(false, isNeedInspect(102, "qcp-001", SUPPLIER).get("isNeedInspect"));
        // The batch call applies the same overrides per request.
        Map<String, JSONObject> results = batch(959929179238017024L, 959929179238017024L);
        assertEquals(true, results.get("r1").get("isNeedInspect"));
        assertEquals(false, results.get("r2").get("isNeedInspect"));
    }

    @Test
    void pushesEachBillToOneInspectionApplication() throws Exception {
        // Bill 1 is qcp-001 in ORG with entry 11, and bill 2 is qcpp-001 in another org with entry
        // 21. The third bill has no entries key.
        Map<String, JSONObject> results = service.ckInspectInfoBatch(JSON.parseArray("["
            + bill(1395000000000000001L, ORG, "qcp-001", 11) + "," + bill(1395000000000000002L, ORG + 1, "qcpp-001", 21)
            + ",{\"billId\":1395000000000000003,\"inspectOrgId\":" + ORG + ",\"bizType\":\"qcp-001\"}]", JSONObject.class));
        assertEquals("0000", results.get("1395000000000000001").get("respCode"));
        assertEquals("0000", results.get("1395000000000000002").get("respCode"));
        // Only the bill without entries is refused, and the first two still succeed.
        assertEquals("9999", results.get("1395000000000000003").get("respCode"));
        // The qcpp-001 bill goes to its own entity, qcpp_manuinspecapply.
        assertEquals(1, stored("qcpp_manuinspecapply").size());
        // Sending bill 1 again with entry 12 instead of 11 must reuse its application.
        JSONObject again = service.ckInspectInfo(JSON.parseObject(bill(1395000000000000001L, ORG, "qcp-001", 12)));
        JSONArray applies = stored("qcp_inspecapply");
        // There is still one application, whose id is the one the second call returned.
        assertEquals(1, applies.size());
        assertEquals(again.get("applyId"), applies.getJSONObject(0).get("id"));
        // The org is stored as the raw id.
        assertEquals(ORG, applies.getJSONObject(0).get("org"));
        JSONArray entries = applies.getJSONObject(0).getJSONArray("materialentry");
        // Only entry 12 remains, so resubmitting replaces the bill's entries rather than appending
        // to them.
        assertEquals(1, entries.size());
        assertEquals(12L, entries.getJSONObject(0).getLongValue("srcentryid"));
    }

    private JSONObject isNeedInspect(long material, String bizType, long supplier) {
        JSONObject request = request(material, bizType);
        request.put("supplierId", supplier);
        return service.isNeedInspect(request);
    }

    /**
     * bizType is an Object so that single calls can pass a number string while batch calls pass a
     * numeric id.
     */
    private static JSONObject request(long material, Object bizType) {
        JSONObject request = new JSONObject();
        request.put("materialId", material);
        request.put("inspectOrgId", ORG);
        request.put("bizType", bizType);
        return request;
    }

    private Map<String, JSONObject> batch(long... bizTypes) {
        List<Map<String, Object>> requests = new ArrayList<>();
        for (int i = 0; i < bizTypes.length; i++) {
            // Request i gets material 101 + i and id "r" + (i + 1), so r1, r2 and r3 map to
            // materials 101, 102 and 103.
            JSONObject request = request(101 + i, bizTypes[i]);
            request.put("id", "r" + (i + 1));
            request.put("supplierId", SUPPLIER);
            requests.add(request);
        }
        Map<String, JSONObject> byId = new HashMap<>();
        // Answers are indexed by their echoed id, so the checks do not depend on answer order;
        // each answer is expected to be a JSONObject.
        service.isNeedInspectForApi(requests).forEach(result -> byId.put((String) result.get("id"), (JSONObject) result));
        return byId;
    }

    /**
     * Every bill has a single entry for the same material with quantity 4.
     */
    private static String bill(long billId, long org, String bizType, long entryId) {
        return "{\"billId\":" + billId + ",\"inspectOrgId\":" + org + ",\"bizType\":\"" + bizType + "\",\"entries\":"
            + "[{\"entryId\":" + entryId + ",\"materialId\":1394000000000000101,\"qty\":4}]}";
    }
}
