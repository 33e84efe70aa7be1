/*
 * Decides, for each bill passed in, whether it may be unaudited by checking each linked
 * inspection-object entry against inspection results. getUnauditAuthority loads the inspection
 * objects tied to the bills and groups them by source entity. For each group it reads a JSON
 * config from the system property map, sets the entry and quantity field keys, fetches inspection
 * results through a dispatched service and reads the source business rows. judgeResult turns each
 * inspection object into a per-entry verdict, and the verdicts are regrouped into one result per
 * bill that is blocked if any entry is blocked. setFieldKey must run before judgeResult because
 * both use the entryKey and baseQtyKey fields.
 */
package kd.qmc.qcbd.mservice.qualitycheck;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.commonmodel.mservice.MserviceResult;
import kd.qmc.qcbd.business.helper.InspObjectHelper;
import kd.qmc.qcbd.common.util.mathformaul.MathCalculatorUtil;
import kd.qmc.qcbd.mservice.businessobject.QualityCheckResultBo;
import kd.qmc.qcbd.mservice.businessobject.QualityCheckResultEntryBo;

/**
 * Holds per-call state in entryKey and baseQtyKey, which are rewritten for every source-entity
 * group, so an instance keeps the keys of the last group it processed.
 */
public class InspectUnauditCheckImpl {

    /**
     * Name of the bill entry collection searched in judgeResult; empty until setFieldKey runs.
     */
    private String entryKey = "";

    /**
     * Field on that bill entry whose base quantity is subtracted from the judged quantity; set
     * together with entryKey.
     */
    private String baseQtyKey = "";

    /**
     * Config "type" value that makes the qualified quantity the base and selects the
     * matintoentity/basequaliqty keys.
     */
    private final String typeInspect = "inspectbill";

    private static final Log logger = LogFactory.getLog(InspectUnauditCheckImpl.class);

    /**
     * Returns a success result whose data is a JSON array with one object per bill that has at
     * least one judged entry; bills without inspection objects, or only in groups without config,
     * get no element. Any exception, including the formula error thrown by judgeResult, is logged
     * and turned into retCode "-1" with the stack trace as retMsg instead of propagating.
     */
    public MserviceResult<JSONArray> getUnauditAuthority(String appId, List<DynamicObject> billDyoList,
                                                         Map<String, String> qmcSystemPropMap) {
        MserviceResult<JSONArray> result = MserviceResult.newSuccessInstance();
        JSONArray jsonArrayResult = new JSONArray();
        List<QualityCheckResultEntryBo> qualityCheckResultEntryBoList = new ArrayList<>();
        try {
            Set<String> billIds = billDyoList.stream().map(o -> o.getString("id")).collect(Collectors.toSet());
            // 查询单据关联的检验对象
            DynamicObjectCollection inspectObjCol = getInspectObjCol(appId, billIds);
            // On duplicate ids the first bill object is kept, so judgeResult sees one bill per id.
            Map<Long, DynamicObject> billDyoSelfMap = billDyoList.stream()
                    .collect(Collectors.toMap(key -> key.getLong("id"), value -> value, (a, b) -> a));
            Map<String, List<DynamicObject>> srcEntityNumberGroup = inspectObjCol.stream()
                    .collect(Collectors.groupingBy(o -> o.getString("srcentitynumber")));
            // 找出来源单据，找出设置
            for (Map.Entry<String, List<DynamicObject>> entityInspectObj : srcEntityNumberGroup.entrySet()) {
                String srcEntityNumber = entityInspectObj.getKey();
                List<DynamicObject> inspectObjList = entityInspectObj.getValue();
                // The config key is "<source entity>||<entity name of the first bill>", so every
                // group is looked up with the first bill's type name.
                String jsonParamStr = qmcSystemPropMap
                        .get(srcEntityNumber + "||" + billDyoList.get(0).getDataEntityType().getName());
                // A group without config produces no entries, so its bills are absent from the
                // output unless another group covers them.
                if (StringUtils.isBlank(jsonParamStr)) {
                    continue;
                }
                JSONObject paramJson = JSON.parseObject(jsonParamStr);
                // Has to run before judgeResult, which reads the entry and quantity keys this
                // sets.
                setFieldKey(paramJson.getString("type"));
                Map<String, Object> sendInspResult = getSendInspResult(appId, srcEntityNumber, inspectObjList);
                // The service reply's "data" list holds one map per source entry with
                // qualified_baseqty and unqualified_info; on a duplicate call_entryid the first
                // map wins.
                List<Map<String, Object>> resultMapList = (List<Map<String, Object>>)sendInspResult.get("data");
                // 源头单据分录ID找源头单据对应Map
                Map<Object, Map<String, Object>> srcEntryidResultMap = resultMapList.stream()
                        .collect(Collectors.toMap(o -> o.get("call_entryid"), o -> o, (a, b) -> a));
                //业务表取数
                String linkEntryIdKey = StringUtils.isNotBlank(paramJson.getString("linkentrynum"))
                        ? paramJson.getString("linkentrynum") + ".id" : "id";
                DynamicObjectCollection businessCol = getBusinessCol(paramJson, inspectObjList, srcEntityNumber);
                // Keyed by the same column getBusinessCol selected, the link entry id when
                // linkentrynum is set and otherwise the bill id, which matches the key judgeResult
                // uses for its lookup.
                Map<Long, DynamicObject> businessDyoSelfMap = businessCol.stream()
                        .collect(Collectors.toMap(o -> o.getLong(linkEntryIdKey), o -> o, (a, b) -> a));
                qualityCheckResultEntryBoList
                        .addAll(judgeResult(billDyoSelfMap, srcEntryidResultMap, inspectObjList, businessDyoSelfMap, paramJson));
            }
            // Entries from all source-entity groups are regrouped by bill id.
            Map<Long, List<QualityCheckResultEntryBo>> checkResultGroupByBillId = qualityCheckResultEntryBoList.stream()
                    .collect(Collectors.groupingBy(o -> o.getBillId()));
            for (Map.Entry<Long, List<QualityCheckResultEntryBo>> checkResultEntry : checkResultGroupByBillId
                    .entrySet()) {
                QualityCheckResultBo qualityCheckResultBo = new QualityCheckResultBo();
                qualityCheckResultBo.setBillId(checkResultEntry.getKey());
                List<QualityCheckResultEntryBo> qualityCheckResultEntryBos = checkResultEntry.getValue();
                qualityCheckResultBo.setEntryDetail(qualityCheckResultEntryBos);
                // A bill can be unaudited only when all of its entries allow it; entries true,
                // false, true give false.
                qualityCheckResultBo.setCanUnAudit(qualityCheckResultEntryBos.stream()
                        .anyMatch(o -> !o.getCanUnAudit()) ? Boolean.FALSE : Boolean.TRUE);
                // The round trip through a JSON string turns the bean into a JSONObject for the
                // array.
                jsonArrayResult.add(JSON.parseObject(JSON.toJSONString(qualityCheckResultBo)));
            }
            result.setData(jsonArrayResult);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(exceptionStackTraceMessage);
            result.setRetCode("-1");
            result.setRetMsg(exceptionStackTraceMessage);
        }
        return result;
    }

