/*
 * Logs the user in through two server commands run one after the other. login clears the
 * per-attempt cache and stored request, then sends an initialize-client request built from the
 * phone number and access code. On success the initialize listener sends a client-settings request
 * built from that stored request. When settings arrive they are cached and saved, the credentials
 * from the first response go into settings, and the task completes. Any failure in either step
 * ends in finishWithError, which also posts a notification that opens the login screen when no
 * activity is visible.
 */
package alarm.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;
import androidx.preference.PreferenceManager;

import app.alarm.task.ClientSettingsCommand;
import app.alarm.task.InitializeClientCommand;
import app.command.Command;
import app.command.CommandManager;
import app.core.AppContext;
import app.device.AppUtils;
import app.device.DeviceIdUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obrazo.alarmnew.model.request.ClientSettingsRequest;
import com.obrazo.alarmnew.model.request.InitializeClientRequest;
import com.obrazo.alarmnew.model.response.ClientSettingsResponse;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.model.response.InitializeClientResponse;
import com.obrazo.alarmnew.service.LoginNotificationService;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.Setting;
import com.obrazo.alarmnew.ui.activity.LoginActivity;

import eu.obrazo.skygdandroid.R;

import java.util.HashMap;

import app.callback.ClientSettingsCallback;
import app.callback.InitializeClientCallback;

/**
 * Controller for the login logic.
 */
public class LoginController extends BaseTask {

