/*
 * Turns inspection requests from business bills into inspection applications, one per source bill.
 * The calls run in order on one instance per batch. iniResReqObjs validates every request, builds
 * a result per billId and records the invalid ones in invalidKeys. getReqObjsByOrg groups the
 * valid requests by inspection org, and setSingleInspectInfo creates or updates and saves the
 * applications for one group. updateResult then marks the valid requests 0000. The target entity
 * is chosen by the prefix of bizType.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务单据推送质检：每张业务单据一张报检单，按业务类型所属应用生成
 * 请求：billId、inspectOrgId、bizType、supplierId（可选）、entries（entryId、materialId、qty）
 */
public class CkInspectInfoHelper {

    /**
     * Resource project that ResManager uses for the localized error fragments.
     */
    private static final String PROJECT = "qmc-qcbd-business";

    /**
     * 业务类型编码前缀（应用）-> 报检单
     */
    private static final Map<String, String> APPLY_ENTITY = new HashMap<>(4);

    static {
        // Keys must equal the part of bizType before the first hyphen. getErrMsg rejects unknown
        // prefixes, so requests that passed validation always resolve to an entity.
        APPLY_ENTITY.put("qcp", "qcp_inspecapply");
        APPLY_ENTITY.put("qcpp", "qcpp_manuinspecapply");
        APPLY_ENTITY.put("qcas", "qcas_inspecapply");
        APPLY_ENTITY.put("qcnp", "qcnp_inspecapply");
    }

    /**
     * 校验不通过的请求（billId）
     */
    private final Set<String> invalidKeys = new HashSet<>(16);

    /**
     * 每个请求一个结果，以 billId 为键；校验不通过的为 9999 及原因
     */
    public void iniResReqObjs(List<JSONObject> reqObjs, Map<String, JSONObject> reResult) {
        for (JSONObject reqObj : reqObjs) {
            // Keys are String.valueOf(billId), so a missing billId becomes the key "null". A later
            // request with the same billId replaces the earlier result.
            String key = String.valueOf(reqObj.get("billId"));
            JSONObject result = new JSONObject();
            result.put("billId", reqObj.get("billId"));
            String errMsg = getErrMsg(reqObj);
            // A valid request's result holds only billId at this point. applyId is added by
            // setSingleInspectInfo and respCode by updateResult.
            if (errMsg.length() > 0) {
                result.put("respCode", "9999");
                result.put("respMsg", errMsg);
                invalidKeys.add(key);
            }
            reResult.put(key, result);
        }
    }

    /**
     * 校验通过的请求按质检组织分组
     */
    public Map<String, List<JSONObject>> getReqObjsByOrg(List<JSONObject> reqObjs) {
        // Filtering comes before grouping because requests lacking inspectOrgId are in
        // invalidKeys, and groupingBy throws on a null key.
        return reqObjs.stream().filter(o -> !invalidKeys.contains(String.valueOf(o.get("billId"))))
            .collect(Collectors.groupingBy(o -> o.getString("inspectOrgId")));
    }

