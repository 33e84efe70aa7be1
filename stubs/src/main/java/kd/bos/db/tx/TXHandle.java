package kd.bos.db.tx;

/**
 * Stand-in for the platform: a transaction handle. The stand-in's connections commit each statement, so nothing is rolled back.
 */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        rollback = false;
    }
}