    /**
     * Obtained once in the constructor; it posts and cancels the login failure notification with
     * id 106.
     */
    private NotificationManager notificationManager;
    /**
     * Handles the second step of the chain; each failure path ends the task through
     * finishWithError, and the success path ends it through sendSuccess and COMPLETED_SUCCESS.
     */
    private ClientSettingsCallback settingsListener = new ClientSettingsCallback() {
        @Override
        public void postSuccess(String id, ClientSettingsResponse response, HashMap<String, Setting> settings) {
            super.postSuccess(id, response, settings);

            // client settings were fetched
            cache.put(ClientSettingsResponse.class, response);

            // The reset happens before the phone number and access code below are written into the
            // settings.
            LoginController.this.settings.reset();

            // apply the actual settings from the server
            mainHandler.post(() -> applySettings(settings));

            // The initialize response cached in the first step supplies the phone number and PIN;
            // if it is absent, the stored credentials and the Crashlytics user id are left
            // unchanged.
            InitializeClientResponse initializeClientResponse = (InitializeClientResponse) cache.get(
                    InitializeClientResponse.class);
            if (initializeClientResponse != null) {
                // update phonenumber and accesscode settings in the settings object
                LoginController.this.settings.putString("phonenumber",
                        initializeClientResponse.getPhoneno());
                LoginController.this.settings.putString("accesscode",
                        initializeClientResponse.getPin());

                // set firebase crashlytics user information
                FirebaseCrashlytics.getInstance()
                        .setUserId(DeviceIdUtils.encodeBase64Reversed(
                                initializeClientResponse.getPhoneno()));
            }

            // The foreground service starts unless it is Android 12 (S) or later while no activity
            // is visible.
            if ((BuildCompat.isAtLeastS() && AppContext.getInstance().isActivityVisible())
                    || (!BuildCompat.isAtLeastS())) {
                ObrazoForegroundService.startSelf(context);
            }

            // Progress code 11 is the value notifyProgress forwards to listeners as
            // ClientSettingsCommand.ACTION_SETTING_CHANGED, with the received settings map as the
            // extra.
            postMessage(11, settings);

            sendSuccess();
            // COMPLETED_SUCCESS is set only here, after both steps of the chain have succeeded.
            status.setStatus(TaskStatus.Phase.COMPLETED_SUCCESS);
        }

        @Override
        public void postFailure(String id, ClientSettingsResponse response, Command.ErrorType errorType) {
            super.postFailure(id, response, errorType);

            // A connection error gives the unknown-host message with persistent false; every other
            // error type gives the generic communication message with persistent true.
            if (errorType == Command.ErrorType.ERROR_CONNECTION) {
                finishWithError(context.getString(R.string.error_unknown_host), false);

            } else {
                finishWithError(context.getString(R.string.login_error_communication_with_the_server),
                        true);
            }
        }

        @Override
        public void postFailure(String id, ErrorResponse response) {
            super.postFailure(id, response);

            // The server message is matched by substring, so a message that contains "User doesnt
            // exist" anywhere maps to the not-registered text; a null message falls through to the
            // generic error.
            if (response.getMessage() != null && response.getMessage()
                    .contains("User doesnt exist")) {
                finishWithError(context.getString(R.string.UserNotRegistered), true);
            } else {
                finishWithError(context.getString(R.string.login_error_communication_with_the_server),
                        true);
            }
        }

        @Override
        public void postFailure(String id, String message) {
            super.postFailure(id, message);

            // The message is passed on unchanged, so it also becomes the notification body when no
            // activity is visible.
            finishWithError(message, true);
        }

        // Runs through mainHandler rather than inline. With readAgain true, setDefaultValues reads
        // the XML defaults again but still keeps values that are already set. The server values
        // are then saved on top of them with false as the second argument.
        private void applySettings(HashMap<String, Setting> settings) {
            // load the preference defaults, then store the received settings
            PreferenceManager.setDefaultValues(context, R.xml.settings, true);
            LoginController.this.settings.saveSettings(settings, false);
        }
    };
    /**
     * Handles the first step of the chain; success only caches the response and starts the
     * settings request, so the task stays IN_PROGRESS until settingsListener finishes it.
     */
    private InitializeClientCallback initializeListener = new InitializeClientCallback() {
        @Override
        public void postSuccess(String id, InitializeClientResponse response) {
            super.postSuccess(id, response);

            // The response is cached so that the settings success handler can read the phone
            // number and PIN from it.
            cache.put(InitializeClientResponse.class, response);

            // fetch client settings
            fetchClientSettings();
        }

        @Override
        public void postFailure(String id, InitializeClientResponse response, Command.ErrorType errorType) {
            super.postFailure(id, response, errorType);

            // Uses the same mapping as the settings step: connection errors are not persistent,
            // and all others are.
            if (Command.ErrorType.ERROR_CONNECTION.equals(errorType)) {
                finishWithError(context.getString(R.string.error_unknown_host), false);

            } else {
                finishWithError(context.getString(R.string.login_error_communication_with_the_server),
                        true);
            }
        }

        @Override
        public void postFailure(String id, ErrorResponse response) {
            super.postFailure(id, response);

            // Unlike the settings step, an ErrorResponse here is not checked for the
            // not-registered message.
            finishWithError(context.getString(R.string.login_error_communication_with_the_server),
                    true);
        }

        @Override
        public void postFailure(String id, String message) {
            super.postFailure(id, message);

            finishWithError(message, true);
        }
    };

