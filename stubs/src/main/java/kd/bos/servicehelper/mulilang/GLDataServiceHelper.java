package kd.bos.servicehelper.mulilang;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform: multi-language repair is platform work that is not rebuilt; the stand-in logs the request.
 */
public class GLDataServiceHelper {

    private static final Log logger = LogFactory.getLog(GLDataServiceHelper.class);

    public static void repairData(String entity, List<String> fields) {
        logger.info("repairData " + entity + " " + fields);
    }
}
