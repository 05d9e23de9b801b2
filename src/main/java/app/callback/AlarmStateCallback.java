package app.callback;

import com.obrazo.alarmnew.model.response.AlarmStateResponse;

import app.command.ResultListener;

/**
 * Receives the result of an AlarmStateCommand.
 */
public class AlarmStateCallback extends ResultListener<AlarmStateResponse> {
}
