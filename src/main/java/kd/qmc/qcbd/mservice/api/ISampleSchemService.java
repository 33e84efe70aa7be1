/*
 * Contract that derives a sample quantity from a parameter map, answered as JSON.
 */
package kd.qmc.qcbd.mservice.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 抽样方案服务
 */
public interface ISampleSchemService {

    JSONObject getTransSampleQty(Map<String, Object> params);
}
