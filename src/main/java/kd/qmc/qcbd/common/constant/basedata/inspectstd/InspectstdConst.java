package kd.qmc.qcbd.common.constant.basedata.inspectstd;

/**
 * 检验标准常量
 */
public class InspectstdConst {

    /**
     * 指标类型：A 定量，B 定性
     */
    public enum NORMTYPEENUM {
        A, B
    }
}
