package kd.bos.db;

/**
 * Stand-in for the platform: a database route key (qmc, sys, scm), one H2 file database each.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
