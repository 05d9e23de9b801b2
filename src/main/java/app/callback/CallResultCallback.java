package app.callback;

import com.obrazo.alarmnew.model.response.CallResultResponse;

import app.command.ResultListener;

/**
 * Receives the result of a CallResultCommand.
 */
public class CallResultCallback extends ResultListener<CallResultResponse> {
}
