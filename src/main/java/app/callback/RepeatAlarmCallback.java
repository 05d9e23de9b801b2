package app.callback;

import com.obrazo.alarmnew.model.response.RepeatAlarmResponse;

import app.command.ResultListener;

/**
 * Receives the result of a RepeatAlarmTask.
 */
public class RepeatAlarmCallback extends ResultListener<RepeatAlarmResponse> {
}
