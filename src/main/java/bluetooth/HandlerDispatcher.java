/*
 * Backs each Dispatcher operation with an android.os.Handler, so all work runs on that handler's
 * Looper thread.
 */
package bluetooth;

import android.os.Handler;

class HandlerDispatcher implements Dispatcher {
    private Handler handler;

    public HandlerDispatcher(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isOnHandlerThread() {
        // Compares against the Looper's thread, so it is true inside any Runnable this dispatcher
        // posted.
        return Thread.currentThread() == handler.getLooper().getThread();
    }

    @Override
    public void post(Runnable run) {
        handler.post(run);
    }

    @Override
    public void postDelayed(Runnable run, long millis) {
        handler.postDelayed(run, millis);
    }

    @Override
    public void removeCallbacks(Runnable run) {
        // Cancels pending posts of this exact Runnable instance, so callers must keep the
        // reference they posted.
        handler.removeCallbacks(run);
    }
}
