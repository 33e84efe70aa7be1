package kd.bos.dataentity.utils;

import java.util.Arrays;

/**
 * Stand-in for the platform: array checks.
 */
public class ArrayUtils {

    public static boolean contains(Object[] array, Object value) {
        return array != null && Arrays.asList(array).contains(value);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
