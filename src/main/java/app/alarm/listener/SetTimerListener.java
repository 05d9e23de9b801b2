package app.alarm.listener;

import com.obrazo.alarmnew.model.response.TimerSetResponse;

import app.command.ResultListener;

/**
 * Receives the result of a TimerSetTask.
 */
public class SetTimerListener extends ResultListener<TimerSetResponse> {
}
