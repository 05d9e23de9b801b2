/*
 * Runs, delays or cancels Runnables on one dispatch thread, and tells whether the caller is on it.
 */
package bluetooth;

public interface Dispatcher {
    boolean isOnHandlerThread();
    void post(Runnable runnable);
    void postDelayed(Runnable runnable, long millis);

    void removeCallbacks(Runnable runnable);
}