    /**
     * @Description 判断各分录是否允许反审核
     * @param billDyoSelfMap 单据ID对应的单据
     * @param srcEntryidResultMap 源头单据分录ID对应的检验结果数据
     * @param inspectObjList 检验对象集合
     * @param businessDyoSelfMap 源业务单据（分录）ID对应的业务数据
     * @param paramJson 表配置
     * @return java.util.List<kd.qmc.qcbd.mservice.businessobject.QualityCheckResultEntryBo>
     **/
    private List<QualityCheckResultEntryBo> judgeResult(Map<Long, DynamicObject> billDyoSelfMap,
                                                       Map<Object, Map<String, Object>> srcEntryidResultMap,
                                                       List<DynamicObject> inspectObjList, Map<Long, DynamicObject> businessDyoSelfMap,
                                                       JSONObject paramJson) {
        // 结果集
        List<QualityCheckResultEntryBo> resultList = new ArrayList<>(10);
        // "prop" is a comma list of source field names that appear as tokens in the formulas and
        // are also the columns getBusinessCol selects.
        String[] propArray = paramJson.getString("prop").split(",");
        JSONArray caluseJsonArray = paramJson.getJSONArray("caluse");
        for (DynamicObject inspectObj : inspectObjList) {
            long billid = inspectObj.getLong("billid");
            long srcentryid = inspectObj.getLong("srcentryid");
            boolean isMergeRbjs = false;
            String type = paramJson.getString("type");
            String caluseQtyStr = "";
            // Receives the handling-mode ids of the matched clause; only unqualified records with
            // one of these modes count toward the unqualified sum.
            Set<Long> handModeSet = new HashSet<>(16);
            String handModeId = inspectObj.getString("handmode");
            // 取值条件算式  找出满足条件的条件算式
            for (Object obj : caluseJsonArray) {
                JSONObject caluse = (JSONObject) obj;
                // The first clause whose non-blank handmodeid list contains this object's handling
                // mode, or whose caluseqty_type is merge_rbjs, wins and stops the loop; a clause
                // with blank handmodeid only supplies a fallback formula that later clauses can
                // replace. isMergeRbjs ends as the flag of the last clause examined.
                String[] handModeIds = caluse.getString("handmodeid").split(",");
                String mergeRbjs = "merge_rbjs";
                isMergeRbjs = StringUtils
                        .equals(mergeRbjs, caluse.getString("caluseqty_type"));
                if (handModeIds.length > 0 && StringUtils.isNotBlank(handModeIds[0])) {
                    if (ArrayUtils.contains(handModeIds, handModeId) || isMergeRbjs) {
                        caluseQtyStr = caluse.getString("caluseqty");
                        handModeSet.addAll(Arrays.stream(handModeIds).map(Long::parseLong).collect(Collectors.toSet()));
                        break;
                    }
                } else {
                    caluseQtyStr = caluse.getString("caluseqty");
                }
            }
            
            // 获取检验单合格数量和退货数量
            Map<String, Object> inspResultMap = srcEntryidResultMap.get(srcentryid);
            BigDecimal qualifiedBaseqty = BigDecimal.ZERO;
            // A missing qualified quantity counts as zero.
            Object qualified_baseqty = inspResultMap.get("qualified_baseqty");
            if (Objects.nonNull(qualified_baseqty)) {
                qualifiedBaseqty = new BigDecimal(qualified_baseqty.toString());
            }
            
            BigDecimal unqualifiedBaseqty = BigDecimal.ZERO;
            // 退货数量表达式如下:退货数量 = 检验单不合格单据返回信息.基本单位数量 之和
            List<Map<String, Object>> unqualifiedInfos = (List<Map<String, Object>>) inspResultMap
                    .get("unqualified_info");
            // Sums matching records; with modes {A, B} and records A:5, B:3, C:2 the result is 8,
            // and no match leaves zero.
            Optional<BigDecimal> unqualifiedBaseqtyOpt = unqualifiedInfos.stream()
                    .filter(o -> handModeSet.contains(o.get("handmodeid")))
                    .map(o -> new BigDecimal(o.get("unqualified_baseqty").toString()))
                    .reduce(BigDecimal::add);
            if (unqualifiedBaseqtyOpt.isPresent()) {// 退货数量
                unqualifiedBaseqty = unqualifiedBaseqtyOpt.get();
            }
            
            // The inspection-bill type starts from the qualified quantity, any other type from the
            // unqualified quantity of the matched modes.
            BigDecimal judgeQty = StringUtils.equals(typeInspect, type) ? qualifiedBaseqty : unqualifiedBaseqty;
            // 有合并让步接收的合格数量需要加上不合格数量，因为当前行不是不合格但需要计算不合格数量
            if (isMergeRbjs) {
                // In the merge case both are counted, so qualified 90 and unqualified 10 give 100.
                judgeQty = qualifiedBaseqty.add(unqualifiedBaseqty);
            }
            
            // 源业务单据分录：与 businessDyoSelfMap 同键，配置了 linkentrynum 时为分录ID，否则为单据ID
            DynamicObject srcEntry = businessDyoSelfMap.get(inspectObj.getLong(
                    StringUtils.isNotBlank(paramJson.getString("linkentrynum")) ? "srcentryid" : "srcbillid"));
            if (Objects.nonNull(srcEntry)) {
                // Each prop is substituted as plain text in config order with its value stripped
                // of trailing zeros, so "qty*1" with qty 30.00 becomes "30*1"; the evaluated
                // amount is then subtracted. Without a source row no formula amount is subtracted.
                for (String prop : propArray) {
                    caluseQtyStr = caluseQtyStr.replace(prop,
                        srcEntry.getBigDecimal(prop).stripTrailingZeros().toPlainString());
                }
                // A formula failure becomes a KDBizException with a localized message, which
                // getUnauditAuthority catches and reports as retCode "-1".
                try {
                    judgeQty = judgeQty.subtract(MathCalculatorUtil.calculator(caluseQtyStr));
                } catch (Exception e) {
                    String errInfo = String.format(
                            ResManager.loadKDString("反审核数量校验，根据公式自动计算异常：%s。",
                                    "InspectUnauditCheckImpl_0", "qmc-qcbd-mservice"),
                            ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.error(errInfo);
                    throw new KDBizException(errInfo);
                }
            }
            
            // 减去当前单据对应分录的基本数量
            DynamicObject billObj = billDyoSelfMap.get(billid);
            if (Objects.nonNull(billObj)) {
                Optional<DynamicObject> entryObjOpt = billObj.getDynamicObjectCollection(entryKey).stream().filter(entry -> entry
                        .getLong("id") == inspectObj.getLong("billentryid")).findFirst();
                if (entryObjOpt.isPresent()) {
                    judgeQty = judgeQty.subtract(entryObjOpt.get().getBigDecimal(baseQtyKey));
                }
            }
            QualityCheckResultEntryBo qualityCheckResultEntryBo = new QualityCheckResultEntryBo();
            qualityCheckResultEntryBo.setBillId(billid);
            qualityCheckResultEntryBo.setEntryId(inspectObj.getLong("billentryid"));
            qualityCheckResultEntryBo.setEntrySeq(inspectObj.getInt("billentryseq"));
            // 判断数量小于0时不允许反审核，大于或等于0时允许反审核
            if (BigDecimal.ZERO.compareTo(judgeQty) > 0) {
                qualityCheckResultEntryBo.setCanUnAudit(Boolean.FALSE);
            } else {
                qualityCheckResultEntryBo.setCanUnAudit(Boolean.TRUE);
            }
            resultList.add(qualityCheckResultEntryBo);
        }
        return resultList;
    }

    /**
     * Each row is one inspection-object entry whose ass_billid is among the bill ids, from the
     * entity resolved for the appId; the aliases billid, billentryid, billentryseq and handmode
     * are the names judgeResult reads.
     */
    private DynamicObjectCollection getInspectObjCol(String appId, Set<String> billIds) {
        String entityNameInspObj = InspObjectHelper.getInspObjEntityNumberByAppid(appId);
        String selectFields =
                "srcentitynumber,srcbillid,srcentryid,entryentity.ass_billid billid,entryentity.ass_billentryid "
                        + "billentryid,entryentity.ass_billentryseq billentryseq," + "entryentity.ass_newhandmode handmode";
        return QueryServiceHelper.query(entityNameInspObj, selectFields,
            new QFilter("entryentity.ass_billid", "in", billIds).toArray());
    }

    /**
     * Sends one call_billid/call_entryid pair per inspection object, restricted to this source
     * entity and app, in a single request.
     */
    private Map<String, Object> getSendInspResult(String appId, String srcEntityNumber,
                                                  List<DynamicObject> inspectObjList) {
        // 调动检验数据提供，获取检验结果数据
        Map<String, Object> postParam = new HashMap<>(16);
        postParam.put("call_entitynumber", srcEntityNumber);
        List<String> appNumbers = new LinkedList<>();
        appNumbers.add(appId);
        List<Map<String, Object>> sendData = new LinkedList<>();
        for (DynamicObject inspectObj : inspectObjList) {
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("call_billid", inspectObj.getLong("srcbillid"));
            dataMap.put("call_entryid", inspectObj.getLong("srcentryid"));
            sendData.add(dataMap);
        }
        postParam.put("send_data", sendData);
        postParam.put("inspect_appnumbers", appNumbers);
        List<String> sendEntitys = new LinkedList<>();
        sendEntitys.add(srcEntityNumber);
        postParam.put("send_entitys", sendEntitys);
        // The reply is cast unchecked to a map; getUnauditAuthority reads its "data" list.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("qmc", "qcbd", "InspectResultService",
            "getInspectResult", postParam);
    }

