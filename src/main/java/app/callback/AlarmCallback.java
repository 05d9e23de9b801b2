package app.callback;

import com.obrazo.alarmnew.model.response.AlarmResponse;

import app.command.ResultListener;

/**
 * Receives the result of an AlarmCommand.
 */
public class AlarmCallback extends ResultListener<AlarmResponse> {
}
