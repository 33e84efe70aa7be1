package kd.bos.db.tx;

/**
 * Stand-in for the platform: transactions (see TXHandle).
 */
public class TX {

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
