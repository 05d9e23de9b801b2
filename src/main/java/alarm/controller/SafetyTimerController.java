/*
 * Starts, cancels and queries a safety timer held on a remote server, and mirrors what the server
 * reports into local settings, device alarms and notifications. Each of startTimer, cancelTimer
 * and queryTimer resets the task and builds a request from the stored "phonenumber" and
 * "accesscode" settings plus device identifiers. It then sets the status to IN_PROGRESS, keeps the
 * command in currentCommand and hands it to the app's command manager. Replies arrive through one
 * of three anonymous listeners: success paths update the "SAFETY_TIMER_SET_ON_SERVER" flag and the
 * expiry and reminder alarms before calling sendSuccess, while failure paths end in
 * finishWithError. Every notification posted here uses id 108, so a new one replaces the previous
 * one and cancel(108) removes whichever is showing.
 */
package alarm.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.alarm.listener.ClearTimerListener;
import app.alarm.listener.QueryTimerListener;
import app.alarm.listener.SetTimerListener;
import app.command.Command;
import app.command.CommandManager;
import app.core.AppContext;
import app.device.AlarmScheduler;
import app.device.DeviceIdUtils;
import app.device.NetworkUtils;
import app.alarm.task.HttpCommand;
import app.alarm.task.TimerClearTask;
import app.alarm.task.TimerQueryTask;
import app.alarm.task.TimerSetTask;

import com.obrazo.alarmnew.model.request.TimerClearRequest;
import com.obrazo.alarmnew.model.request.TimerRequest;
import com.obrazo.alarmnew.model.request.TimerSetRequest;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.model.response.TimerClearResponse;
import com.obrazo.alarmnew.model.response.TimerResponse;
import com.obrazo.alarmnew.model.response.TimerSetResponse;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import eu.obrazo.skygdandroid.R;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The context, settings, status and logger fields, and reset, postMessage, sendSuccess, logout and
 * the base finishWithError, are not declared here and come from BaseTask.
 */
public final class SafetyTimerController extends BaseTask {

    /**
     * Each action is the canonical class name plus a suffix. Alarms here are scheduled and
     * cancelled with the same pair of action string and its hashCode, so a cancel call matches an
     * earlier schedule only while both stay unchanged.
     */
    public static final String ACTION_SHOW_TIMER = SafetyTimerController.class.getCanonicalName() + ".ACTION_SHOW_TIMER";
    public static final String ACTION_SAFETY_TIMER_EXPIRED = SafetyTimerController.class.getCanonicalName() + ".ACTION_SAFETY_TIMER_EXPIRED";
    public static final String ACTION_SAFETY_TIMER_PRELIMINARY_WARNING = SafetyTimerController.class.getCanonicalName() + ".ACTION_SAFETY_TIMER_PRELIMINARY_WARNING";
    /**
     * The _1 and _5 warnings are set for one and five minutes before the stored timer timestamp;
     * see scheduleReminders.
     */
    public static final String ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1 = SafetyTimerController.class.getCanonicalName() + ".ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1";
    public static final String ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5 = SafetyTimerController.class.getCanonicalName() + ".ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5";

    /**
     * Holds the last command started by this controller and is never cleared. finishWithError
     * reads its runtime type to pick a notification title and to leave query failures silent.
     */
    private HttpCommand currentCommand;
    /**
     * Prints instants in UTC with a numeric offset, e.g. timestamp 1000 ms gives
     * 1970-01-01T00:00:01+0000.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZoneUTC();
    private NotificationManager notificationManager;

    public SafetyTimerController(Context context, CommandManager commandManager) {
        super(context, commandManager);
        // The manager is fetched once from the constructor's context and reused for every notify
        // and cancel call on id 108.
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Used only by the query listener. It turns current connectivity into the isConnected flag of
     * finishWithError and always passes a null message, so the server's text is dropped.
     */
    private void notifyErrorState() {
        if (NetworkUtils.isConnectedToAnyNetwork(context)) {
            finishWithError(null, true);
        } else {
            finishWithError(null, false);
        }
    }

