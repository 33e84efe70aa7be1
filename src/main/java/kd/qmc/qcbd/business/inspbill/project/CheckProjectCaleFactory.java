/*
 * Singleton registry of judgement strategies keyed by index type name plus match-flag code, such
 * as A>= or B!=. The private constructor fills the map once, and lookups only read it. Unknown
 * pairs return null.
 */
package kd.qmc.qcbd.business.inspbill.project;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import kd.bos.dataentity.utils.StringUtils;
import kd.qmc.qcbd.common.constant.basedata.inspectstd.InspectstdConst.NORMTYPEENUM;

/**
 * 按指标类型和匹配标志（qcbd_matchflag 编码）取检验项目判定策略；没有对应策略时为 null。
 * 缺少实测值或标准值时判定为 N。
 */
public class CheckProjectCaleFactory {

    private static final CheckProjectCaleFactory INSTANCE = new CheckProjectCaleFactory();

    private final Map<String, ICheckProjectCaleStrategy> strategies = new HashMap<>(16);

    private CheckProjectCaleFactory() {
        // 定量：实测值与标准值比较
        putQuantitative("=", c -> c == 0);
        putQuantitative("!=", c -> c != 0);
        putQuantitative(">", c -> c > 0);
        putQuantitative(">=", c -> c >= 0);
        putQuantitative("<", c -> c < 0);
        putQuantitative("<=", c -> c <= 0);
        // 定量：下限 <= 实测值 <= 上限
        strategies.put(NORMTYPEENUM.A.name() + "[]", model -> {
            // The range is inclusive at both ends: limits 1 and 5 pass 1, 3 and 5 but fail 5.1. A
            // null value or limit fails.
            BigDecimal value = model.getMeasuredValRat();
            return judge(value != null && model.getDownvalue() != null && model.getTopvalue() != null
                && value.compareTo(model.getDownvalue()) >= 0 && value.compareTo(model.getTopvalue()) <= 0);
        });
        // 定性：实测值与标准值是否相同
        strategies.put(NORMTYPEENUM.B.name() + "=", model -> judge(StringUtils.isNotBlank(model.getMeasuredValDeter())
            && model.getMeasuredValDeter().equals(model.getSpecvalue())));
        // Text comparison is exact and case-sensitive. A blank measured value fails both
        // qualitative strategies.
        strategies.put(NORMTYPEENUM.B.name() + "!=", model -> judge(StringUtils.isNotBlank(model.getMeasuredValDeter())
            && !model.getMeasuredValDeter().equals(model.getSpecvalue())));
    }

    public static CheckProjectCaleFactory getInstance() {
        return INSTANCE;
    }

    public ICheckProjectCaleStrategy getCkProjectStrategy(String matchflag, String normtype) {
        // The key is normtype followed by matchflag, e.g. A and >= give A>=. This is the reverse
        // of the parameter order.
        return strategies.get(normtype + matchflag);
    }

    private void putQuantitative(String matchflag, IntPredicate pass) {
        strategies.put(NORMTYPEENUM.A.name() + matchflag, model -> {
            BigDecimal value = model.getMeasuredValRat();
            String specvalue = model.getSpecvalue();
            // specvalue is trimmed and parsed on every call, so a non-numeric value throws
            // NumberFormatException from the BigDecimal constructor. compareTo ignores scale, so 5
            // equals 5.00.
            return judge(value != null && StringUtils.isNotBlank(specvalue)
                && pass.test(value.compareTo(new BigDecimal(specvalue.trim()))));
        });
    }

    private static String judge(boolean qualified) {
        return qualified ? "Y" : "N";
    }
}
