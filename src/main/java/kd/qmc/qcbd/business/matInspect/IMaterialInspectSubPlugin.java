package kd.qmc.qcbd.business.matInspect;

import java.util.Map;

/**
 * 物料报检免检扩展点（QMC_QCBD_MATERIALINSPECT）
 */
public interface IMaterialInspectSubPlugin {

    /**
     * @param params 物料检验信息 id -> {isNeedInspect, bizType, materialId, inspectOrgId}
     * @return 物料检验信息 id -> 是否需要检验
     */
    Map<Long, Boolean> afterIsNeedInspect(Map<Long, Map<String, Object>> params);
}
