/*
 * Creates one shared instance of each sink when the class loads; getLogger always hands out the
 * same release sink to every caller.
 */
package app.logging;

public final class LogSinkFactory {

    private static final LogSink DEBUG_LOGGER = new DebugLogger();

    private static final LogSink RELEASE_LOGGER = new ReleaseLogger();

    private static final LogSink NO_OP_LOGGER = new NoOpLogger();

    private static final LoggerStub LOG_CONFIG = new LoggerStub();

    private static final LogSink WARNING_LOGGER = new WarningLogger();

    public static LogSink getLogger() {
        return RELEASE_LOGGER;
    }
}
