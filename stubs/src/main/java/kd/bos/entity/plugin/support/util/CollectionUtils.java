package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/**
 * Stand-in for the platform: collection checks.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
