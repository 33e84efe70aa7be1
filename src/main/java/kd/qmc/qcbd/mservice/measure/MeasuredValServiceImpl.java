/*
 * Saves measured values sent in a request map onto inspection bills of a given entity type, then
 * recomputes the results derived from them. saveMeasuredValInfo validates the request, groups
 * items by bill id and passes groups of up to ten bills to batchSaveBillMeasureVal. That method
 * loads the bills, rejects the batch if any bill is missing or not in status "A", matches items to
 * material entry rows and saves. For each matched row, formatMatRow writes measured-value rows
 * through buildMeasureValEntry and buildSingleJudgeMeasureRow, then refreshes sample, project and
 * material results in that order. Any failure is thrown as an exception and turned into a "-1"
 * result.
 */
package kd.qmc.qcbd.mservice.measure;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.business.commonmodel.helper.inspect.InspectServiceHelper;
import kd.qmc.qcbd.business.commonmodel.mservice.MserviceResult;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCkvalHelper;
import kd.qmc.qcbd.business.inspbill.project.CheckProjectCaleFactory;
import kd.qmc.qcbd.business.inspbill.project.ICheckProjectCaleStrategy;
import kd.qmc.qcbd.common.constant.basedata.inspectstd.InspectstdConst;
import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

public class MeasuredValServiceImpl {

	/**
	 * Maximum number of bills loaded and saved per call of batchSaveBillMeasureVal.
	 */
	private static final int BATCH_SIZE = 10;

	private static final String ENTITYNUMBER = "entitynumber";

	private static final String DATA = "data";

	private static final String BILLID = "billid";

	private static final String ENTRYID = "entryid";

	private static final String PROJECTID = "projectid";

	private static final String SAMPLENUMID = "samplenumid";

	private static final String MEASUREDVAL = "measuredval";

	public static final String SYSTEM_TYPE = "qmc-qcbd-mservice";

	/**
	 * The only non-empty measured values accepted when the project's norm type is B.
	 */
	public static final List<String> MEASUREVAL_DETER_LIST = Arrays.asList("Y", "N");

