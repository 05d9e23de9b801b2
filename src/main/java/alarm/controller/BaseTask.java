/*
 * Base for background tasks that report their lifecycle to weakly held listeners on the main
 * thread. Subclasses call sendStart, sendSuccess, finishWithError or postMessage from any thread.
 * Each of these posts a message to TaskHandler on the main looper, which sends codes 1 and 2 to
 * dispatchState, 3 to dispatchFailure and any other code to dispatchProgress. The dispatch methods
 * walk the listener list, drop references whose listener was collected, and call the overridable
 * notify methods. TaskStatus is updated synchronously by the caller, so it can run ahead of the
 * posted callbacks.
 */
package alarm.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.os.BuildCompat;

import app.command.CommandManager;
import app.core.AppContext;
import app.logging.AppLogger;
import app.storage.PreferenceStore;

import com.obrazo.alarmnew.service.ObrazoForegroundService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseTask {

    /**
     * Keyed by class and filled by subclasses; reset clears it together with instances.
     */
    protected final HashMap<Class, Object> cache;
    protected final CommandManager commander;
    protected final Context context;
    protected final HashMap<Class, Object> instances;
    protected final AppLogger logger;
    /**
     * Bound to the main looper, so listener callbacks posted through it run on the main thread
     * whatever thread posts them.
     */
    protected final Handler mainHandler;
    protected final PreferenceStore settings;
    protected final TaskStatus status;
    /**
     * Listeners are held weakly so registration does not keep them alive. Copy-on-write lets the
     * dispatch loops remove dead entries while iterating, because each iterator walks a snapshot.
     */
    protected final CopyOnWriteArrayList<WeakReference<TaskListener>> listeners;

    /**
     * An inner class so it can reach the enclosing task's dispatch methods. Codes 1 to 3 are
     * handled here, which is why postMessage rejects them.
     */
    @SuppressLint("HandlerLeak")
    protected final class TaskHandler extends Handler {
        public TaskHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message message) {
            // Only the error code reads arg1, where sendError stores 1 for a dismissible error and
            // 0 otherwise.
            boolean dismissible = false;
            switch (message.what) {
                case 1: {
                    BaseTask.this.dispatchState(1);
                    break;
                }
                case 2: {
                    BaseTask.this.dispatchState(2);
                    break;
                }
                case 3: {
                    final String errorMessage = (String) message.obj;
                    if (message.arg1 == 1) {
                        dismissible = true;
                    }
                    BaseTask.this.dispatchFailure(3, errorMessage, dismissible);
                    break;
                }
                // Any other code, as sent by postMessage, becomes a progress event with obj as its
                // payload.
                default: {
                    BaseTask.this.dispatchProgress(message.what, message.obj);
                    break;
                }
            }
        }
    }

    /**
     * T is the task type handed back to the listener and K is the payload type of progress events.
     * BaseTask calls these methods from its main-looper handler.
     */
    public interface TaskListener<T extends BaseTask, K> {
        void onFailure(T task, String message, boolean dismissible);

        void onProgress(T task, String message, K data);

        void onStart(T task);

        void onSuccess(T task);
    }

    /**
     * The logger is named after the concrete subclass, so log lines show which task wrote them.
     */
    public BaseTask(final Context context, final CommandManager commander) {
        this.listeners = new CopyOnWriteArrayList<WeakReference<TaskListener>>();
        this.status = new TaskStatus();
        this.instances = new HashMap<Class, Object>();
        this.cache = new HashMap<Class, Object>();
        this.settings = AppContext.getInstance().getPreferenceStore();
        this.commander = commander;
        this.context = context;
        this.logger = AppLogger.getLogger(this.getClass().getName());
        this.mainHandler = new TaskHandler(Looper.getMainLooper());
    }

    /**
     * Listeners are compared by identity, so adding the same listener twice leaves one entry; null
     * is ignored.
     */
    public void addListener(final TaskListener taskListener) {
        if (taskListener == null) {
            return;
        }
        for (final WeakReference<TaskListener> weakReference : this.listeners) {
            if (weakReference.get() != null && weakReference.get() == taskListener) {
                return;
            }
        }
        this.listeners.add(new WeakReference<TaskListener>(taskListener));
    }

    /**
     * Stops this task, then asks the foreground service to log out with the message. The request
     * is skipped only on Android 12 (S) and later while no activity is visible.
     */
    protected void logout(String message) {
        AppContext.getInstance().getLoginController().logout();
        this.stop();
        if ((BuildCompat.isAtLeastS() && AppContext.getInstance().isActivityVisible()) || !BuildCompat.isAtLeastS()) {
            ObrazoForegroundService.startSelf(this.context, ObrazoForegroundService.ACTION_LOGOUT, message);
        }
    }

    /**
     * A null or empty message updates the status without calling any listener. The status changes
     * at once, before onFailure is posted to the main thread.
     */
    protected void finishWithError(final String errorMessage, final boolean dismissible) {
        this.status.setStatus(TaskStatus.Phase.COMPLETED_WITH_ERROR);
        this.status.setError(errorMessage, dismissible);
        if (!TextUtils.isEmpty(errorMessage)) {
            this.sendError(errorMessage, dismissible);
        }
    }

    /**
     * The base version reacts only to code 3, the one code TaskHandler passes here.
     */
    protected void notifyFailure(final TaskListener taskListener, final int code, final String errorMessage, final boolean dismissible) {
        if (code == 3) {
            taskListener.onFailure(this, errorMessage, dismissible);
        }
    }

    /**
     * Code 1 maps to onStart and code 2 to onSuccess; other codes are ignored. An override must
     * keep both mappings or start and success events stop reaching listeners.
     */
    protected void notifyListener(final TaskListener taskListener, final int code) {
        switch (code) {
            case 1: {
                taskListener.onStart(this);
                break;
            }
            case 2: {
                taskListener.onSuccess(this);
                break;
            }
        }
    }

    /**
     * Empty here, so progress messages reach listeners only when a subclass overrides this to map
     * its own codes to onProgress.
     */
    protected void notifyProgress(final TaskListener taskListener, final int code, final Object data) {
    }

    /**
     * A listener that has been garbage collected is removed only when the next event walks the
     * list.
     */
    protected final void dispatchFailure(final int code, final String errorMessage, final boolean dismissible) {
        for (final WeakReference<TaskListener> weakReference : this.listeners) {
            final TaskListener taskListener = weakReference.get();
            if (taskListener == null) {
                this.listeners.remove(weakReference);
            }
            else {
                this.notifyFailure(taskListener, code, errorMessage, dismissible);
            }
        }
    }

    protected final void dispatchProgress(final int code, final Object data) {
        for (final WeakReference<TaskListener> weakReference : this.listeners) {
            final TaskListener taskListener = weakReference.get();
            if (taskListener == null) {
                this.listeners.remove(weakReference);
            }
            else {
                this.notifyProgress(taskListener, code, data);
            }
        }
    }

    protected final void dispatchState(final int code) {
        for (final WeakReference<TaskListener> weakReference : this.listeners) {
            final TaskListener taskListener = weakReference.get();
            if (taskListener == null) {
                this.listeners.remove(weakReference);
            }
            else {
                this.notifyListener(taskListener, code);
            }
        }
    }

    /**
     * The flag travels in arg1 as 1 or 0, because Message carries only ints besides obj;
     * TaskHandler turns 1 back into true.
     */
    protected void sendError(final String errorMessage, final boolean dismissible) {
        Message message = this.mainHandler.obtainMessage(3, errorMessage);
        message.arg1 = (dismissible ? 1 : 0);
        message.sendToTarget();
    }

    /**
     * Any code of 3 or below throws AssertionError, so callers must use codes of 4 and up. For
     * example, 11 is accepted and routed to dispatchProgress.
     */
    protected void postMessage(final int code, final Object obj) {
        if (code <= 3) {
            throw new AssertionError();
        }
        this.mainHandler.obtainMessage(code, obj).sendToTarget();
    }

    /**
     * Matches by identity and removes every entry that holds this listener.
     */
    public void removeListener(final TaskListener taskListener) {
        if (taskListener == null) {
            return;
        }
        for (final WeakReference<TaskListener> weakReference : this.listeners) {
            if (weakReference.get() != null && weakReference.get() == taskListener) {
                this.listeners.remove(weakReference);
            }
        }
    }

    /**
     * Only posts the event; callers set COMPLETED_SUCCESS on the status themselves.
     */
    protected void sendSuccess() {
        this.mainHandler.sendEmptyMessage(2);
    }

    public TaskStatus getStatus() {
        return this.status;
    }

    /**
     * Returns the task to IDLE and drops its cached responses and requests, so a new run starts
     * clean. Listeners stay registered.
     */
    public void reset() {
        this.cache.clear();
        this.instances.clear();
        this.status.setStatus(TaskStatus.Phase.IDLE);
    }

    /**
     * Posts code 1, so onStart runs later on the main thread; the status is not touched.
     */
    protected void sendStart() {
        this.mainHandler.sendEmptyMessage(1);
    }

    /**
     * The base version only logs. Subclasses override it to release their work, and logout calls
     * it.
     */
    public void stop() {
        this.logger.log("stop");
    }
}
