/*
 * Converts a material quantity between units using the bd_measureunitconv record for that material
 * and unit pair. It throws a business exception when no such record exists.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料单位换算（bd_measureunitconv）
 */
public class BaseUnitQtyConVertUtil {

    /**
     * 同一单位原样返回；否则按物料的换算关系 qty * numerator / denominator，按目标单位精度四舍五入
     */
    public static BigDecimal getQtyConvert(Long materialId, Long srcUnitId, BigDecimal qty, DynamicObject destUnit) {
        long destUnitId = destUnit.getLong("id");
        if (srcUnitId == destUnitId) {
            // When the units are the same, qty is returned unchanged, without rounding to the
            // target precision.
            return qty;
        }
        QFilter filter = new QFilter("material.id", "=", materialId).and("srcunit.id", "=", srcUnitId)
            .and("targetunit.id", "=", destUnitId);
        DynamicObjectCollection convs =
            QueryServiceHelper.query("bd_measureunitconv", "numerator,denominator", filter.toArray());
        if (convs.isEmpty()) {
            // The message shows the ids, not the numbers, of the material and units.
            throw new KDBizException(String.format(ResManager.loadKDString("物料%1$s没有单位%2$s到单位%3$s的换算关系。",
                "BaseUnitQtyConVertUtil_0", "qmc-qcbd-common"), materialId, srcUnitId, destUnitId));
        }
        // Only the first matching record is used.
        DynamicObject conv = convs.get(0);
        // Example: qty 3 with numerator 1, denominator 12 and precision 2 gives 0.25.
        return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"),
            destUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
