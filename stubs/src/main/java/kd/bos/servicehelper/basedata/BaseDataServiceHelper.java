package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform: presetting base-data use ranges is platform work that is not rebuilt; the stand-in logs the request.
 */
public class BaseDataServiceHelper {

    private static final Log logger = LogFactory.getLog(BaseDataServiceHelper.class);

    public static void presetCtrlOrgUseRangData(String routeKey, String entity, String table, Map<Long, Long> dataOrgMap,
        boolean isTreeType) {
        logger.info("presetCtrlOrgUseRangData " + entity + " " + table + " " + dataOrgMap);
    }
}
