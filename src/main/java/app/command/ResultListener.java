/*
 * Base listener that command results pass through. postSuccess and the three postFailure overloads
 * call deliverResult, which logs the result name, request id and details. It also records in
 * resultPosted whether a success or failure has arrived. CommandManager reads isResultPosted after
 * a command runs to decide whether to post a failure itself.
 */
package app.command;

import android.util.Log;

import com.obrazo.alarmnew.model.response.ErrorResponse;

import app.logging.AppLogger;

public abstract class ResultListener<T> {

    /**
     * Becomes true on the first code 0 or -1 and is never reset, so a reused listener keeps
     * reporting posted.
     */
    private boolean resultPosted = false;

    protected final AppLogger logger = AppLogger.forClass(getClass());

    protected void deliverResult(String requestId, int resultCode, T resultObject, ErrorResponse errorResponse) {
        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + " postResult with resultCode:" + resultCode);

        String resultName = resultName(resultCode);

        // Details come from the result object, else the error response, else stay null. The log
        // line joins them without a space, e.g. "RESULT_FAILURE for abcnull" for id abc with no
        // details.
        String details = null;
        if (resultObject != null)
            details = resultObject.toString();
        else if (errorResponse != null) {
            details = errorResponse.toString();
        }

        logger.info(resultName + " for " + requestId + details);

        if (resultCode == 0) {
            Log.d(getClass().getSimpleName(), "*** Response OK ***");
        } else {
            Log.d(getClass().getSimpleName(), "*** Response NOT OK ***");
        }

        // Only codes 0 and -1 set the flag; 1 (progress) or -2 (canceled) keep its earlier value.
        resultPosted = (resultCode == 0 || resultCode == -1 || resultPosted);
    }

    public void postFailure(String requestId, T result, Command.ErrorType errorType) {
        deliverResult(requestId, -1, null, null);
    }

    public void postFailure(String requestId, String rawErrorResponse) {
        deliverResult(requestId, -1, null, null);
    }

    public void postFailure(String requestId, ErrorResponse errorResponse) {
        deliverResult(requestId, -1, null, errorResponse);
    }

    /**
     * Any code other than 0, 1, -1 and -2 is named <UNKNOWN>.
     */
    private String resultName(int resultCode) {
        String resultName = "<UNKNOWN>";
        switch (resultCode) {
            case (0):
                resultName = "RESULT_SUCCESSFUL";
                break;

            case (1):
                resultName = "RESULT_PROGRESS";
                break;

            case (-1):
                resultName = "RESULT_FAILURE";
                break;

            case (-2):
                resultName = "RESULT_CANCELED";
                break;
        }
        return resultName;
    }

    public boolean isResultPosted() {
        return resultPosted;
    }

    public void postSuccess(String requestId, T result) {
        deliverResult(requestId, 0, result, null);
    }
}
