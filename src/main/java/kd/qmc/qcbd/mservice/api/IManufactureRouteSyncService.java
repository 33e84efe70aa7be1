/*
 * Contract for syncing routing process entries from a request string, answered as a JSON object.
 */
package kd.qmc.qcbd.mservice.api;

import com.alibaba.fastjson.JSONObject;

/**
 * 工艺路线同步服务
 */
public interface IManufactureRouteSyncService {

    JSONObject alterProcessEntry(String routParamStr);
}
