package app.logging;

/**
 * Static front end that delegates to a sink chosen once at class load.
 */
public final class Logger2 {

    private static LogSink logger;

    private static boolean enabled;

    static {
        // Set only here, so isEnabled always reports false.
        enabled = false;
        logger = LoggerFactory2.getLogger();
    }

    public static void debug(String tag, String msg, Object... args) {
        logger.debug(tag, msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        logger.error(tag, msg, args);
    }

    public static void errorThrowable(Throwable t, String tag, String msg, Object... args) {
        logger.errorThrowable(t, tag, msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        logger.info(tag, msg, args);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void warn(String tag, String msg, Object... args) {
        logger.warn(tag, msg, args);
    }

    public static void warnThrowable(Throwable t, String tag, String msg, Object... args) {
        logger.warnThrowable(t, tag, msg, args);
    }
}