	/**
	 * Returns a success result unless validation fails or a step throws; both failure paths set
	 * return code "-1" and a message, the second one carrying the exception's stack trace text.
	 */
	public MserviceResult saveMeasuredValInfo(Map<String, Object> reqObj) {
		MserviceResult result = MserviceResult.newSuccessInstance();
		try {
			// An empty string means every check passed; otherwise the message names the first key
			// that failed.
			String errMsg = validRequestObj(reqObj);
			if (StringUtils.isNotEmpty(errMsg)) {
				result.setRetCode("-1");
				result.setRetMsg(errMsg);
				return result;
			}
			String entitynumber = (String)reqObj.get(ENTITYNUMBER);
			List<Map<String, Object>> data = (List<Map<String, Object>>)reqObj.get(DATA);

			// 按照来料检验单分组
			Map<Long, List<Map<String, Object>>> billReqGroup = data.stream().collect(Collectors.groupingBy(x -> (Long)x.get(BILLID)));
			// 按批次保存实测值
			if (billReqGroup.size() > BATCH_SIZE) {
				// Example: 23 distinct bill ids give calls with 10, 10 and then the remaining 3
				// after the loop; with exactly 20 the final call gets an empty set and returns at
				// once.
				Set<Long> billIdSet = billReqGroup.keySet();
				Set<Long> billIdBatchSet = new HashSet<>(16);
				for (Long billId : billIdSet) {
					billIdBatchSet.add(billId);
					if (BATCH_SIZE == billIdBatchSet.size()) {
						this.batchSaveBillMeasureVal(entitynumber, billIdBatchSet, billReqGroup);
						// Clearing reuses the same set, so each batch call must be finished with
						// it before the next id is added.
						billIdBatchSet.clear();
					}
				}
				// 保存最后不足一批的单据
				this.batchSaveBillMeasureVal(entitynumber, billIdBatchSet, billReqGroup);
			} else {
				// Ten or fewer bills are saved in one call.
				this.batchSaveBillMeasureVal(entitynumber, billReqGroup.keySet(), billReqGroup);
			}
		} catch (Exception e) {
			result.setRetCode("-1");
			String errMsg = ResManager.loadKDString("\u5b9e\u6d4b\u503c\u4fdd\u5b58\u5931\u8d25\uff1a%s", "MeasuredValServiceImpl_0", SYSTEM_TYPE);
			result.setRetMsg(String.format(errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
		}
		return result;
	}

	/**
	 * A batch is all-or-nothing for bill status: one unknown id or one bill not in status "A"
	 * throws before any row in the batch is changed or saved.
	 */
	private void batchSaveBillMeasureVal(String entitynumber, Set<Long> billIdSet, Map<Long, List<Map<String, Object>>> billReqGroup) {
		if (billIdSet.isEmpty()) {
			return;
		}
		// 参数校验来料检验单
		DynamicObject[] billObjs = BusinessDataServiceHelper.load(billIdSet.toArray(), MetadataServiceHelper.getDataEntityType(entitynumber));
		// Only bills whose billstatus is "A" count as legal; ids that could not be loaded are
		// absent from billObjs and so are also missing here.
		Set<Long> legalBillIdSet = Arrays.stream(billObjs).filter(x -> "A".equals(x.getString("billstatus"))).map(x -> x.getLong("id"))
			.collect(Collectors.toSet());
		// The removal below leaves billIdSet holding just the offending ids, which the message
		// lists.
		if (billIdSet.size() > legalBillIdSet.size()) {
			// 存在单据不存在或者状态不是暂存
			billIdSet.removeAll(legalBillIdSet);
			Set<String> billIdStrSet = billIdSet.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet());
			throw new KDBizException(String.format(
				ResManager.loadKDString("\u4ee5\u4e0bbillid\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u5355\u636e\u6216\u5355\u636e\u4e0d\u4e3a\u6682\u5b58\u72b6\u6001\uff1a%s\u3002", "MeasuredValServiceImpl_5", SYSTEM_TYPE),
				String.join(",", billIdStrSet)));
		}
		for (DynamicObject billObj : billObjs) {
			long billId = billObj.getLong("id");
			// 参数校验：实测值分录和来料检验单分录是否匹配
			List<Map<String, Object>> billReqList = billReqGroup.get(billId);
			// 按分录行id分组
			Map<Long, List<Map<String, Object>>> entryReqGroup = billReqList.stream().collect(Collectors.groupingBy(x -> (Long)x.get(ENTRYID)));
			Set<Map.Entry<Long, List<Map<String, Object>>>> entryReqGroupSet = entryReqGroup.entrySet();
			DynamicObjectCollection matIntoEntry = billObj.getDynamicObjectCollection("matintoentity");
			// 遍历请求中的分录分组，匹配单据的物料分录
			for (Map.Entry<Long, List<Map<String, Object>>> entryReqGroupEntry : entryReqGroupSet) {
				Long entryId = entryReqGroupEntry.getKey();
				List<Map<String, Object>> entryInfoList = entryReqGroupEntry.getValue();
				// Entry ids with no matching row in matintoentity are skipped without an error.
				Optional<DynamicObject> findAnyRow = matIntoEntry.stream().filter(x -> x.getPkValue().equals(entryId)).findAny();
				if (findAnyRow.isPresent()) {
					DynamicObject matRow = findAnyRow.get();
					            // 补充实测值
					            this.formatMatRow(matRow, entryInfoList);
				}
			}
		}
		// 批量保存单据
		SaveServiceHelper.save(billObjs);
	}

	/**
	 * Order matters: the measured-value rows must be written before sample results are derived
	 * from them, and those results then feed the project and material refresh.
	 */
	private void formatMatRow(DynamicObject matRow, List<Map<String, Object>> entryInfoList) {
		DynamicObjectCollection inspSubEntry = matRow.getDynamicObjectCollection("inspsubentity");
		DynamicObjectCollection subSampEntry = matRow.getDynamicObjectCollection("subsampleresentity");
		DynamicObjectCollection subMeasureEntry = matRow.getDynamicObjectCollection("submeasuredvalentity");
		// 构建本次需要录入的实测值
		this.buildMeasureValEntry(inspSubEntry, subMeasureEntry, entryInfoList);
		// 刷新样本检验结果
		InspectCkvalHelper.dealSampEntry(true, subMeasureEntry, subSampEntry, inspSubEntry.size());
		// 刷新检验项目的实测值
		InspectCkvalHelper.dealProjEntry(true, subMeasureEntry, subSampEntry.size(), inspSubEntry, true);
		// 刷新原材料判定
		if (matRow.containsProperty("acstr")) {
			// Runs only for entity types whose material row has an acstr property.
			InspectServiceHelper.refreshMatRow(matRow, subSampEntry);
		}
	}

	/**
	* 构建本次需要录入的实测值
	*/
	private void buildMeasureValEntry(DynamicObjectCollection inspSubEntry, DynamicObjectCollection subMeasureEntry, List<Map<String, Object>> entryInfoList) {
		// Sorting by the text "projectid-samplenumid" places items of one project next to each
		// other, which the samp_seq counting below relies on.
		List<Map<String, Object>> sortedList = entryInfoList.stream()
			.sorted(Comparator.comparing(a -> String.format("%s-%s", a.get(PROJECTID), a.get(SAMPLENUMID)))).collect(Collectors.toList());
		// Collectors.toMap throws if two inspection items share a uquuid.
		Map<String, DynamicObject> inspSubMap = inspSubEntry.stream().collect(Collectors.toMap(x -> x.getString("uquuid"), x -> x));
		// seq numbers every accepted item from 1 across the material row; projSampSeq restarts at
		// 1 whenever the project differs from the previous accepted item. Example: sorted items
		// for projects P, P, Q give seq 1, 2, 3 and projSampSeq 1, 2, 1.
		int projSampSeq = 1, seq = 0;
		String lastProjUUid = "";
		for (Map<String, Object> subMeasureValMap : sortedList) {
			String projUuid = (String)subMeasureValMap.get(PROJECTID);
			DynamicObject inspItemInfo = inspSubMap.get(projUuid);
			if (null == inspItemInfo) {
				// 未找到对应检验项目则跳过
				continue;
			}
			// 校验启用联合检验的检验单不允许录入联合检验项目的实测值
			if (inspItemInfo.getBoolean("isjoininspect") && inspItemInfo.containsProperty("joininspectstatus")
				&& StringUtils.isNotEmpty(inspItemInfo.getString("joininspectstatus"))) {
				// A single such item aborts the whole batch, because the exception propagates up
				// to saveMeasuredValInfo.
				throw new KDBizException(
					String.format(
						ResManager.loadKDString("\u542f\u7528\u8054\u5408\u68c0\u9a8c\u7684\u68c0\u9a8c\u5355\u4e0d\u5141\u8bb8\u5f55\u5165\u8054\u5408\u68c0\u9a8c\u9879\u7684\u5b9e\u6d4b\u503c\uff0c\u8054\u5408\u68c0\u9a8c\u9879\u552f\u4e00\u6807\u8bc6\uff1a%s\u3002", "MeasuredValServiceImpl_6", SYSTEM_TYPE),
						inspItemInfo.getString("uquuid")));
			}
			if (lastProjUUid.equals(projUuid)) {
				projSampSeq++;
			} else {
				projSampSeq = 1;
			}
			seq++;
			// Skipped items never reach this line, so they do not reset the per-project count.
			lastProjUUid = projUuid;
			// 构建实测值分录行
			this.buildSingleJudgeMeasureRow(subMeasureEntry, projSampSeq, seq, subMeasureValMap, projUuid, inspItemInfo);
		}
	}

	/**
	* 构建实测值单个分录行
	*/
	private void buildSingleJudgeMeasureRow(DynamicObjectCollection subMeasureEntry, int projSampSeq, int seq, Map<String, Object> subMeasureValMap,
		String projUuid, DynamicObject inspItemInfo) {
		// A row is identified by project id plus sample id, so resending the same pair updates
		// that row instead of adding a second one.
		Long sampleNumid = (Long)subMeasureValMap.get(SAMPLENUMID);
		// 存在则更新
		Optional<DynamicObject> optional =
			subMeasureEntry.stream().filter(x -> x.getString("projuuid").equals(projUuid) && x.getLong("exmapleid") == sampleNumid.longValue()).findAny();
		DynamicObject subMeasureRow = null;
		if (!optional.isPresent()) {
			// 不存在则新增
			subMeasureRow = subMeasureEntry.addNew();
			subMeasureRow.set("projuuid", projUuid);
			subMeasureRow.set("exmapleid", sampleNumid);
		} else {
			subMeasureRow = optional.get();
		}
		// seq and samp_seq are overwritten on existing rows too, so they follow this request's
		// sort order.
		subMeasureRow.set("seq", seq);
		subMeasureRow.set("samp_seq", projSampSeq);
		String measuredval = (String)subMeasureValMap.get(MEASUREDVAL);
		String normType = inspItemInfo.getString("normtype");
		// 定性
		if (InspectstdConst.NORMTYPEENUM.B.name().equals(normType)) {
			// An empty value is allowed and stored; it clears the judgement further down.
			if (StringUtils.isNotEmpty(measuredval) && !MEASUREVAL_DETER_LIST.contains(measuredval)) {
				throw new KDBizException(
					String.format(ResManager.loadKDString("\u6307\u6807\u7c7b\u578b\u4e3a\u5b9a\u6027\u65f6\uff0c\u5b9e\u6d4b\u503c\u5e94\u8be5\u4e3aY\u3001N\uff0c\u5f53\u524d\u5b9e\u6d4b\u503c\u4e3a%s\u3002", "MeasuredValServiceImpl_3", SYSTEM_TYPE), measuredval));
			}
			subMeasureRow.set("measuredval_deter", measuredval);
		} else {// 定量
			// Only the first minus sign is removed before the numeric check, so a value such as
			// -12 is checked as 12.
			if (StringUtils.isNotEmpty(measuredval) && !StringUtils.isNumeric(measuredval.replaceFirst("-", ""))) {
				throw new KDBizException(
					String.format(ResManager.loadKDString("\u6307\u6807\u7c7b\u578b\u4e3a\u5b9a\u91cf\u65f6\uff0c\u5b9e\u6d4b\u503c\u5e94\u8be5\u4e3a\u6570\u503c\uff0c\u5f53\u524d\u5b9e\u6d4b\u503c\u4e3a%s\u3002", "MeasuredValServiceImpl_4", SYSTEM_TYPE), measuredval));
			}
			subMeasureRow.set("measuredval_rat", measuredval);
		}
		// 获取判定结果
		if (StringUtils.isNotEmpty(measuredval)) {
			DynamicObject matchFlagObj = inspItemInfo.getDynamicObject("matchflag");
			// A missing matchflag becomes a single space, which is also what the strategy lookup
			// receives.
			String matchFlag = null == matchFlagObj ? " " : matchFlagObj.getString("number");
			ICheckProjectCaleStrategy ckProjectStrategy = CheckProjectCaleFactory.getInstance().getCkProjectStrategy(matchFlag, normType);
			CheckProjectCaleModel model = new CheckProjectCaleModel();
			model.setNormtype(normType);
			model.setMatchflag(matchFlag);
			model.setSpecvalue(inspItemInfo.getString("specvalue"));
			model.setTopvalue(inspItemInfo.getBigDecimal("topvalue"));
			model.setDownvalue(inspItemInfo.getBigDecimal("downvalue"));
			// Both value fields are read back from the row, so the one not written in this call
			// keeps whatever the row already held.
			model.setMeasuredValDeter(subMeasureRow.getString("measuredval_deter"));
			String measureValRat = subMeasureRow.getString("measuredval_rat");
			if (StringUtils.isNotEmpty(measureValRat) && StringUtils.isNumeric(measureValRat.replaceFirst("-", ""))) {
				// The numeric field is set on the model only when the stored text passes the same
				// numeric check as above.
				model.setMeasuredValRat(new BigDecimal(measureValRat));
			}
			// 当前计算所得的检验项目判定
			String measureRes = null == ckProjectStrategy ? " " : ckProjectStrategy.judgmentResultMain(model);
			subMeasureRow.set("measuredval_judge", measureRes);
		} else {
			// 实测值为空时，判定结果为空
			subMeasureRow.set("measuredval_judge", "");
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so the message names only one
	 * key; measuredval must be present but may be an empty string.
	 */
	private String validRequestObj(Map<String, Object> reqObj) {
		if (null == reqObj || reqObj.isEmpty()) {
			return ResManager.loadKDString("\u8bf7\u6c42\u6570\u636e\u4e3a\u7a7a\u3002", "MeasuredValServiceImpl_1", SYSTEM_TYPE);
		}
		Object entitynumber = reqObj.get(ENTITYNUMBER);
		if (null == entitynumber || StringUtils.isEmpty(entitynumber.toString())) {
			return this.getErrMsg(ENTITYNUMBER);
		}
		Object dataObj = reqObj.get(DATA);
		if (!(dataObj instanceof List)) {
			return this.getErrMsg(DATA);
		}
		List<Map<String, Object>> data = (List<Map<String, Object>>)dataObj;
		if (this.validList(data, BILLID)) {
			return this.getErrMsg(BILLID);
		}
		if (this.validList(data, ENTRYID)) {
			return this.getErrMsg(ENTRYID);
		}
		if (this.validList(data, SAMPLENUMID)) {
			return this.getErrMsg(SAMPLENUMID);
		}
		if (data.stream().anyMatch(x -> null == x.get(PROJECTID) || StringUtils.isEmpty(x.get(PROJECTID).toString()))) {
			return this.getErrMsg(PROJECTID);
		}
		if (data.stream().anyMatch(x -> null == x.get(MEASUREDVAL))) {
			return this.getErrMsg(MEASUREDVAL);
		}
		return "";
	}

	private boolean validList(List<Map<String, Object>> data, String keyId) {
		// True means invalid: any item whose value for keyId is null or not a Long fails.
		return data.stream().anyMatch(x -> !(x.get(keyId) instanceof Long));
	}

	private String getErrMsg(String key) {
		// Fills the shared localized message with the failing key name.
		return String.format(ResManager.loadKDString("%s\u5c5e\u6027\u4e0d\u5b58\u5728\u6216\u6570\u636e\u6821\u9a8c\u4e0d\u5408\u6cd5\u3002", "MeasuredValServiceImpl_2", SYSTEM_TYPE), key);
	}
}
