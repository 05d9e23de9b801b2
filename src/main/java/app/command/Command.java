/*
 * Abstract base for background tasks run by CommandManager. Each instance carries a Context, an
 * argument Bundle, a random request id and a ResultListener. run logs and then calls doWork, which
 * subclasses implement. CommandManager keys its pending map by getRequestId and uses getListener
 * afterwards to check that a result was posted.
 */
package app.command;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

import app.logging.AppLogger;

public abstract class Command<T extends ResultListener> implements Runnable {

    protected final AppLogger logger = AppLogger.forClass(getClass());
    protected final Bundle arguments;
    protected final String requestId;
    protected T listener;
    protected Context context;

    public Command(Context context, Bundle arguments) {
        this.arguments = arguments;
        // A fresh random UUID string per instance, so each command normally gets its own
        // pending-map key.
        requestId = UUID.randomUUID().toString();
        this.context = context;
    }

    public T getListener() {
        return listener;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Set this before the command is started: CommandManager calls getListener().isResultPosted()
     * after run, and that call fails on a null listener.
     */
    public void setListener(T listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        logger.info("run command");
        doWork();
    }

    protected abstract void doWork();

    public enum ErrorType {
        ERROR_CONNECTION, // error in internet connection
        ERROR_HTTP, // other http error
        ERROR_PARSE_SERVER_RESPONSE, // server response cannot be parsed by app
        ERROR_CANCELED, // request was canceled
        ERROR_UNKNOWN // any other error
    }

}