    public LoginController(Context context, CommandManager commandManager) {
        super(context, commandManager);

        notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * Initialize the client
     *
     * @param phoneNumber the phone number of the user
     * @param accessCode  the access code of the user
     */
    private void initializeClient(String phoneNumber, String accessCode) {
        // Besides the credentials, the request carries a SIM id padded from the phone number, the
        // device id, a fixed product id and the app version.
        InitializeClientRequest request = new InitializeClientRequest();
        request.setPhonenumber(phoneNumber);
        request.setPin(accessCode);
        request.setSimid(DeviceIdUtils.getPaddedId(phoneNumber));
        request.setPhoneid(DeviceIdUtils.getDeviceId());
        request.setProductid("Android_2");
        request.setVersion(AppUtils.getVersionInfo());

        // The request is stored so that fetchClientSettings can reuse the same phone id and SIM
        // id; login clears instances first, so this entry always belongs to the current attempt.
        instances.put(InitializeClientRequest.class, request);

        Command<InitializeClientCallback> command = new InitializeClientCommand(context, request);
        command.setListener(initializeListener);
        // The status is set before startCommand, so a quick result cannot be overwritten by
        // IN_PROGRESS.
        status.setStatus(TaskStatus.Phase.IN_PROGRESS);
        commander.startCommand(command);
    }

    /**
     * Fetch actual client settings
     */
    private void fetchClientSettings() {
        // This relies on initializeClient having stored the request; the method is called only
        // from the initialize success handler, which runs after that store.
        InitializeClientRequest initializeRequest = (InitializeClientRequest) instances.get(
                InitializeClientRequest.class);

        ClientSettingsRequest request = new ClientSettingsRequest();
        request.setPhoneid(initializeRequest.getPhoneid());
        request.setSimid(initializeRequest.getSimid());

        Command<ClientSettingsCallback> command = new ClientSettingsCommand(context, request, true);
        command.setListener(settingsListener);
        commander.startCommand(command);
    }

    @Override
    protected void notifyProgress(TaskListener listener, int progress, Object extra) {
        // Only progress 11 reaches the listener, as ACTION_SETTING_CHANGED; any other progress
        // value is dropped.
        if (progress == 11) {
            listener.onProgress(this, ClientSettingsCommand.ACTION_SETTING_CHANGED, extra);
        }
    }

    @Override
    protected void finishWithError(String errorMessage, boolean persistent) {
        // The base handling runs first; the notification is added only when AppContext reports no
        // visible activity.
        super.finishWithError(errorMessage, persistent);

        if (!AppContext.getInstance()
                .isActivityVisible()) {
            Intent intent = LoginActivity.createIntent(context);
            // FLAG_IMMUTABLE is added on Android 12 and later, where a PendingIntent must declare
            // its mutability; FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent
            // that already exists.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

            // The app's package name is used as the notification channel id.
            String CHANNEL_ID = AppContext.getInstance()
                    .getPackageName();// The id of the channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification_icon) //set icon for notification
                    .setContentTitle(context.getString(R.string.login_failed_notification_title))//set notification title
                    .setContentText(errorMessage) //set notification body
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .setColor(ContextCompat.getColor(context, R.color.primary)); // setting color for icon

            // Id 106 is the one that login cancels, so a new attempt removes the notification left
            // by the last failure.
            notificationManager.notify(106, builder.build());
        }
    }

    /**
     * Used for the initial login
     *
     * @param phoneNumber the phone number of the user
     * @param accessCode  the access code of the user
     */
    public void login(String phoneNumber, String accessCode) {
        // A failure notification from an earlier attempt is removed before the login notification
        // service starts.
        notificationManager.cancel(106);
        LoginNotificationService.startSelf(context);

        sendStart();

        // Clearing both maps drops the responses and the request of a previous attempt, so the
        // settings step cannot pick up stale credentials or ids.
        cache.clear();
        instances.clear();

        initializeClient(phoneNumber, accessCode);
    }

    /**
     * Clears all saved initialize client data
     */
    public void logout() {
        // clear settings
        settings.putString("phonenumber", "NOTVALID");
        // NOTVALID is the marker that isLoggedIn treats as logged out, the same as an empty value.
        settings.putString("accesscode", "NOTVALID");

        // reset the crashlytics user
        FirebaseCrashlytics.getInstance()
                .setUserId("anonymous");
    }

    /**
     * Returns true when the user already logged in once
     *
     * @return true when a valid phone number is stored
     */
    public boolean isLoggedIn() {
        // For example, "NOTVALID" stored by logout, or an empty or null value, returns false; any
        // other string returns true.
        return !TextUtils.isEmpty(settings.getString("phonenumber")) && !"NOTVALID".equals(
                settings.getString("phonenumber"));
    }
}
