package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the platform: exception text.
 */
public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
