/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. A data message is ignored
 * unless the user is logged in. Its "message" field is parsed as a JSON Push, and a
 * case-insensitive match on the command either starts an error report, triggers an alarm on the
 * main thread, or logs the user out and notifies the rest of the app. Any other payload, including
 * text that is not valid JSON, goes to AppContext.dispatchMessage and becomes a notification if
 * that returns false. A new token clears the sent flag and re-registers the client when the user
 * is logged in.
 */
package com.obrazo.alarmnew.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.obrazo.alarmnew.model.Push;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import eu.obrazo.skygdandroid.R;

import app.core.AppContext;

import alarm.controller.AlarmController;

import app.logging.AppLogger;

import app.alarm.listener.CommandListener;
import app.alarm.task.ErrorReportTask;

public class ObrazoGcmListenerService extends FirebaseMessagingService {

    /**
     * Bound to the main looper so that alarm triggering runs on the UI thread rather than on the
     * messaging callback thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface PushListener {
        void onPushReceived(Push push);

        void onPushText(String data);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        AppLogger log = AppLogger.forClass(getClass());

        log.info("push data message id:" + message.getMessageId() + ",sent time:" + message.getSentTime() + ",ttl:" + message.getTtl() + ",current time:" + System.currentTimeMillis());

        // Checked before the payload is read, so a message arriving while logged out is dropped
        // after only the metadata line is logged.
        if (!AppContext.getInstance().getLoginController().isLoggedIn()) {
            log.info("onMessageReceived User is not logged in");
            return;
        }

        {
            String data = message.getData().get("message");
            // TextUtils.isEmpty is true for both null and "", so a message without a "message" key
            // does nothing further.
            if (!TextUtils.isEmpty(data)) {
                try {
                    log.info(data);

                    Gson gson = new GsonBuilder().create();
                    Push push = null;
                    try {
                        // A JsonSyntaxException leaves push null. The text then goes to the final
                        // else branch instead of aborting.
                        push = gson.fromJson(data, Push.class);
                    } catch (JsonSyntaxException e) {
                        log.error("JsonSyntaxException", e);
                    }
                    // Commands are compared after lowercasing, so "ErrorReport" and "errorreport"
                    // both match. A null command also falls through to the final branch.
                    if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(), "errorreport")) {

                        ErrorReportTask errorReportTask = new ErrorReportTask(AppContext.getInstance().getContext(), getString(R.string.comment_report_problem_via_push), push, null);
                        errorReportTask.setListener(new CommandListener());
                        AppContext.getInstance().getCommandManager().startCommand(errorReportTask);

                    } else if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(), "triggeralarm")) {
                        // push is assigned twice above, so it is not effectively final and the
                        // lambda cannot capture it. This copy can be captured.
                        Push alarmPush = push;
                        // Posted rather than called, so triggerAlarm runs later on the main thread
                        // and this method returns without waiting.
                        mainHandler.post(() -> triggerAlarm(alarmPush));

                    } else if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(), "loggedinonotherdevice".toLowerCase())) {

                        Log.d(getClass().getName(), "PUSH_TYPE_LOGGED_IN_ON_OTHER_DEVICE, foreground:" + AppContext.getInstance().isActivityVisible());

                        // The session is cleared before the logout action and dispatchPush run, so
                        // both see a logged-out user.
                        AppContext.getInstance().getLoginController().logout();

                        if ((BuildCompat.isAtLeastS() && AppContext.getInstance().isActivityVisible()) || !BuildCompat.isAtLeastS()) {
                            // Uses the same platform rule as the application class: below Android
                            // 12 always, otherwise only while an activity is visible. The service
                            // receives the logout action and a message string resource.
                            ObrazoForegroundService.startSelf(getApplicationContext(), ObrazoForegroundService.ACTION_LOGOUT, getString(R.string.message_logged_in_on_other_device));
                        }

                        AppContext.getInstance().dispatchPush(push);

                    } else if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(), "accountrevoked".toLowerCase())) {

                        Log.d(getClass().getName(), "PUSH_TYPE_ACCOUNT_REVOKED, foreground:" + AppContext.getInstance().isActivityVisible());

                        // Follows the same sequence as the other-device case. The only difference
                        // is the message string passed to the service.
                        AppContext.getInstance().getLoginController().logout();

                        if ((BuildCompat.isAtLeastS() && AppContext.getInstance().isActivityVisible()) || !BuildCompat.isAtLeastS()) {
                            ObrazoForegroundService.startSelf(getApplicationContext(), ObrazoForegroundService.ACTION_LOGOUT, getString(R.string.message_account_revoked));
                        }

                        AppContext.getInstance().dispatchPush(push);

                    } else {

                        // A notification is posted only when dispatchMessage returns false, and it
                        // is built from the raw data text.
                        if (!AppContext.getInstance().dispatchMessage(data)) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            Intent intent = new Intent(this, MainActivity.class);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The whole raw payload travels to MainActivity under the "message"
                            // extra.
                            intent.putExtra("message", data);

                            // CANCEL_CURRENT replaces any earlier pending intent with the same
                            // request code 0. The notification then opens with this message's
                            // extra rather than a stale one.
                            int flags = PendingIntent.FLAG_CANCEL_CURRENT;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // From Android 12 a pending intent must declare its mutability, so
                                // IMMUTABLE is added there.
                                flags = flags | PendingIntent.FLAG_IMMUTABLE;
                            }

                            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, flags);

                            // Vibration timings in milliseconds: start at once, vibrate 100, pause
                            // 200, vibrate 300.
                            long[] pattern = {0, 100, 200, 300};

                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(this, AppContext.getInstance().getPackageName())
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name))
                                            .setContentText(data)
                                            .setAutoCancel(true)
                                            .setVibrate(pattern)
                                            .setContentIntent(pIntent)
                                            .setColor(ContextCompat.getColor(getBaseContext(), R.color.primary))
                                    ;

                            Notification notification = mBuilder.build();

                            // The fixed id 102 means each new fallback notification replaces the
                            // previous one instead of stacking.
                            notificationManager.notify(102, notification);
                        }
                    }
                } catch (Throwable e) {
                    // Catches Throwable, so errors are caught as well as exceptions. A failure is
                    // logged and printed but never thrown out of the messaging callback.
                    log.error("throwable in onMessageReceived ", e);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppContext appContext = AppContext.getInstance();
        // Cleared on every new token so that the token counts as not yet sent. Registration is
        // attempted only for a logged-in user; otherwise the flag just stays false.
        appContext.getPreferenceStore().putBoolean("IS_PUSH_TOKEN_SENT", false);

        if (AppContext.getInstance().getLoginController().isLoggedIn()) {
            appContext.getRegisterClientController().registerClient();
        }
    }

    private static void triggerAlarm(Push push) {
        // Static because it uses only the AppContext singleton. The alarm id and flags are passed
        // on as the raw strings from the push.
        AppContext.getInstance().getAlarmController().triggerAlarm(AlarmController.AlarmSource.AlarmSourcePush, push.getAlarmId(), push.getFlags());
    }
}
