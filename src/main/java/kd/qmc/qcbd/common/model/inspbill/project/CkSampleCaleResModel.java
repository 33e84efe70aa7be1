/*
 * Immutable result of sample calculation holding the sample quantity, which getSampleInfo caps at
 * the lot size.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

/**
 * 抽样计算结果：样本数量
 */
public class CkSampleCaleResModel {

    private final BigDecimal rinsQty;

    public CkSampleCaleResModel(BigDecimal rinsQty) {
        this.rinsQty = rinsQty;
    }

    public BigDecimal getRinsQty() {
        return rinsQty;
    }

    @Override
    public String toString() {
        return "CkSampleCaleResModel{rinsQty=" + rinsQty + "}";
    }
}
