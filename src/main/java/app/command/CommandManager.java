/*
 * Runs Command objects on a fixed pool of worker threads and tracks each one by request id until
 * it finishes or is cancelled. startCommand raises the Espresso idling count and wraps the command
 * in a task, then stores the task's Future under the id. That task runs the command, posts a
 * failure if no result was posted, drops its map entry and lowers the idling count. cancelCommand,
 * isPending and the task all change or read the same map while holding its lock.
 */
package app.command;

import android.util.Log;

import app.device.EspressoIdlingResource;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.logging.AppLogger;

public class CommandManager {

    public static final boolean LOG_ENABLED = true;

    private final ExecutorService executor;

    /**
     * Maps a request id to the Future of its submitted task; every access synchronizes on this
     * map, so it also serves as the lock object.
     */
    private final HashMap<String, Future<?>> pendingCommands = new HashMap<String, Future<?>>();

    private final AppLogger logger = AppLogger.forName(getClass().getName());

    public CommandManager() {
        logger.info("constructor");
        Log.d("CommandManager", "constructor");
        // Five threads; further commands wait in the executor's queue but are already in
        // pendingCommands, so isPending is true while they wait.
        this.executor = Executors.newFixedThreadPool(5);
    }

    public void cancelCommand(String requestId) {
        synchronized (pendingCommands) {
            Future<?> future = pendingCommands.get(requestId);
            if (future != null) {
                // cancel(true) interrupts the command if it is running, or keeps it from starting
                // if still queued; an unknown or finished id does nothing.
                future.cancel(true);
                pendingCommands.remove(requestId);
            }
        }
    }

    public boolean isPending(String tag) {
        synchronized (pendingCommands) {
            return pendingCommands.containsKey(tag);
        }
    }

    public String startCommand(final Command command) {
        final String requestId = command.getRequestId();

        // Counted up before each submit. The finally block counts it down only when the idling
        // resource reports not idle.
        EspressoIdlingResource.increment();
        logger.info("startCommand,requestId:" + requestId + ", command.class:" + command.getClass().getName());
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Lowers the worker thread's priority; on Android a larger value means lower
                // priority.
                android.os.Process.setThreadPriority(10);
                try {
                    logger.info("before run command,requestId:" + command.getRequestId() + ", command.class:" + command.getClass().getName());
                    command.run();
                    logger.info("after run command,requestId:" + command.getRequestId() + ", command.class:" + command.getClass().getName());
                } catch (Throwable th) {
                    th.printStackTrace();
                    logger.error("Throwable in submit task", th);
                } finally {
                    // make sure every command reports a result, even when it failed silently
                    if (command != null && !command.getListener().isResultPosted()) {
                        logger.info("class " + command.getClass().getName() + " didn't send any result");
                        logger.info("RESULT_FAILURE sent manually");
                        // postFailure sends code -1, which sets resultPosted, so the listener
                        // counts as done even when the command returned without posting.
                        command.getListener().postFailure(requestId, null, Command.ErrorType.ERROR_UNKNOWN);
                    }
                    synchronized (pendingCommands) {
                        // The entry may already be gone if cancelCommand removed it; then nothing
                        // is removed.
                        Future<?> future = pendingCommands.get(requestId);
                        if (future != null) {
                            pendingCommands.remove(requestId);
                        }
                    }
                    try {


                        final boolean idleNow = EspressoIdlingResource.getIdlingResource().isIdleNow();
                        if (!idleNow) {
                            EspressoIdlingResource.decrement();
                        }
                    } catch (NoSuchMethodError e) {
                        logger.error("no such method error EspressoIdlingResource.getIdlingResource().isIdleNow:", e);
                    }
                }
            }
        };


        // Submitted under the lock, so the task's removal cannot run before this put.
        synchronized (pendingCommands) {
            pendingCommands.put(requestId, executor.submit(task));
        }
        // Returned at once, before the command has run; callers pass it to isPending or
        // cancelCommand.
        return requestId;
    }

    /**
     * Tasks submitted straight to this executor skip pendingCommands and the idling count.
     */
    public ExecutorService getExecutorService() {
        return executor;
    }
}
