package kd.bos.util;

/**
 * Stand-in for the platform: string checks; isNumeric accepts a decimal number.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("\\d+(\\.\\d+)?");
    }
}
