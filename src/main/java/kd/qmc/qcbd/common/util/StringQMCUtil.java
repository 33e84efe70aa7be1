package kd.qmc.qcbd.common.util;

import java.util.Arrays;

/**
 * 字符串工具
 */
public class StringQMCUtil {

    /**
     * text 是否为 values 之一
     */
    public static boolean inside(String text, String[] values) {
        return Arrays.asList(values).contains(text);
    }
}
