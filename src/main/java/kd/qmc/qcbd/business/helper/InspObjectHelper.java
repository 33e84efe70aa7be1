/*
 * Maps a quality application id to its inspection-object entity number, using a fixed table filled
 * once when the class loads.
 */
package kd.qmc.qcbd.business.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * 检验对象
 */
public class InspObjectHelper {

    /**
     * 质量应用 -> 检验对象实体
     */
    private static final Map<String, String> INSPOBJ_ENTITY = new HashMap<>(4);

    static {
        INSPOBJ_ENTITY.put("qcp", "qcbd_qcpo");
        INSPOBJ_ENTITY.put("qcpp", "qcbd_qcppo");
        INSPOBJ_ENTITY.put("qcas", "qcbd_qcas");
        INSPOBJ_ENTITY.put("qcnp", "qcbd_otho");
    }

    public static String getInspObjEntityNumberByAppid(String appId) {
        // Returns null for any app id outside the four keys, null included.
        return INSPOBJ_ENTITY.get(appId);
    }
}
