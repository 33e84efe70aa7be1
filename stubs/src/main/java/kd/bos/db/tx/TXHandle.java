package kd.bos.db.tx;

/**
 * Stand-in for the platform: a transaction handle. The stand-in's connections commit each statement, so nothing is rolled back.
 */
public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // nothing to roll back in the stand-in
    }

    @Override
    public void close() {
    }
}
