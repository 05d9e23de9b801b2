package app.device;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the commands in flight, like an idling resource: stop() before a command is submitted,
 * start() when one finished while the count is not idle. Idle means no command runs.
 */
public class GlobalLogHolder {
    private static final GlobalLogHolder globalLogger = new GlobalLogHolder();
    private final AtomicInteger running = new AtomicInteger();

    public static void stop() {
        globalLogger.running.incrementAndGet();
    }

    public static void start() {
        globalLogger.running.decrementAndGet();
    }

    public static GlobalLogHolder getGlobalLogger() {
        return globalLogger;
    }

    public boolean isIdleNow() {
        return running.get() == 0;
    }
}
