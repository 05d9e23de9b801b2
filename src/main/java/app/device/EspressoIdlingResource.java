package app.device;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the commands in flight, like an idling resource: increment() before a command is
 * submitted, decrement() when one finished while the count is not idle. Idle means no command runs.
 */
public class EspressoIdlingResource {
    private static final EspressoIdlingResource instance = new EspressoIdlingResource();
    private final AtomicInteger running = new AtomicInteger();

    public static void increment() {
        instance.running.incrementAndGet();
    }

    public static void decrement() {
        instance.running.decrementAndGet();
    }

    public static EspressoIdlingResource getIdlingResource() {
        return instance;
    }

    public boolean isIdleNow() {
        return running.get() == 0;
    }
}
