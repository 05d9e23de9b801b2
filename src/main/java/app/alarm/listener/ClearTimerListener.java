package app.alarm.listener;

import com.obrazo.alarmnew.model.response.TimerClearResponse;

import app.command.ResultListener;

/**
 * Receives the result of a TimerClearTask.
 */
public class ClearTimerListener extends ResultListener<TimerClearResponse> {
}