    /**
     * Posts message event 5 with no data on every call, whatever the value of show. notifyProgress
     * forwards only event 5 to listeners, so dismissNotification reaches listeners through this
     * same path without posting anything.
     */
    public void showTriggeredNotification(boolean show) {
        postMessage(5, null);
        if (show) {
            Intent intent = MainActivity.newIntent(context, ACTION_SHOW_TIMER, null);
            // Request code 0 and FLAG_CANCEL_CURRENT replace any earlier matching pending intent.
            // FLAG_IMMUTABLE is added only from Android 12 (S), where a mutability flag is
            // required.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)
            );
            // The channel id passed is the application's package name.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.getInstance().getPackageName())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.safety_timer_has_been_triggered))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setColor(ContextCompat.getColor(context, R.color.primary));


            // Defaults and priority are set on the builder only below Android O; from O on, the
            // notification channel controls sound and importance instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder
                        .setDefaults(7)

                        .setPriority(1);

            }

            Notification notification = builder.build();
            // Id 108 is shared with the reminder and error notifications, so this one replaces any
            // of them.
            notificationManager.notify(108, notification);
        }
    }

    /**
     * Uses the same ACTION_SHOW_TIMER content intent and id 108 as the triggered notification,
     * with a fixed resource title and the caller's text. Unlike showTriggeredNotification, it
     * posts no event 5.
     */
    public void showReminderNotification(String message) {
        Intent intent = MainActivity.newIntent(context, ACTION_SHOW_TIMER, null);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.getInstance().getPackageName())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.safety_timer_remind_title))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.primary));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            builder
                    .setDefaults(7)
                    .setPriority(1);
        Notification notification = builder.build();
        notificationManager.notify(108, notification);

    }


    /**
     * The timestamp is in epoch milliseconds UTC. The expiry alarm scheduled on success reads
     * SAFETY_TIMER_TIMESTAMP from settings, not this argument, and this method does not write that
     * key.
     */
    public void startTimer(long timestamp, String textMessage) {
        notificationManager.cancel(108);
        reset();

        // The flag is cleared and the expiry alarm cancelled before the request is sent. If the
        // request fails, the timer stays marked as not set on the server and no local expiry alarm
        // is left running.
        settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
        Context context = AppContext.getInstance().getContext();
        AlarmScheduler.cancelAlarm(context, ACTION_SAFETY_TIMER_EXPIRED, ACTION_SAFETY_TIMER_EXPIRED.hashCode(), logger);

        String simNumber = settings.getString("phonenumber");
        String deviceNumber = settings.getString("accesscode");
        // The epoch value is turned into a UTC DateTime so timeFormatter prints the request's
        // trigger time with a +0000 offset.
        DateTime triggerTime = new DateTime(timestamp, DateTimeZone.UTC);

        TimerSetRequest request = new TimerSetRequest();
        request.setPin(deviceNumber);
        // Only the SIM id goes through getPaddedId; phonenumber is sent as stored.
        request.setSimid(DeviceIdUtils.getPaddedId(simNumber));
        request.setPhoneid(DeviceIdUtils.getDeviceId());
        request.setPhonenumber(simNumber);
        request.setTriggertime(timeFormatter.print(triggerTime));
        request.setTextmessage(textMessage);

        TimerSetTask setTimerTask = new TimerSetTask(this.context, request);
        setTimerTask.setListener(setTimerListener);

        // Unlike queryTimer, this method does not check for a command already IN_PROGRESS, so it
        // can start while another request is still running.
        status.setStatus(TaskStatus.Phase.IN_PROGRESS);

        currentCommand = setTimerTask;

        AppContext.getInstance().getCommandManager().startCommand(setTimerTask);
    }

    /**
     * Cancels all three warning alarms first, so calling it again never leaves reminders from an
     * earlier timer. Only the 1- and 5-minute warnings are then set again, each only when enabled
     * in settings (default true) and strictly more than its lead time is left. Example: a timer 3
     * minutes away gets a reminder at T-1 min, and the 5-minute one is skipped. A timer exactly 5
     * minutes away also skips the 5-minute reminder, because the check is a strict greater-than.
     */
    public void scheduleReminders() {
        Context context = AppContext.getInstance().getContext();

        AlarmScheduler.cancelAlarm(context, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING.hashCode(), logger);
        AlarmScheduler.cancelAlarm(context, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1.hashCode(), logger);
        AlarmScheduler.cancelAlarm(context, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5.hashCode(), logger);


        long timerTimestamp = settings.getLong("SAFETY_TIMER_TIMESTAMP");

        if (settings.getBoolean("safety_timer_reminder_1", true) && timerTimestamp - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(1)) {
            long reminderTimestamp = timerTimestamp - TimeUnit.MINUTES.toMillis(1);
            AlarmScheduler.scheduleAlarm(AppContext.getInstance().getContext(), reminderTimestamp, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1.hashCode(), true, logger);
        }

        if (settings.getBoolean("safety_timer_reminder_5", true) && (timerTimestamp - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(5))) {
            long reminderTimestamp = timerTimestamp - TimeUnit.MINUTES.toMillis(5);
            AlarmScheduler.scheduleAlarm(AppContext.getInstance().getContext(), reminderTimestamp, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5.hashCode(), true, logger);
        }
    }

    /**
     * Always calls the base implementation first, whether or not a notification follows.
     */
    @Override
    protected void finishWithError(String errorMessage, boolean isConnected) {
        super.finishWithError(errorMessage, isConnected);

        // Failures of the query command (TimerQueryTask) never raise a notification, and neither does
        // any failure while an activity is visible. The title comes from the last started command
        // and stays empty for any other type.
        if (!AppContext.getInstance().isActivityVisible() &&
                !(currentCommand instanceof TimerQueryTask)) {
            // The action is passed as null, unlike the ACTION_SHOW_TIMER intents of the other
            // notifications.
            String action = null;

            String title = "";

            if (currentCommand instanceof TimerClearTask) {
                title = context.getString(R.string.error_during_canceling_timer);
            } else if (currentCommand instanceof TimerSetTask) {
                title = context.getString(R.string.error_during_starting_timer);
            }

            Intent intent = MainActivity.newIntent(context, action, null);
            // FLAG_UPDATE_CURRENT keeps an existing pending intent with request code 0 and updates
            // its extras, where the other notifications use FLAG_CANCEL_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)
            );
            // errorMessage can be null, for example from an ErrorResponse without a message, which
            // leaves the notification with no text. setOnlyAlertOnce stops a repeated post on id
            // 108 from alerting again while it is still showing.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.getInstance().getPackageName())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(errorMessage)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .setColor(ContextCompat.getColor(context, R.color.primary));
            Notification notification = builder.build();
            notificationManager.notify(108, notification);
        }
    }

    @Override
    public void stop() {
        // Also removes any triggered or reminder notification, because every notification here
        // shares id 108.
        super.stop();

        notificationManager.cancel(108);
    }

    /**
     * Handles replies to TimerSetTask. Connection errors report the unknown-host text with
     * isConnected false, and any other failure type reports with isConnected true.
     */
    private SetTimerListener setTimerListener = new SetTimerListener() {

        @Override
        public void postFailure(String requestId, TimerSetResponse timerSetResponse, Command.ErrorType errorType) {
            super.postFailure(requestId, timerSetResponse, errorType);
            if (errorType == Command.ErrorType.ERROR_CONNECTION) {
                finishWithError(context.getString(R.string.error_unknown_host), false);
            } else {
                finishWithError(context.getString(R.string.error_during_starting_timer), true);
            }
        }

        @Override
        public void postSuccess(String requestId, TimerSetResponse response) {
            super.postSuccess(requestId, response);

            // The expiry alarm is cancelled and then set again, so one success leaves exactly one
            // alarm at the stored SAFETY_TIMER_TIMESTAMP.
            settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", true);

            Context context = AppContext.getInstance().getContext();
            AlarmScheduler.cancelAlarm(context, ACTION_SAFETY_TIMER_EXPIRED, ACTION_SAFETY_TIMER_EXPIRED.hashCode(), logger);

            long triggerTimestamp = settings.getLong("SAFETY_TIMER_TIMESTAMP");
            AlarmScheduler.scheduleAlarm(AppContext.getInstance().getContext(), triggerTimestamp, ACTION_SAFETY_TIMER_EXPIRED, ACTION_SAFETY_TIMER_EXPIRED.hashCode(), true, logger);

            scheduleReminders();

            // sendSuccess runs before the status is set to COMPLETED_SUCCESS.
            sendSuccess();
            status.setStatus(TaskStatus.Phase.COMPLETED_SUCCESS);
        }

        @Override
        public void postFailure(String requestId, ErrorResponse errorResponse) {
            super.postFailure(requestId, errorResponse);
            if(errorResponse.getMessage()!=null) {
                if (errorResponse.getMessage().contains("User doesnt exist")) {
                    logout(context.getString(R.string.UserNotRegistered));
                    finishWithError(context.getString(R.string.UserNotRegistered), true);
                } else {
                    finishWithError(errorResponse.getMessage(), true);
                }
            }else {
                finishWithError(null, true);
            }
        }


        @Override
        public void postFailure(String errorCode, String errorMessage) {
            super.postFailure(errorCode, errorMessage);
            if (TextUtils.equals(errorMessage, context.getString(R.string.error_subscription_canceled))) {
                logout(errorMessage);
                finishWithError(errorMessage, true);
            } else finishWithError(errorMessage, true);
        }
    };

    /**
     * Unlike startTimer, this leaves the server flag and the local alarms alone until the server
     * confirms the clear.
     */
    public void cancelTimer() {
        notificationManager.cancel(108);
        reset();

        String simNumber = settings.getString("phonenumber");
        String deviceNumber = settings.getString("accesscode");

        TimerClearRequest request = new TimerClearRequest();
        request.setPin(deviceNumber);
        request.setSimid(DeviceIdUtils.getPaddedId(simNumber));
        request.setPhoneid(DeviceIdUtils.getDeviceId());
        request.setPhonenumber(simNumber);

        TimerClearTask clearTimerTask = new TimerClearTask(context, request);
        clearTimerTask.setListener(clearTimerListener);

        status.setStatus(TaskStatus.Phase.IN_PROGRESS);
        currentCommand = clearTimerTask;

        AppContext.getInstance().getCommandManager().startCommand(clearTimerTask);

    }

    /**
     * Has the same failure mapping as setTimerListener, but uses the cancelling-timer text for
     * non-connection errors.
     */
    private ClearTimerListener clearTimerListener = new ClearTimerListener() {
        @Override
        public void postFailure(String requestId, TimerClearResponse timerClearResponse, Command.ErrorType errorType) {
            super.postFailure(requestId, timerClearResponse, errorType);
            if (errorType == Command.ErrorType.ERROR_CONNECTION) {
                finishWithError(context.getString(R.string.error_unknown_host), false);
            } else {
                finishWithError(context.getString(R.string.error_during_canceling_timer), true);
            }
        }

        @Override
        public void postSuccess(String requestId, TimerClearResponse timerClearResponse) {
            super.postSuccess(requestId, timerClearResponse);
            // On a confirmed clear, the flag is reset and the expiry alarm is cancelled along with
            // all three warning alarms.
            settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);

            Context context = AppContext.getInstance().getContext();
            AlarmScheduler.cancelAlarm(context, ACTION_SAFETY_TIMER_EXPIRED, ACTION_SAFETY_TIMER_EXPIRED.hashCode(), logger);
            AlarmScheduler.cancelAlarm(AppContext.getInstance().getContext(), ACTION_SAFETY_TIMER_PRELIMINARY_WARNING, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING.hashCode(), logger);
            AlarmScheduler.cancelAlarm(AppContext.getInstance().getContext(), ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1.hashCode(), logger);
            AlarmScheduler.cancelAlarm(AppContext.getInstance().getContext(), ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5.hashCode(), logger);

            sendSuccess();
            status.setStatus(TaskStatus.Phase.COMPLETED_SUCCESS);
        }

        @Override
        public void postFailure(String requestId, ErrorResponse errorResponse) {
            super.postFailure(requestId, errorResponse);
            if(errorResponse.getMessage()!=null) {
                if (errorResponse.getMessage().contains("User doesnt exist")) {
                    logout(context.getString(R.string.UserNotRegistered));
                    finishWithError(context.getString(R.string.UserNotRegistered), true);
                } else {
                    finishWithError(errorResponse.getMessage(), true);
                }
            }else {
                finishWithError(null, true);
            }
        }


        @Override
        public void postFailure(String errorCode, String errorMessage) {
            super.postFailure(errorCode, errorMessage);
            if (TextUtils.equals(errorMessage, context.getString(R.string.error_subscription_canceled))) {
                logout(errorMessage);
                finishWithError(errorMessage, true);
            } else finishWithError(errorMessage, true);
        }
    };

    public void queryTimer() {
        // Returns at once while any command started here is still IN_PROGRESS, whether it is a
        // set, clear or query. Unlike the other two requests, it does not cancel notification 108.
        if (status.getStatus() == TaskStatus.Phase.IN_PROGRESS) {
            return;
        }

        reset();

        String simNumber = settings.getString("phonenumber");
        String deviceNumber = settings.getString("accesscode");

        TimerRequest request = new TimerRequest();
        request.setPin(deviceNumber);
        request.setSimid(DeviceIdUtils.getPaddedId(simNumber));
        request.setPhoneid(DeviceIdUtils.getDeviceId());
        request.setPhonenumber(simNumber);

        TimerQueryTask timerTask = new TimerQueryTask(context, request);
        timerTask.setListener(queryTimerListener);

        status.setStatus(TaskStatus.Phase.IN_PROGRESS);
        currentCommand = timerTask;

        AppContext.getInstance().getCommandManager().startCommand(timerTask);
    }

    /**
     * Every failure path goes through notifyErrorState except the unregistered-user and
     * subscription-cancelled cases, which log out first.
     */
    private QueryTimerListener queryTimerListener = new QueryTimerListener() {
        @Override
        public void postFailure(String requestId, TimerResponse timerResponse, Command.ErrorType errorType) {
            super.postFailure(requestId, timerResponse, errorType);
            notifyErrorState();
        }

        @Override
        public void postSuccess(String requestId, TimerResponse timerResponse) {
            super.postSuccess(requestId, timerResponse);

            // A null trigger time means no timer is running on the server, so the local flag and
            // all alarms are cleared to match.
            if (timerResponse.getTriggertime() == null) { // no running timer
                settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
                Context context = AppContext.getInstance().getContext();
                AlarmScheduler.cancelAlarm(context, ACTION_SAFETY_TIMER_EXPIRED, ACTION_SAFETY_TIMER_EXPIRED.hashCode(), logger);
                AlarmScheduler.cancelAlarm(AppContext.getInstance().getContext(), ACTION_SAFETY_TIMER_PRELIMINARY_WARNING, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING.hashCode(), logger);
                AlarmScheduler.cancelAlarm(AppContext.getInstance().getContext(), ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1.hashCode(), logger);
                AlarmScheduler.cancelAlarm(AppContext.getInstance().getContext(), ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5, ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5.hashCode(), logger);
            } else {
                settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", true);
                settings.putString("SAFETY_TIMER_MESSAGE", timerResponse.getTextmessage());
                // The timestamp must be stored before the alarm calls below, because both the
                // expiry alarm and scheduleReminders read it back from settings.
                settings.putLong("SAFETY_TIMER_TIMESTAMP", timerResponse.getTriggertime().getTime());
                Context context = AppContext.getInstance().getContext();
                AlarmScheduler.cancelAlarm(context, ACTION_SAFETY_TIMER_EXPIRED, ACTION_SAFETY_TIMER_EXPIRED.hashCode(), logger);
                long triggerTimestamp = settings.getLong("SAFETY_TIMER_TIMESTAMP");
                AlarmScheduler.scheduleAlarm(AppContext.getInstance().getContext(), triggerTimestamp, ACTION_SAFETY_TIMER_EXPIRED, ACTION_SAFETY_TIMER_EXPIRED.hashCode(), true, logger);
                scheduleReminders();
            }

            sendSuccess();
            status.setStatus(TaskStatus.Phase.COMPLETED_SUCCESS);
        }

        @Override
        public void postFailure(String requestId, ErrorResponse errorResponse) {
            super.postFailure(requestId, errorResponse);
                if(errorResponse.getMessage()!=null) {
                    // Only the unregistered-user message is passed on to the user. Any other
                    // ErrorResponse, or one with no message, is reported with a null message
                    // through notifyErrorState.
                    if (errorResponse.getMessage().contains("User doesnt exist")) {
                        logout(context.getString(R.string.UserNotRegistered));
                        finishWithError(context.getString(R.string.UserNotRegistered), true);
                    } else {
                        notifyErrorState();
                    }
                }else {
                    notifyErrorState();
                }

        }


        @Override
        public void postFailure(String errorCode, String errorMessage) {
            super.postFailure(errorCode, errorMessage);
            if (TextUtils.equals(errorMessage, context.getString(R.string.error_subscription_canceled))) {
                logout(errorMessage);
                finishWithError(errorMessage, true);
            } else notifyErrorState();
        }
    };

    /**
     * Forwards only event 5, passing it as the string "5" along with its data. Every other event
     * number is dropped without notice.
     */
    @Override
    protected void notifyProgress(TaskListener listener, final int event, Object data) {
        if (event == 5) {
            listener.onProgress(this, String.valueOf(event), data);
        }
    }

    /**
     * Reports the triggered timer to listeners without showing a notification.
     */
    public void dismissNotification() {
        showTriggeredNotification(false);
    }
}
