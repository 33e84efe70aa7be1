package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform: resource texts; the stand-in returns the given text.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
