/*
 * Decides whether a material needs quality inspection, one request at a time or in batches, and
 * hands inspection-document requests to a helper. Each request is validated first. The material's
 * exemption rows are then queried by business type and inspection organization, and a default
 * answer is derived: no rows means no inspection, the "qcp-001" type checks whether an exempt row
 * names the request's supplier, and any other type needs inspection. Plugins registered under
 * "QMC_QCBD_MATERIALINSPECT" get the defaults and may override them per exemption row id. The
 * batch path groups requests so that one query serves each business type and organization pair.
 */
package kd.qmc.qcbd.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.CkInspectInfoHelper;
import kd.qmc.qcbd.business.matInspect.IMaterialInspectSubPlugin;
import kd.qmc.qcbd.common.util.MaterialInspectUtil;
import kd.qmc.qcbd.mservice.api.IMaterialInspectService;

/**
 * 获取物料报检免检服务接口实现类
 */
public class MaterialInspectServiceImpl implements IMaterialInspectService {
    /**
     * 免检api单个查询一次
     * @return isNeedInspect：false:免检，true：不是免检
     */
    @Override
    public JSONObject isNeedInspect(JSONObject reqObj) {
        JSONObject result=new JSONObject();
        //1、验证入参
        String errMsg = isParamInvalid(reqObj);
        // A non-empty message means a required field is missing or is not a Long, so no query runs
        // and the result carries respCode "9999" with the message.
        if(errMsg.length()>0){
            result.put("respCode", "9999");
            result.put("respMsg",errMsg);
            return result;
        }
        //2、根据基础资料所属组织、所属业务类型、物料，查询基础资料物料免检信息
        DynamicObjectCollection inspectInfos = MaterialInspectUtil.queryInspectMaterial(reqObj.getLong("materialId"), reqObj.getLong("inspectOrgId"), reqObj.getString("bizType"));
        //4、首次，默认值赋值
        Boolean isNeedInspect = inspectQuery(reqObj, inspectInfos);
        //3、设置返回值
        result.put("respCode", "0000");
        // Here isNeedInspect is false whenever no exemption row was found, because inspectQuery
        // keeps its FALSE default for an empty collection.
        result.put("isNeedInspect", isNeedInspect);
        // With no exemption row there is no row id to key the plugin input by, so plugins are
        // skipped and the default answer stands.
        if(inspectInfos.isEmpty()){
            return result;
        }
        //自定义交易处理 Begin
        HashMap<Long, Map<String, Object>> map = new HashMap<>(1);
        HashMap<String, Object> paramMap = new HashMap<>(2);
        String materialId = reqObj.getString("materialId");
        String inspectOrgId=reqObj.getString("inspectOrgId");
        paramMap.put("isNeedInspect", isNeedInspect);
        paramMap.put("bizType", reqObj.getString("bizType"));
        paramMap.put("materialId", materialId);
        paramMap.put("inspectOrgId", inspectOrgId);
        // The plugin input is keyed by the first queried row's id, and materialId and inspectOrgId
        // are passed as strings, e.g. 1001L becomes "1001".
        map.put(inspectInfos.get(0).getLong("id"), paramMap);
        // Passing null gives the proxy over plugins registered under the extension key rather than
        // one wrapped around a given plugin.
        PluginProxy<IMaterialInspectSubPlugin> pluginProxy = getDimensPluginProxy(null);
        if (!CollectionUtils.isEmpty(pluginProxy.getPlugins())) {
            // Only the first map in the returned list is read, and a plugin can leave the answer
            // unchanged by omitting the row id.
            List<Map<Long, Boolean>> entryObjList = pluginProxy.callReplace(plugin-> plugin.afterIsNeedInspect(map));
            Map<Long, Boolean> isNeedInspectMap = entryObjList.get(0);
            if (isNeedInspectMap != null && isNeedInspectMap.containsKey(inspectInfos.get(0).getLong("id"))) {
                isNeedInspect = isNeedInspectMap.get(inspectInfos.get(0).getLong("id"));
                // A mapped null value counts as false (exempt); it does not keep the default.
                result.put("isNeedInspect",isNeedInspect == null ? Boolean.FALSE:  isNeedInspect);
            }
        }
        //自定义交易处理 End
        return result;
    }

