package app.alarm.listener;

import com.obrazo.alarmnew.model.response.TimerResponse;

import app.command.ResultListener;

/**
 * Receives the result of a TimerQueryTask.
 */
public class QueryTimerListener extends ResultListener<TimerResponse> {
}
