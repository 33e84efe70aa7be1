/*
 * Computes a sample quantity from a sampling scheme. The first entry row whose rule matches and
 * whose lot range holds the lot size decides. It gives either a fixed count or a percentage of the
 * lot, capped at the lot size.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;

/**
 * 检验单抽样计算
 */
public class InspectBillSampleHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 抽样方案分录中规则相同（分录未填为 A）、批量范围 [minqty, maxqty] 包含批量的行给出样本数量：
     * 固定数量 sampqty，或批量的百分比 samppercent（按单位精度向上取整），不超过批量；没有匹配行时为 null
     */
    public static CkSampleCaleResModel getSampleInfo(CkSampleCaleModel model) {
        BigDecimal qty = model.getQty();
        for (DynamicObject row : model.getSampScheme().getDynamicObjectCollection("entryentity")) {
            // A blank row rule counts as A, so a model rule of A also matches rows with no rule
            // set.
            String rule = StringUtils.isBlank(row.getString("rule")) ? "A" : row.getString("rule");
            if (!rule.equals(model.getRule()) || qty.compareTo(row.getBigDecimal("minqty")) < 0
                || qty.compareTo(row.getBigDecimal("maxqty")) > 0) {
                continue;
            }
            BigDecimal percent = row.getBigDecimal("samppercent");
            // A positive percentage takes priority over sampqty. Example: lot 37 at 10 percent
            // with unit precision 0 gives 3.7, rounded up to 4.
            BigDecimal sampQty = percent.signum() > 0
                ? qty.multiply(percent).divide(HUNDRED, model.getUnit().getInt("precision"), RoundingMode.UP)
                : row.getBigDecimal("sampqty");
            // The min call keeps the sample within the lot, e.g. sampqty 50 on a lot of 30 gives
            // 30.
            return new CkSampleCaleResModel(sampQty.min(qty));
        }
        return null;
    }
}