    private DynamicObjectCollection getBusinessCol(JSONObject paramJson, List<DynamicObject> inspectObjList,
                                                   String srcEntityNumber) {
        // A null config yields an empty collection, so no formula amounts are subtracted.
        if (Objects.isNull(paramJson)) {
            return new DynamicObjectCollection();
        }
        String linkEntryNum = paramJson.getString("linkentrynum");
        String linkEntryIdKey = "id";
        QFilter qFilter;
        // With linkentrynum set, entry-level rows are filtered by source entry ids; otherwise
        // bill-level rows by source bill ids. The selected columns are the key plus the props.
        if (StringUtils.isNotBlank(linkEntryNum)) {
            linkEntryIdKey = linkEntryNum + ".id";
            qFilter = new QFilter(linkEntryIdKey, "in",
                    inspectObjList.stream().map(o -> o.getLong("srcentryid")).collect(Collectors.toSet()));
        } else {
            qFilter = new QFilter("id", "in",
                    inspectObjList.stream().map(o -> o.getLong("srcbillid")).collect(Collectors.toSet()));
        }
        return QueryServiceHelper.query(srcEntityNumber, linkEntryIdKey + "," + paramJson.getString("prop"),
            qFilter.toArray());
    }

    /**
     * Any type other than the inspection type, including null, selects materialentry and baseqty.
     */
    private void setFieldKey(String type) {
        if (StringUtils.equals(typeInspect, type)) {
            entryKey = "matintoentity";
            baseQtyKey = "basequaliqty";
        } else {
            entryKey = "materialentry";
            baseQtyKey = "baseqty";
        }
    }

}
