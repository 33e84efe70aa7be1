/*
 * Recomputes a material row's unqualified sample count from its sample rows. When the acceptance
 * number acstr is numeric, it also sets the material result by comparing the two values.
 */
package kd.qmc.qcbd.business.commonmodel.helper.inspect;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;

/**
 * 检验单公共处理
 */
public class InspectServiceHelper {

    /**
     * 物料行的不合格样本数 unqualqty；接收数 acstr 为数字时，不合格样本数不超过接收数为 Y，否则为 N（matresult）
     */
    public static void refreshMatRow(DynamicObject matRow, DynamicObjectCollection samples) {
        long unqualified = samples.stream().filter(o -> "N".equals(o.getString("sampresult"))).count();
        matRow.set("unqualqty", unqualified);
        String acstr = matRow.getString("acstr");
        if (StringUtils.isNumeric(acstr)) {
            // Example: 2 samples marked N with acstr "2" gives Y, and 3 gives N. A non-numeric
            // acstr leaves matresult as it was.
            matRow.set("matresult", new BigDecimal(unqualified).compareTo(new BigDecimal(acstr)) <= 0 ? "Y" : "N");
        }
    }
}