    /**
     * 为同一质检组织的每张业务单据生成报检单；已推送过的单据替换其报检单的物料分录
     */
    public void setSingleInspectInfo(Map<String, JSONObject> reResult, List<JSONObject> lstReqObj) {
        List<DynamicObject> applies = new ArrayList<>(lstReqObj.size());
        for (JSONObject reqObj : lstReqObj) {
            // Example: bizType qcp-001 resolves to qcp_inspecapply.
            String entity = APPLY_ENTITY.get(getAppNumber(reqObj.getString("bizType")));
            // An application already linked to this source bill is reused, and only the first
            // match counts, so pushing the same bill again updates it instead of adding another.
            DynamicObject[] olds = BusinessDataServiceHelper.load(entity, "id",
                new QFilter("srcbillid", "=", reqObj.getLong("billId")).toArray());
            DynamicObject apply = olds.length > 0 ? olds[0] : BusinessDataServiceHelper.newDynamicObject(entity);
            apply.set("org", reqObj.getLong("inspectOrgId"));
            apply.set("biztype", reqObj.getString("bizType"));
            apply.set("supplier", reqObj.get("supplierId"));
            apply.set("srcbillid", reqObj.getLong("billId"));
            DynamicObjectCollection matEntry = apply.getDynamicObjectCollection("materialentry");
            // Clearing first replaces the old material rows with the request's entries instead of
            // appending to them.
            matEntry.clear();
            for (Object entryObj : reqObj.getJSONArray("entries")) {
                JSONObject entry = (JSONObject) entryObj;
                DynamicObject row = matEntry.addNew();
                row.set("material", entry.getLong("materialId"));
                row.set("qty", entry.getBigDecimal("qty"));
                row.set("srcentryid", entry.getLong("entryId"));
            }
            applies.add(apply);
        }
        SaveServiceHelper.save(applies.toArray(new DynamicObject[0]));
        for (int i = 0; i < applies.size(); i++) {
            // Index i pairs each application with its request, because applies was filled in
            // lstReqObj order.
            reResult.get(String.valueOf(lstReqObj.get(i).get("billId"))).put("applyId", applies.get(i).getPkValue());
        }
    }

    /**
     * 校验通过的请求返回 0000
     */
    public void updateResult(Map<String, JSONObject> reResult, List<JSONObject> reqObjs) {
        for (JSONObject reqObj : reqObjs) {
            String key = String.valueOf(reqObj.get("billId"));
            // Invalid requests keep their 9999 code. Valid keys must already have a result from
            // iniResReqObjs.
            if (!invalidKeys.contains(key)) {
                reResult.get(key).put("respCode", "0000");
            }
        }
    }

    /**
     * Gathers every problem of one request into a single message instead of stopping at the first.
     * An empty string means the request is valid.
     */
    private String getErrMsg(JSONObject reqObj) {
        StringBuilder errMsg = new StringBuilder();
        checkLong(errMsg, reqObj.get("billId"), "billId");
        checkLong(errMsg, reqObj.get("inspectOrgId"), "inspectOrgId");
        String bizType = reqObj.getString("bizType");
        // The null check runs before getAppNumber so split is never called on null.
        if (bizType == null) {
            errMsg.append("bizType").append(ResManager.loadKDString("不能为空;", "CkInspectInfoHelper_0", PROJECT));
        } else if (!APPLY_ENTITY.containsKey(getAppNumber(bizType))) {
            errMsg.append("bizType").append(ResManager.loadKDString("没有对应的报检单;", "CkInspectInfoHelper_1", PROJECT));
        }
        JSONArray entries = reqObj.getJSONArray("entries");
        if (entries == null || entries.isEmpty()) {
            errMsg.append("entries").append(ResManager.loadKDString("不能为空;", "CkInspectInfoHelper_0", PROJECT));
        } else {
            // Only materialId is checked per entry. entryId and qty are not validated.
            entries.forEach(entry -> checkLong(errMsg, ((JSONObject) entry).get("materialId"), "materialId"));
        }
        // The general hint is appended after the specific fragments, and only when something
        // failed.
        if (errMsg.length() > 0) {
            errMsg.append(ResManager.loadKDString("请求参数不合法，请确认请求参数是否正确：", "CkInspectInfoHelper_3", PROJECT));
        }
        return errMsg.toString();
    }

    private void checkLong(StringBuilder errMsg, Object param, String name) {
        if (null == param) {
            errMsg.append(name).append(ResManager.loadKDString("不能为空;", "CkInspectInfoHelper_0", PROJECT));
        } else if (!(param instanceof Long)) {
            errMsg.append(name).append(ResManager.loadKDString("必须是长整型;", "CkInspectInfoHelper_2", PROJECT));
        }
    }

    /**
     * 业务类型编码的应用前缀，如 qcp-001 为 qcp
     */
    private static String getAppNumber(String bizType) {
        // A bizType with no hyphen is returned whole, e.g. qcp gives qcp.
        return bizType.split("-")[0];
    }
}
