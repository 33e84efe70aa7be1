/*
 * Recursive-descent evaluator over a whitespace-free copy of the text. expression handles + and -,
 * term handles * and /, and factor handles unary minus, parentheses and numbers. All three advance
 * the shared pos cursor, and calculator fails if any character is left unread.
 */
package kd.qmc.qcbd.common.util.mathformaul;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 四则运算：+ - * /、括号、小数和负号；空算式为 0，无法解析时抛出异常
 */
public class MathCalculatorUtil {

    private final String text;

    private int pos;

    private MathCalculatorUtil(String text) {
        // Stripping all whitespace first means spaces never reach the parser, e.g. " 1 + 2 " is
        // read as 1+2.
        this.text = text.replaceAll("\\s+", "");
    }

    public static BigDecimal calculator(String expression) {
        MathCalculatorUtil calculator = new MathCalculatorUtil(expression);
        if (calculator.text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = calculator.expression();
        if (calculator.pos < calculator.text.length()) {
            throw calculator.error();
        }
        return value;
    }

    private BigDecimal expression() {
        BigDecimal value = term();
        while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            // The loop keeps operators left-associative, so 8-3-2 gives 3, not 7.
            value = text.charAt(pos++) == '+' ? value.add(term()) : value.subtract(term());
        }
        return value;
    }

    private BigDecimal term() {
        BigDecimal value = factor();
        while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
            // Division uses DECIMAL128, with 34 significant digits, so 1/3 yields a rounded result
            // instead of throwing for a non-terminating expansion.
            value = text.charAt(pos++) == '*' ? value.multiply(factor()) : value.divide(factor(), MathContext.DECIMAL128);
        }
        return value;
    }

    private BigDecimal factor() {
        if (eat('-')) {
            // Unary minus recurses, so --2 gives 2 and -(1+2) gives -3.
            return factor().negate();
        }
        if (eat('(')) {
            BigDecimal value = expression();
            if (!eat(')')) {
                throw error();
            }
            return value;
        }
        int start = pos;
        // Digits and dots are read as one number. A run such as 1.2.3 makes the BigDecimal
        // constructor throw NumberFormatException rather than the business exception.
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw error();
        }
        return new BigDecimal(text.substring(start, pos));
    }

    private boolean eat(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private KDBizException error() {
        return new KDBizException(String.format(
            ResManager.loadKDString("无法解析的算式：%s", "MathCalculatorUtil_0", "qmc-qcbd-common"), text));
    }
}
