package kd.bos.logging;

/**
 * Stand-in for the platform: loggers that write to stderr.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO  " + type.getSimpleName() + " " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + " " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                error(message);
                e.printStackTrace();
            }
        };
    }
}
