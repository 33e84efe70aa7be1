package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform: string checks.
 */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }
}
