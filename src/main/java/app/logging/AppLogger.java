/*
 * Offers two logging routes. The static methods take a tag, a message and format arguments and
 * pass them to the shared LogSink. Instances wrap an SLF4J Logger and take a plain message, with
 * an optional Throwable on error.
 */
package app.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static front end that delegates to a sink chosen once at class load. Instances, made by
 * forClass / forName, write through SLF4J into the logback setup of ObrazoApplication.
 */
public final class AppLogger {

    /**
     * Shared by every static call. The static block assigns it once, and nothing here assigns it
     * again.
     */
    private static LogSink logger;

    private static boolean enabled;

    static {
        // Set only here, so isEnabled always reports false.
        enabled = false;
        // The sink is fetched once, so a different sink only takes effect when the class is loaded
        // again.
        logger = LogSinkFactory.getLogger();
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

    /**
     * Each instance owns its own SLF4J logger, named by the class or string given to forClass or
     * forName.
     */
    private final Logger delegate;

    private AppLogger(Logger delegate) {
        this.delegate = delegate;
    }

    public static AppLogger forClass(Class<?> clazz) {
        return new AppLogger(LoggerFactory.getLogger(clazz));
    }

    public static AppLogger forName(String name) {
        return new AppLogger(LoggerFactory.getLogger(name));
    }

    /**
     * getLogger and create only forward to forClass or forName, so each call makes a new wrapper
     * object.
     */
    public static AppLogger getLogger(Class<?> clazz) {
        return forClass(clazz);
    }

    public static AppLogger getLogger(String name) {
        return forName(name);
    }

    public static AppLogger create(String name) {
        return forName(name);
    }

    public void debug(String msg) {
        delegate.debug(msg);
    }

    public void info(String msg) {
        delegate.info(msg);
    }

    public void error(String msg) {
        delegate.error(msg);
    }

    public void error(String msg, Throwable t) {
        delegate.error(msg, t);
    }

    /**
     * log writes at SLF4J debug level, and write at info level, just like debug and info.
     */
    public void log(String msg) {
        delegate.debug(msg);
    }

    public void write(String msg) {
        delegate.info(msg);
    }
}