    /**
     * 免检api批量执行
     */
    @Override
    public List<Map<String, Object>> isNeedInspectForApi(List<Map<String, Object>> data){
        // Requests are keyed by the string form of their "id", so 7 and "7" share a key; any
        // duplicate key makes Collectors.toMap throw IllegalStateException.
        Map<String, Map<String, Object>> reqMap = data.stream().collect(Collectors.toMap(x -> String.valueOf(x.get("id")), x -> x));
        // 业务类型
        DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id,number",
                new QFilter("status", "=", "C")
                        .and("enable", "=", "1").toArray());
        // 业务类型ID - Number映射
        Map<Object, Object> bizMap = bizTypes.stream().collect(Collectors.toMap(x -> x.get("id"), x -> x.get("number")));
        // Each request is copied into a JSONObject so the batch path can use typed getters without
        // changing the caller's maps.
        Map<String, JSONObject> requestMap = new HashMap<>(16);
        // 对参数进行转换
        reqMap.forEach((key,value)->{
            JSONObject jsonObject = new JSONObject();
            requestMap.put(key, jsonObject);
            value.forEach(jsonObject::put);
            // 业务类型由ID转换为Number
            if (jsonObject.containsKey("bizType")) {
                // The business type id is swapped for that type's number from the enabled, status
                // "C" list. The lookup uses equals on raw values, so an id of another Java type,
                // or an unknown id, becomes null, and validation then reports it as empty.
                jsonObject.put("bizType", bizMap.get(jsonObject.get("bizType")));
            }
        });
        // 组装返回结果
        List<Map<String, Object>> resultList = new LinkedList<>();
        // 执行获取免检接口
        Map<String, JSONObject> resultMap = this.isNeedInspectBat(requestMap);
        // 返回给调用方之前再对id进行处理
        resultMap.forEach((key, jsonObj)->{
            // Every result, including rejected ones, gets the caller's id back. The list follows
            // HashMap iteration order, not input order.
            jsonObj.put("id", key);
            resultList.add(jsonObj);
        });
        return resultList;
    }

    /**
     * 批量获取物料报检免检信息
     */
    public Map<String, JSONObject> isNeedInspectBat(Map<String, JSONObject> reqMap){
        // Null or empty input yields a single error entry under the fixed key "0-0-0-0" instead of
        // an empty map.
        if(null == reqMap || 0 == reqMap.size()) {
            Map<String, JSONObject> resultMap = new HashMap<>(1);
            JSONObject result = new JSONObject();
            result.put("respCode", "9999");
            result.put("respMsg", ResManager.loadKDString("请求参数不能为空", "MaterialInspectServiceImpl_0", "qmc-qcbd-mservice"));
            resultMap.put("0-0-0-0", result);
            return resultMap;
        }
        // resultMap collects both error entries and computed answers under the request ids.
        Map<String, JSONObject> resultMap = new HashMap<>(reqMap.size());
        //1、验证请求参数
        Set<String> inValidKey=new HashSet<>(reqMap.size());
        reqMap.forEach((id,reqObj)->{
            String errMsg = isParamInvalid(reqObj);
            if(errMsg.length()>0){
                JSONObject retObj=new JSONObject();
                retObj.put("respCode", "9999");
                retObj.put("respMsg",errMsg);
                resultMap.put(id, retObj);
                inValidKey.add(id);
            }
        });
        // If every request failed validation, return before any query runs.
        if(inValidKey.size()==reqMap.size()){
            return resultMap;
        }
        // Removing the invalid ids changes the map the caller passed in; from here on reqMap holds
        // only valid requests, which the later steps rely on.
        for(String id:inValidKey){
            reqMap.remove(id);
        }
        //2、获取物料报检免检信息
        Map<String, DynamicObjectCollection> matInspectInfoMap = getMatInspectInfo(reqMap);
        //3、判断是否免检并设置结果值
        formatRetData(reqMap, resultMap, matInspectInfoMap);
        //自定义交易处理 Begin
        HashMap<Long, Map<String, Object>> map = new HashMap<>(16);

        // Builds the plugin input: one entry for each valid request that has an exemption row for
        // its material, keyed by that row's id.
        for (Entry<String, JSONObject> resultEntry : resultMap.entrySet()) {
            HashMap<String, Object> paramMap = new HashMap<>(2);
            String id = resultEntry.getKey();
            JSONObject retObj = resultEntry.getValue();
            // Error entries have no request left in reqMap, so they are skipped.
            if (!reqMap.containsKey(id)) {
                continue;
            }
            JSONObject reqJsonObject = reqMap.get(id);
            String bizType = reqJsonObject.getString("bizType");
            String materialId = reqJsonObject.getString("materialId");
            String inspectOrgId=reqJsonObject.getString("inspectOrgId");
            paramMap.put("materialId", materialId);
            paramMap.put("inspectOrgId", inspectOrgId);
            paramMap.put("isNeedInspect",retObj.getBoolean("isNeedInspect"));
            paramMap.put("bizType", bizType);
            // The key must match getMatInspectInfo's concatenation, e.g. bizType "qcp-001" and
            // organization 100 give "qcp-001100".
            DynamicObjectCollection matInspectInfos = matInspectInfoMap.get(bizType+inspectOrgId);
            // materialId is compared as a string against masterid, so "1001" matches a row whose
            // masterid reads as "1001".
            List<DynamicObject> matInspectInfoList = matInspectInfos.stream().filter(f -> materialId.equals(f.getString("masterid"))).collect(Collectors.toList());
            if (matInspectInfoList.isEmpty()) {
                continue;
            }
            // Requests whose first matching row is the same overwrite each other here, so the last
            // one iterated supplies that row's parameters.
            map.put(matInspectInfoList.get(0).getLong("id"), paramMap);
        }
        // No request had a matching row, so plugins are not consulted.
        if (map.isEmpty()) {
            return resultMap;
        }
        PluginProxy<IMaterialInspectSubPlugin> pluginProxy = getDimensPluginProxy(null);
        if (!CollectionUtils.isEmpty(pluginProxy.getPlugins())) {
            List<Map<Long, Boolean>> entryObjList = pluginProxy.callReplace(plugin-> plugin.afterIsNeedInspect(map));
            Map<Long, Boolean> isNeedInspectMap = entryObjList.get(0);
            if (isNeedInspectMap != null) {
                // For each row id the plugin answered, every valid request whose first matching
                // row has that id is updated; this rescans reqMap once per answered id.
                for (Entry<Long, Boolean> isNeedInspectEntry : isNeedInspectMap.entrySet()) {
                    Long id = isNeedInspectEntry.getKey();
                    Boolean isNeedInspect = isNeedInspectEntry.getValue();
                    for (Entry<String, JSONObject> reqEntry : reqMap.entrySet()) {
                        JSONObject reqJsonObject = reqEntry.getValue();
                        String materialId = reqJsonObject.getString("materialId");
                        String inspectOrgId=reqJsonObject.getString("inspectOrgId");
                        String bizType = reqJsonObject.getString("bizType");
                        DynamicObjectCollection matInspectInfos = matInspectInfoMap.get(bizType+inspectOrgId);
                        List<DynamicObject> matInspectInfoList = matInspectInfos.stream().filter(f -> materialId.equals(f.getString("masterid"))).collect(Collectors.toList());
                        // The Long key is unboxed for this comparison, so values are compared, not
                        // references.
                        if (!matInspectInfoList.isEmpty() && matInspectInfoList.get(0).getLong("id") == id) {
                            JSONObject jsonObject = resultMap.get(reqEntry.getKey());
                            // As in the single path, a null answer becomes false.
                            jsonObject.put("isNeedInspect",isNeedInspect == null ? Boolean.FALSE: isNeedInspect);
                        }
                    }

                }

            }
        }
        return resultMap;
    }

    /**
     * 报检单报检物料信息批量维护api
     * @param reqObjs requestObjectList
     * @return 遍历每个业务单，返回报检单
     */
    @Override
    public Map<String, JSONObject> ckInspectInfoBatch(List<JSONObject> reqObjs) {
        //初始化结果集
        Map<String, JSONObject> reResult = new HashMap<>(16);
        // An empty request list returns an empty map without creating the helper.
        if (reqObjs.size() <= 0) {
            return reResult;
        }
        // The helper calls run in this order: results are seeded for each request, requests are
        // grouped by organization, each group is written into reResult, and then the results are
        // finalized against the original list.
        CkInspectInfoHelper ckHelper=new CkInspectInfoHelper();
        //初始化结果集
        ckHelper.iniResReqObjs(reqObjs,reResult);
        //按组织分组报检单信息
        Map<String, List<JSONObject>> mapReqObjsOrg=ckHelper.getReqObjsByOrg(reqObjs);
        //遍历每个组织，返回该组织下所有报检单
        for(Map.Entry<String,List<JSONObject>> entry:mapReqObjsOrg.entrySet()){
            List<JSONObject> lstReqObj=entry.getValue();
            // Organizations with no requests are skipped.
            if(lstReqObj==null||lstReqObj.size()<=0){
                continue;
            }
            ckHelper.setSingleInspectInfo(reResult,lstReqObj);
        }
        ckHelper.updateResult(reResult,reqObjs);
        return reResult;
    }

    /**
     * 推送质检Api
     * @param reqObj 推送质检单请求信息
     */
    @Override
    public JSONObject ckInspectInfo(JSONObject reqObj) {
        //初始化入参
        List<JSONObject> reqObjs=new ArrayList<>();
        // The single request is wrapped in a list so the batch path can be reused.
        reqObjs.add(reqObj);
        //调用批量接口
        Map<String,JSONObject> reResultMap= this.ckInspectInfoBatch(reqObjs);
        JSONObject reResultObj=null;
        // The loop keeps whichever entry it visits last, or null if the batch returns an empty
        // map.
        for(Map.Entry<String,JSONObject> entry:reResultMap.entrySet()){
             reResultObj=entry.getValue();
        }
        return reResultObj;
    }

    /**
     * 根据请求参数，获取物料报检数据
     * @return Map<所属业务类型+所属组织Id,DynamicObjectCollection>
     */
    private Map<String, DynamicObjectCollection> getMatInspectInfo(Map<String, JSONObject> reqMap) {
        // reqMap中所有的数据, 按照 bizType和OrgId分组
        Map<String, List<JSONObject>> inspMatMap = reqMap.values().stream().collect(Collectors.groupingBy(x -> x.getString("bizType")+x.getLong("inspectOrgId")));
        // 保存每一组信息,外层查询多少次不确定,但是绝对不超过 inspMatMap遍历的 数量
        Map<String, DynamicObjectCollection> matInspectInfoMap = new HashMap<>(inspMatMap.size());
        // Requests are grouped by bizType concatenated with inspectOrgId, so requests spread over
        // K distinct pairs cause K queries. Each result is stored under the same key that
        // formatRetData and isNeedInspectBat read.
        inspMatMap.forEach((bizTypeOrgKey, reqObjList) -> {
            // bizTypeOrgKey就是由bizType、inspectOrgId拼成的,现在就把这个分组给取出来
            // 现在知道的是每组的bizType、inspectOrgId都相同, 只有materialId需要遍历取出来放在一块
            JSONObject reqObjFst = reqObjList.get(0);
            // Every request in a group shares bizType and inspectOrgId, so the first request
            // supplies both for the filter.
            String bizType=reqObjFst.getString("bizType");
            Long inspectOrgId=reqObjFst.getLong("inspectOrgId");
            QFilter[] qFilters = MaterialInspectUtil.buildInspectQfilter(bizType, inspectOrgId);
            // Chains an in-condition on masterid over the group's distinct material ids onto the
            // first filter, so one query covers all materials in the group.
            qFilters[0].and(new QFilter("masterid", "in", reqObjList.stream().map(x->x.getLong("materialId")).collect(Collectors.toSet())));
            DynamicObjectCollection matInspectInfo= MaterialInspectUtil.queryInspectMaterial(qFilters);
            matInspectInfoMap.put(bizType+inspectOrgId,matInspectInfo);
        });
        return matInspectInfoMap;
    }

    /**
     * 验证参数
     */
    private String isParamInvalid(JSONObject reqObj){
        // Messages accumulate, so all invalid fields are reported in one string.
        StringBuffer errMsgSb=new StringBuffer();
        // A null request gets only the empty-request message, because the field checks below are
        // skipped.
        checkParam(errMsgSb,reqObj, ResManager.loadKDString("请求参数","MaterialInspectServiceImpl_1","qmc-qcbd-mservice"));
        if(null!=reqObj){
            //检验物料编码
            checkLongParam(errMsgSb,reqObj.get("materialId"),ResManager.loadKDString("物料编码materialId","MaterialInspectServiceImpl_2","qmc-qcbd-mservice"));
            //检验质检组织
            checkLongParam(errMsgSb,reqObj.get("inspectOrgId"),ResManager.loadKDString("质检组织inspectOrgId","MaterialInspectServiceImpl_3","qmc-qcbd-mservice"));
            //检验业务类型
            checkParam(errMsgSb,reqObj.get("bizType"),ResManager.loadKDString("业务类型bizType","MaterialInspectServiceImpl_4","qmc-qcbd-mservice"));
        }
        if(errMsgSb.length()>0){
            // The general message is appended after the field messages. Callers treat any
            // non-empty string as invalid and the empty string as valid.
            errMsgSb.append(ResManager.loadKDString("请求参数不合法，请确认请求参数是否正确：","MaterialInspectServiceImpl_5","qmc-qcbd-mservice"));
            return errMsgSb.toString();
        }
        return "";
    }

    /**
     * 校验参数是否是长整型
     */
    private void checkLongParam(StringBuffer errMsgSb,Object param,String errMsg){
        if(null==param) {
            errMsgSb.append(errMsg);
            errMsgSb.append(ResManager.loadKDString("不能为空;","MaterialInspectServiceImpl_6","qmc-qcbd-mservice"));
        }else if(!(param instanceof Long)){
            // Only Long instances pass, so an Integer 5 or the string "5" gets the long-type
            // message.
            errMsgSb.append(errMsg);
            errMsgSb.append(ResManager.loadKDString("必须是长整型;","MaterialInspectServiceImpl_7","qmc-qcbd-mservice"));
        }
    }

    /**
     * 校验参数
     */
    private void checkParam(StringBuffer errMsgSb,Object param,String errMsg){
        // Only presence is checked, so bizType may be of any type and an empty string passes.
        if(null==param) {
            errMsgSb.append(errMsg);
            errMsgSb.append(ResManager.loadKDString("不能为空;","MaterialInspectServiceImpl_6","qmc-qcbd-mservice"));
        }
    }

    /**
     * 单个物料纬度查询是否免检
     * @param inspectInfos 具体物料报检信息
     */
    private Boolean inspectQuery(JSONObject reqObj, DynamicObjectCollection inspectInfos){
        // Single-request rule: no rows gives false. For "qcp-001" with a Long supplierId, the
        // answer is true unless some row has nocheckflag set and its supplier id equals
        // supplierId.
        Boolean isNeedInspect=Boolean.FALSE;
        if(!inspectInfos.isEmpty()){
            Object supplierId=reqObj.get("supplierId");
            // A supplierId that is missing or not a Long, e.g. the string "55", falls to the else
            // branch and needs inspection.
            if("qcp-001".equals(reqObj.get("bizType")) && supplierId instanceof Long){
                //勾选了免检，且供应商等于入参供应商，则不需要报检
                isNeedInspect=inspectInfos.stream().noneMatch(x->x.getBoolean("entryentity.nocheckflag")&&supplierId.equals(x.get("entryqcp.supplier.id")));
            }else{
                //其他业务不需要判断供应商，或者供应商编码未传，默认需要质检
                isNeedInspect=Boolean.TRUE;
            }
        }
        return isNeedInspect;
    }

    /**
     * 格式化响应值
     */
    private void formatRetData(Map<String, JSONObject> reqMap, Map<String, JSONObject> resultMap,
        Map<String, DynamicObjectCollection> matInspectInfoMap) {
        // Each valid request gets a "0000" result from its group's rows. No error entry is
        // overwritten, because invalid ids were already removed from reqMap.
        reqMap.forEach((id,reqObj)->{
            String bizType=reqObj.getString("bizType");
            Long inspectOrgId=reqObj.getLong("inspectOrgId");
            DynamicObjectCollection matInspectInfo = matInspectInfoMap.get(bizType+inspectOrgId);
            // A group's rows can belong to other materials in that group, so isNeedInspect filters
            // them by this request's materialId.
            Boolean isNeedInspect=isNeedInspect(reqObj,bizType,matInspectInfo);
            JSONObject retObj=new JSONObject();
            retObj.put("respCode", "0000");
            retObj.put("isNeedInspect", isNeedInspect);
            resultMap.put(id, retObj);
        });
    }

    /**
     * 判断是否免检，并赋值
     * @return true 入库时候生成报检单，false：不需要生成报检单（默认值false）
     */
    private Boolean isNeedInspect(JSONObject reqObj, String bizType, DynamicObjectCollection matInspectInfo) {
        Boolean isNeedInspect=Boolean.FALSE;
        Long materialId=reqObj.getLong("materialId");
        // False here means no exemption row exists for this material, which matches the single
        // path's default.
        if (matInspectInfo.isEmpty()) {
            return false;
        }
        // masterid is unboxed and compared numerically with materialId.
        if (matInspectInfo.stream().noneMatch(x -> materialId == x.getLong("masterid"))) {
            return false;
        }
        if("qcp-001".equals(bizType)){
            Object supplierId=reqObj.get("supplierId");
            // Unlike the single path, a supplierId of any non-null type is checked here. For
            // example, if a flagged row for this material has supplier 55, supplier 55 gives false
            // and supplier 56 gives true.
            if(null==supplierId){
                //供应商编码未传，默认需要质检
                isNeedInspect=Boolean.TRUE;
            }else{
                //勾选了免检且供应商包含入参供应商得到集合，如果不为空，则不需要报检;为空，则需要报检
                Set<Object> supplierIdSet=matInspectInfo.stream()
                    .filter(x->materialId==x.getLong("masterid")&&x.getBoolean("entryentity.nocheckflag"))
                    .map(x->x.get("entryqcp.supplier.id"))
                    .collect(Collectors.toSet());
                // Only rows of this material with nocheckflag set contribute suppliers, so an
                // unflagged row that names the supplier still leads to inspection.
                if(!supplierIdSet.contains(supplierId)){
                    isNeedInspect=Boolean.TRUE;
                }
            }
        }else{
            //其他业务不需要判断供应商，默认需要质检
            isNeedInspect=Boolean.TRUE;
        }
        return isNeedInspect;
    }


    /**
     * 设置扩展点插件
     */
    public static PluginProxy<IMaterialInspectSubPlugin> getDimensPluginProxy(IMaterialInspectSubPlugin customDeal){
        // The proxy covers plugins registered under "QMC_QCBD_MATERIALINSPECT"; both callers here
        // pass null and use this proxy.
        PluginProxy<IMaterialInspectSubPlugin> pluginProxy = PluginProxy.create(IMaterialInspectSubPlugin.class, "QMC_QCBD_MATERIALINSPECT");
        if(null!=customDeal){
            // A non-null customDeal replaces that proxy with one built around the given plugin
            // instance.
            pluginProxy= PluginProxy.create(customDeal,IMaterialInspectSubPlugin.class,"QMC_QCBD_MATERIALINSPECT",null);
        }
        return pluginProxy;
    }
}
