/*
 * Computes a sampling quantity for a material from a parameter map. getTransSampleQty checks
 * parameter types with getValidMessage and converts the material quantity from its source unit
 * into the transfer unit. It then passes the sampling scheme, converted quantity, unit and rule to
 * InspectBillSampleHelper and returns the resulting quantity. Every outcome, validation errors
 * included, is wrapped in an MserviceResult and returned as a JSONObject.
 */
package kd.qmc.qcbd.mservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.commonmodel.mservice.MserviceResult;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectBillSampleHelper;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;
import kd.qmc.qcbd.common.util.BaseUnitQtyConVertUtil;
import kd.qmc.qcbd.mservice.api.ISampleSchemService;

/**
 * @Description : 抽样方案提供的服务接口
 */
public class SampleSchemServiceImpl implements ISampleSchemService {
	private static final Log  logger = LogFactory.getLog(SampleSchemServiceImpl.class);

	/**
	 * Any exception, including a failed type check or a null map, replaces the success result with
	 * a failure whose message is the full stack trace text. A null helper result leaves a success
	 * with no data.
	 */
	@Override
	public JSONObject getTransSampleQty(Map<String, Object> params) {
		MserviceResult<BigDecimal> result = MserviceResult.newSuccessInstance();
		try{
			logger.info("transample paras begin:"+JSONObject.toJSONString(params));
			String errMsg =  getValidMessage(params);
			if(errMsg.length()>0){
				throw new KDBizException(errMsg);
			}
			
			// These casts cannot fail, because getValidMessage has already confirmed each type.
			Long materialid =(Long)params.get("materialid");
			BigDecimal materialqty =(BigDecimal)params.get("materialqty"); //原数量
			Long srcunitid =(Long)params.get("srcunitid");
			Long tranunitid =(Long)params.get("tranunitid"); //转换单位
			
			Long sampleid =(Long)params.get("sampleid"); //抽样方案id
			// Rule defaults to A when the key is absent; a key present with a null value becomes
			// the text null.
			String rule = "A";
			if(params.containsKey("rule")){
				rule = String.valueOf(params.get("rule"));  //抽样规则
			}
			
			DynamicObject sampSchemeObj = BusinessDataServiceHelper.loadSingleFromCache	(sampleid, "qcbd_sampscheme");
			DynamicObject tranunitObj =  BusinessDataServiceHelper.loadSingleFromCache(tranunitid, "bd_measureunits");
			BigDecimal  tranqty = BaseUnitQtyConVertUtil.getQtyConvert(materialid,srcunitid,materialqty,tranunitObj );
			logger.info("transample tranqty:"+tranqty);
			CkSampleCaleModel sampleModel = new CkSampleCaleModel(sampSchemeObj,tranqty,tranunitObj,  rule);
			CkSampleCaleResModel resModel = InspectBillSampleHelper.getSampleInfo(sampleModel);
			if(resModel!=null){
				logger.info("transample resModel:"+resModel);	
				result.setData(resModel.getRinsQty());
			}
			
		}catch(Exception ex){
			result = MserviceResult.newFailInstance();
			String errMsg =  ExceptionUtils.getExceptionStackTraceMessage(ex);
			result.setRetMsg(errMsg);
			logger.error("transample  error:"+errMsg);
		}
		// Serializing and then reparsing turns the result bean into a JSONObject that holds its
		// properties.
		return JSONObject.parseObject(JSONObject.toJSONString(result), JSONObject.class);
		 
	}
	
	/**
	 * Checks the five required keys in a fixed order and reports only the first mismatch, so an
	 * empty string means all passed. A missing key fails like a wrong type, since instanceof is
	 * false for null.
	 */
	private String getValidMessage(Map<String, Object> params) {
		String errMsg = "";
		if (!(params.get("materialid") instanceof Long)) {
			errMsg = "The materialid is not a long  type";
		} else if (!(params.get("materialqty") instanceof BigDecimal)) {
			errMsg = "The materialqty is not a bigDecimal  type";
		} else if (!(params.get("srcunitid") instanceof Long)) {
			errMsg = "The srcunit is not a long  type";
		} else if (!(params.get("tranunitid") instanceof Long)) {
			errMsg = "The tranunit is not a long  type";
		} else if (!(params.get("sampleid") instanceof Long)) {
			errMsg = "The sampleid is not a long  type";
		}

		return errMsg;
	}

}
