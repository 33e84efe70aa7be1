package kd.bos.servicehelper.org;

/**
 * Stand-in for the platform: the root org id is the system property kd.rootorg.id (default 100000).
 */
public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return Long.getLong("kd.rootorg.id", 100000L);
    }
}
