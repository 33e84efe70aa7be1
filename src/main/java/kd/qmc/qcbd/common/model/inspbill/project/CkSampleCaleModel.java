/*
 * Immutable input for sample calculation, read by InspectBillSampleHelper.getSampleInfo.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 抽样计算入参：抽样方案、批量（抽样单位）、抽样单位、抽样规则
 */
public class CkSampleCaleModel {

    /**
     * Scheme whose entryentity rows hold rule, minqty, maxqty, samppercent and sampqty.
     */
    private final DynamicObject sampScheme;

    private final BigDecimal qty;

    /**
     * Its precision field sets the decimal places of percentage-based sample quantities.
     */
    private final DynamicObject unit;

    /**
     * Compared with each row's rule, where a blank row rule counts as A.
     */
    private final String rule;

    public CkSampleCaleModel(DynamicObject sampScheme, BigDecimal qty, DynamicObject unit, String rule) {
        this.sampScheme = sampScheme;
        this.qty = qty;
        this.unit = unit;
        this.rule = rule;
    }

    public DynamicObject getSampScheme() {
        return sampScheme;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public DynamicObject getUnit() {
        return unit;
    }

    public String getRule() {
        return rule;
    }
}
