/*
 * Registers the client with the server through one command, guarded so that only one registration
 * runs at a time. Success completes the task and resets the beacon update task held by AppContext.
 * A failure that carries a response or an error type schedules an alarm to retry after
 * RETRY_DELAY_MILLIS. A failure that carries only a message logs out and schedules nothing. stop
 * cancels the retry alarm.
 */
package alarm.controller;

import android.content.Context;

import app.command.Command;
import app.command.CommandManager;
import app.core.AppContext;
import app.device.AlarmScheduler;

import com.obrazo.alarmnew.model.request.RegisterClientRequest;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.model.response.RegisterClientResponse;

import java.util.concurrent.TimeUnit;

import app.callback.RegisterClientCallback;

import app.alarm.task.RegisterClientCommand;

/**
 * Controller for the register logic.
 * A failed registration is retried after 60 seconds
 */
public class RegisterClientController extends BaseTask {

    /**
     * This string serves both as the alarm action and, through its hashCode, as the request code,
     * so scheduling and cancelling refer to the same alarm.
     */
    public static final String EXTRA_ACTION_REGISTER_CLIENT_CALLS
            = RegisterClientController.class.getCanonicalName() + ".EXTRA_ACTION_REGISTER_CLIENT_CALLS";
    // delay before a failed register client call is retried
    private static final long RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(60);
    private RegisterClientCallback registerListener = new RegisterClientCallback() {
        @Override
        public void postSuccess(String id, RegisterClientResponse response) {
            super.postSuccess(id, response);

            sendSuccess();
            status.setStatus(TaskStatus.Phase.COMPLETED_SUCCESS);
            // The beacon update task is reset only after a successful registration.
            AppContext.getInstance()
                    .getBeaconUpdateTask()
                    .reset();
        }

        @Override
        public void postFailure(String id, RegisterClientResponse response, Command.ErrorType errorType) {
            super.postFailure(id, response, errorType);

            // No message is passed; persistent is false only for connection errors.
            finishWithError(null, errorType != Command.ErrorType.ERROR_CONNECTION);

            AlarmScheduler.scheduleAlarmDelayed(context, RETRY_DELAY_MILLIS,
                    EXTRA_ACTION_REGISTER_CLIENT_CALLS, EXTRA_ACTION_REGISTER_CLIENT_CALLS.hashCode(),
                    logger);
        }

        @Override
        public void postFailure(String id, ErrorResponse response) {
            super.postFailure(id, response);

            finishWithError(null, true);

            AlarmScheduler.scheduleAlarmDelayed(context, RETRY_DELAY_MILLIS,
                    EXTRA_ACTION_REGISTER_CLIENT_CALLS, EXTRA_ACTION_REGISTER_CLIENT_CALLS.hashCode(),
                    logger);
        }

        @Override
        public void postFailure(String id, String message) {
            super.postFailure(id, message);

            // This path logs out with the message and, unlike the other two failure paths,
            // schedules no retry.
            logout(message);
            finishWithError(message, true);
        }
    };

    public RegisterClientController(Context context, CommandManager commandManager) {
        super(context, commandManager);
    }

    @Override
    public void stop() {
        super.stop();

        // cancel the pending retry alarm
        AlarmScheduler.cancelAlarm(context,
                EXTRA_ACTION_REGISTER_CLIENT_CALLS,
                EXTRA_ACTION_REGISTER_CLIENT_CALLS.hashCode(), logger);
    }

    /**
     * Method that registers the client
     */
    public void registerClient() {
        // A call while a registration is IN_PROGRESS does nothing, so overlapping calls never
        // start a second command; any other phase, including a finished one, starts a new request.
        if (status.getStatus() != TaskStatus.Phase.IN_PROGRESS) {
            sendStart();

            // The request is sent without setting any of its fields here.
            RegisterClientRequest request = new RegisterClientRequest();

            Command<RegisterClientCallback> command = new RegisterClientCommand(context, request);
            command.setListener(registerListener);
            // The status is set before startCommand, so the guard above already holds if the
            // command finishes quickly or another call arrives.
            status.setStatus(TaskStatus.Phase.IN_PROGRESS);

            commander.startCommand(command);
        }
    }
}
