package kd.bos.logging;

/**
 * Stand-in for the platform: a logger.
 */
public interface Log {

    void info(String message);

    void error(String message);

    void error(String message, Throwable e);
}
