/*
 * Contract for deciding whether material needs inspection and for checking inspection info per
 * bill. Both decisions come single or batched; batch results are keyed by request or bill.
 */
package kd.qmc.qcbd.mservice.api;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 物料报检免检服务
 */
public interface IMaterialInspectService {

    JSONObject isNeedInspect(JSONObject reqObj);

    List<Map<String, Object>> isNeedInspectForApi(List<Map<String, Object>> data);

    Map<String, JSONObject> ckInspectInfoBatch(List<JSONObject> reqObjs);

    JSONObject ckInspectInfo(JSONObject reqObj);
}
