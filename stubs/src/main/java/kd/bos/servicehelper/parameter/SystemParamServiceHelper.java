package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.stub.EntityStore;

/**
 * Stand-in for the platform: app parameters are the records of the store entity bos_appparam ({appid, org, &lt;key&gt;: value}).
 */
public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        for (DynamicObject param : EntityStore.loadAll("bos_appparam")) {
            if (appParam.getAppId().equals(param.getString("appid")) && appParam.getOrgId() == param.getLong("org_id")) {
                return param.get(key);
            }
        }
        return null;
    }
}
