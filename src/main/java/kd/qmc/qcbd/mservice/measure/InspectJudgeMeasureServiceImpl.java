/*
 * Judges measured values in bulk for a JSON service call. judgeMeasureValResult parses the request
 * text into JudgeMeasureReq items and hands them to judgeMeasureValRes. That method loads the
 * active match flags once, maps each request to a CheckProjectCaleModel and asks the strategy
 * chosen by CheckProjectCaleFactory for a verdict. Results come back in request order, one per
 * request, serialized as an MserviceResult JSON string.
 */
package kd.qmc.qcbd.mservice.measure;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.commonmodel.mservice.MserviceResult;
import kd.qmc.qcbd.business.inspbill.project.CheckProjectCaleFactory;
import kd.qmc.qcbd.business.inspbill.project.ICheckProjectCaleStrategy;
import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;
import kd.qmc.qcbd.mservice.api.IInspectJudgeMeasureService;
import kd.qmc.qcbd.mservice.dto.JudgeMeasureReq;
import kd.qmc.qcbd.mservice.dto.JudgeMeasureRes;

public class InspectJudgeMeasureServiceImpl implements IInspectJudgeMeasureService {
    /**
     * 获取实测值判定结果
     */
    @Override
    public String judgeMeasureValResult(String reqObj) {
        // On any failure, including malformed JSON, the success instance is kept, but its code is
        // set to -1 and its message carries the stack trace inside the localized template.
        MserviceResult<List<JudgeMeasureRes>> result = MserviceResult.newSuccessInstance();
        try {
            List<JudgeMeasureReq> judgeMeasureReqList = JSON.parseArray(reqObj, JudgeMeasureReq.class);
            List<JudgeMeasureRes> resList = judgeMeasureValRes(judgeMeasureReqList);
            result.setData(resList);
        } catch (Exception e) {
            result.setRetCode("-1");
            String errMsg = ResManager.loadKDString("获取实测值失败：%s", "InspectJudgeMeasureServiceImpl_0",
                    "qmc-qcbd-mservice");
            result.setRetMsg(String.format(errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        return JSON.toJSONString(result);
    }

    /**
     * Queries the match flags once per call rather than once per request. A null list throws when
     * the loop starts, and judgeMeasureValResult turns that into a -1 result.
     */
    public static final List<JudgeMeasureRes> judgeMeasureValRes(List<JudgeMeasureReq> judgeMeasureReqList) {
        List<JudgeMeasureRes> resList = new ArrayList<>(10);
        // 匹配标志
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection matchFlagDyos = QueryServiceHelper.query("qcbd_matchflag", "id,number", qFilter.toArray());
        // Maps match flag id to number, keeping the first row if an id repeats. An id not in the
        // map, such as that of an inactive flag, gives a null number.
        Map<Long, String> matFlagMap = matchFlagDyos.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("number"), (a, b) -> a));
        for (JudgeMeasureReq judgeMeasureReq : judgeMeasureReqList) {
            String normtype = judgeMeasureReq.getNormtype();
            String matchflag = matFlagMap.get(judgeMeasureReq.getMatchflag());
            CheckProjectCaleModel model = new CheckProjectCaleModel();
            model.setNormtype(normtype);
            model.setMatchflag(matchflag);
            model.setSpecvalue(judgeMeasureReq.getSpecvalue());
            model.setTopvalue(judgeMeasureReq.getTopvalue());
            model.setDownvalue(judgeMeasureReq.getDownvalue());
            model.setMeasuredValDeter(judgeMeasureReq.getMeasuredValDeter());
            model.setMeasuredValRat(judgeMeasureReq.getMeasuredValRat());

            JudgeMeasureRes res = new JudgeMeasureRes();
            res.setProjUuid(judgeMeasureReq.getProjUuid());
            res.setSampleId(judgeMeasureReq.getSampleId());
            // The strategy is selected by match flag number together with norm type. A null return
            // means no rule applies, and the result is then set to an empty string rather than the
            // default N.
            ICheckProjectCaleStrategy ckProjectStrategy = CheckProjectCaleFactory.getInstance().getCkProjectStrategy(matchflag, normtype);
            if (Objects.nonNull(ckProjectStrategy)) {
                String measureRes = ckProjectStrategy.judgmentResultMain(model);
                res.setMeasureResult(measureRes);
            } else {
                res.setMeasureResult("");
            }
            resList.add(res);
        }

        return resList;
    }
}
