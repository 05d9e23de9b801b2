package app.alarm.listener;

import app.command.ResultListener;

/**
 * Listener of commands that report only whether they succeeded, such as ErrorReportTask.
 */
public class CommandListener extends ResultListener<Object> {

    public void postSuccess(String requestId) {
        deliverResult(requestId, 0, null, null);
    }

    public void postFailure(String requestId) {
        deliverResult(requestId, -1, null, null);
    }
}
