/*
 * Keeps the app's alarm components running behind a persistent foreground notification and reacts
 * to the intents the service is started with. Callers use the static startSelf and stopSelf
 * helpers. onStartCommand passes each intent to processStartCommand on a worker-looper handler.
 * That method checks login, permission flags and the service setting, then either starts
 * components through initializeService and handleIntentAction or tears them down through
 * prepareStop. Every path ends by posting the notification through
 * setNotificationAndStartForeground. The isServiceStarted flag and the cached permission flags
 * carry state between commands, and the runtime receivers registered in initializeService are
 * unregistered in prepareStop.
 */
package com.obrazo.alarmnew.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import app.device.AlarmScheduler;
import app.device.AppUtils;
import app.device.DeviceIdUtils;
import app.device.DeviceStatus;

import app.core.AppContext;

import app.location.LocationTracker;

import app.alarm.task.ClientSettingsCommand;

import alarm.controller.AlarmController;
import alarm.controller.BeaconUpdateTask;
import alarm.controller.RegisterClientController;
import alarm.controller.SafetyTimerController;
import alarm.controller.TaskListenerAdapter;

import com.obrazo.alarmnew.bluetooth.BluetoothHelper;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.DefaultButtonListener;
import com.obrazo.alarmnew.bluetooth.beacon.BeaconController;
import com.obrazo.alarmnew.receiver.TripleClickOnNotificationBroadcastReceiver;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;
import com.obrazo.alarmnew.ui.activity.NotActiveAppActivity;
import com.obrazo.alarmnew.ui.activity.ObrazoLockActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.splunk.mint.Mint;

import eu.obrazo.skygdandroid.R;

import app.logging.AppLogger;

import telephony.PhoneStateManager;

import power.PowerSaveManager;

import sosbutton.HardwareSosButtonReceiver;

import app.storage.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Started service with no binding, whose work is serialized on a handler rather than run on the
 * main thread.
 */
public class ObrazoForegroundService extends Service {

    private final AppLogger logger = AppLogger.getLogger("ObrazoForegroundService");

    /**
     * Becomes true after the first command that finds the app fully active, and goes back to false
     * on every stop, logout or not-active path. While it is false, the next active command runs
     * initializeService instead of dispatching its action.
     */
    private boolean isServiceStarted = false;

    /**
     * Permission bits from the last refresh in processStartCommand. Comparing them with fresh
     * values lets the method skip rebuilding the notification when nothing changed.
     */
    private boolean arePermissionsGranted;
    private boolean isIgnoringBatteryOptimization;
    private boolean isAccessNotificationListenerSettings;
    private boolean isOverlayPermissionNeeded;
    private boolean isBackgroundLocationPermissionNeeded;
    private boolean isSmsPermissionNeeded;

    private PreferenceStore settings;
    /**
     * Formats the wall-clock time shown in the custom notification layout, for example "14:05", in
     * the device's default locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private ButtonManagerFactory buttonManagerFactory;
    private PendingIntent contentIntent;
    private PendingIntent iconClickIntent;
    private Handler mainHandler;
    private Handler serviceHandler;
    /**
     * Set by any power connect or disconnect broadcast. The next screen-on event consumes it and
     * skips the lock screen that one time.
     */
    private boolean powerStateChanged = false;
    private HardwareSosButtonReceiver hardwareSosButtonReceiver = new HardwareSosButtonReceiver();
    /**
     * Battery drawable resource currently shown in the notification, or 0 when none is shown. It
     * is volatile so the value written while building the notification is visible to the button
     * listener callback.
     */
    private volatile int batteryLevelDrawable = 0;
    /**
     * Last notification title and message. They are kept with the two intent fields so the
     * notification can be rebuilt unchanged when only the battery icon differs.
     */
    private String lastTitle;
    private String lastMessage;

    /**
     * Rebuilds the notification only when the button's battery drawable differs from the one last
     * shown. Other button UI updates cause no rebuild.
     */
    private DefaultButtonListener buttonListener = new DefaultButtonListener() {
        @Override
        public void buttonUpdateUI() {
            super.buttonUpdateUI();
            if (BluetoothHelper.isBleSupported(getApplicationContext())
                    && buttonManagerFactory != null
                    && buttonManagerFactory.getCurrentManager().getDrawableBatteryLevel() != batteryLevelDrawable) {
                // Reuses the cached title, message and intents, so only the battery icon, the
                // connected text and the time change.
                setNotificationAndStartForeground(lastTitle, lastMessage, contentIntent,iconClickIntent);
            }
        }
    };

    /**
     * Only sets the flag; the lock-screen decision is made later in screenOnOffReceiver.
     */
    private BroadcastReceiver powerConnectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            powerStateChanged = true;
        }
    };

    /**
     * Registered for both screen-off and screen-on, but acts only on screen-on. Example: when the
     * charger is plugged in and that turns the screen on, the flag is set first, this screen-on
     * clears it, and no lock activity starts. The following screen-on starts it normally.
     */
    private BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
                if (!powerStateChanged) {
                    startLockScreenActivity();
                } else {
                    powerStateChanged = false;
                }
            }
        }
    };
    /**
     * Action and extra names are prefixed with this class's package, so ACTION_LOGOUT is
     * "com.obrazo.alarmnew.service.ACTION_LOGOUT".
     */
    public static final String ACTION_LOGOUT = ObrazoForegroundService.class.getPackage().getName() + ".ACTION_LOGOUT";
    public static final String ACTION_CHANGE_USER = ObrazoForegroundService.class.getPackage().getName() + ".ACTION_CHANGE_USER";
    public static final String EXTRA_MESSAGE = ObrazoForegroundService.class.getPackage().getName() + ".EXTRA_MESSAGE";
    private static final String ACTION_RESTART = ObrazoForegroundService.class.getPackage().getName() + ".ACTION_RESTART";
    private static final String ACTION_STOP_SELF = ObrazoForegroundService.class.getPackage().getName() + ".ACTION_STOP_SELF";
    private static final String EXTRA_ACCESS_CODE = ObrazoForegroundService.class.getPackage().getName() + ".EXTRA_ACCESS_CODE";
    /**
     * 15 minutes, which is 900000 ms, used for the wakeup alarm in processStartCommand. The
     * task-removed delay is 10 s, which is 10000 ms.
     */
    private static final long WAKEUP_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(15);
    private static final long TASK_REMOVED_WAKEUP_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Any broadcast matching the filter registered in initializeService raises an alarm from the
     * intent source; the intent content is ignored.
     */
    private BroadcastReceiver externalAppTriggerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppContext.getInstance().getAlarmController().triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceIntent);
        }
    };

    /**
     * Listens to the beacon task's progress reports. When a settings change touches any of the
     * three hardware-button keys, it re-registers the SOS receiver so the new action strings take
     * effect.
     */
    private TaskListenerAdapter<BeaconUpdateTask, HashMap<String, String>> settingChangeListener = new TaskListenerAdapter<BeaconUpdateTask, HashMap<String, String>>() {

        @Override
        public void onProgress(BeaconUpdateTask task, String progressType, HashMap<String, String> params) {
            super.onProgress(task, progressType, params);
            if (TextUtils.equals(ClientSettingsCommand.ACTION_SETTING_CHANGED, progressType)) {
                if (params.containsKey("ALARM_INTENT_DOWN") || params.containsKey("ALARM_INTENT_UP") || params.containsKey("ALARM_INTENT_ACTIVATE_ALARM")) {
                    // unregisterReceiver throws if the receiver is not registered, so the failure
                    // is logged and re-registration still proceeds.
                    try {
                        unregisterReceiver(hardwareSosButtonReceiver);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        logger.error("throwable after unregisterReceiver(hardwareSosButtonReceiver)", e);
                    }
                    registerHardwareSosButtonReceiver();
                }
            }
        }
    };

    public static void startSelf(Context context) {
        startSelf(context, null);
    }

    public static void startSelf(Context context, String intentAction) {
        startSelf(context, intentAction, null);
    }

    /**
     * Sends a stop request through startService rather than startForegroundService.
     * processStartCommand acts on it only when accessCode matches the stored "accesscode"
     * preference.
     */
    public static void stopSelf(Context context, String accessCode) {
        Intent intent = new Intent(context, ObrazoForegroundService.class);
        intent.setAction(ObrazoForegroundService.ACTION_STOP_SELF);
        intent.putExtra(ObrazoForegroundService.EXTRA_ACCESS_CODE, accessCode);
        context.startService(intent);
    }

    public static void startSelf(Context context, String intentAction, String message) {
        // The condition reduces to "below Android 12, or an activity is visible according to
        // AppContext". On Android 12 and later the call is silently skipped while no activity is
        // visible.
        if ((BuildCompat.isAtLeastS() && AppContext.getInstance().isActivityVisible()) || !BuildCompat.isAtLeastS()) {
            Intent intent = new Intent(context, ObrazoForegroundService.class);
            if (!TextUtils.isEmpty(intentAction)) {
                intent.setAction(intentAction);
            }
            if (!TextUtils.isEmpty(message)) {
                intent.putExtra(EXTRA_MESSAGE, message);
            }
            // From Android 8 a service started this way must call startForeground soon. Every path
            // of processStartCommand ends in setNotificationAndStartForeground for that reason.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * The channel id must match the one given to the notification builder in onCreate. Low
     * importance keeps the persistent notification silent, and vibration is disabled.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelTitle = getString(R.string.notification_channel_persistent_notification);
            NotificationChannel channel = new NotificationChannel("OBRAZO_FOREGROUND_SERVICE_CHANNEL_ID", channelTitle, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(this, R.color.primary));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static void refreshSessionState() {
        AppContext.getInstance().getMessageManager().start();
    }

    /**
     * Only the first block is guarded by isServiceStarted. Listener adding, client registration,
     * button setup, receiver registration and the timer query run on every call, including the
     * ACTION_CHANGE_USER case from handleIntentAction.
     */
    private void initializeService() {
        logger.info("doFirstCalls isServiceStarted:" + isServiceStarted);
        if (!isServiceStarted) {
            // Posted rather than called directly, so prepareStop's removeCallbacksAndMessages on
            // mainHandler can cancel it if it has not run yet.
            mainHandler.post(() -> refreshSessionState());
            AppContext.getInstance().getGeofenceManager().start();
            AppContext.getInstance().getBatteryMonitor().start();
            AppContext.getInstance().getPhoneStateManager().startSignalListening();
            AppContext.getInstance().getPowerSaveManager().update();
        }

        AppContext.getInstance().getBeaconUpdateTask().addListener(settingChangeListener);

        // Client registration is attempted only when no alarm is in progress.
        if (AppContext.getInstance().getAlarmController().state == AlarmController.AlarmState.None) {
            AppContext.getInstance().getRegisterClientController().registerClient();
        }

        // Add the button listener.
        if (BluetoothHelper.isBleSupported(getApplicationContext()) && buttonManagerFactory != null) {
            buttonManagerFactory.addListener(buttonListener);
            // With safe-click enabled the current button manager connects to its button; otherwise
            // any assigned button manager is cleared.
            boolean isSafeClickEnabled = settings.getBoolean(getString(R.string.key_safe_click), false);
            if (isSafeClickEnabled) {
                buttonManagerFactory.getCurrentManager().initializeButtonAndConnect(false);
            } else {
                buttonManagerFactory.clearAssignedButtonManager();
            }
        }

        registerReceiver(screenOnOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(screenOnOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(powerConnectionReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(powerConnectionReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

        // From Android 13 a runtime receiver must declare whether it is exported. This one is
        // exported, so broadcasts from other apps with this action reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(externalAppTriggerReceiver, new IntentFilter("com.obrazo.alarmnew.service.ActivateAlarmEvent"), RECEIVER_EXPORTED);
        } else {
            registerReceiver(externalAppTriggerReceiver, new IntentFilter("com.obrazo.alarmnew.service.ActivateAlarmEvent"));
        }

        registerHardwareSosButtonReceiver();
        AppContext.getInstance().getSafetyTimerController().queryTimer();

    }

    /**
     * Tears down all components like a stop, then shows a notification titled with the intent's
     * EXTRA_MESSAGE text. It has no body or icon click, and tapping it opens LoginActivity.
     */
    private void handleActionLogout(Intent intent) {
        logger.info("handleActionLogout");

        prepareStop();
        isServiceStarted = false;
        setNotificationAndStartForeground(intent.getStringExtra(EXTRA_MESSAGE), null,
                PendingIntent.getActivity(this, 0, LoginActivity.createIntent(this),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)), null);
    }

    private void handleActionStop() {
        logger.info("handleActionStop");
        prepareStop();
        isServiceStarted = false;
    }

    /**
     * The first matching branch wins. While the service is not started, any action only triggers
     * initializeService. Example: a heartbeat intent arriving first initializes the service but
     * does not start a sync; the next heartbeat does.
     */
    private void handleIntentAction(Intent intent) {

        if (!isServiceStarted || (intent != null && TextUtils.equals(intent.getAction(), ACTION_CHANGE_USER))) {
            initializeService();
        } else if (intent != null && TextUtils.equals(BeaconUpdateTask.HEARTBEAT_EXTRA, intent.getAction())) {
            AppContext.getInstance().getBeaconUpdateTask().startSync();
        } else if (intent != null && TextUtils.equals(RegisterClientController.EXTRA_ACTION_REGISTER_CLIENT_CALLS, intent.getAction())) {
            AppContext.getInstance().getRegisterClientController().registerClient();
        } else if (intent != null && TextUtils.equals(PowerSaveManager.ACTION_POWER_SAVE_MODE_CHANGED, intent.getAction())) {
            AppContext.getInstance().getPowerSaveManager().update();
        } else if (intent != null && TextUtils.equals(LocationTracker.ACTION_GET_LOCATION, intent.getAction())) {
            AppContext.getInstance().getLocationTracker().start();
        } else if (intent != null && TextUtils.equals(SafetyTimerController.ACTION_SAFETY_TIMER_EXPIRED, intent.getAction())) {
            AppContext.getInstance().getSafetyTimerController().showTriggeredNotification(true);
        } else if (intent != null && TextUtils.equals(SafetyTimerController.ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1, intent.getAction())) {
            AppContext.getInstance().getSafetyTimerController().showReminderNotification(getString(R.string.safety_timer_remind_message_1));
        } else if (intent != null && TextUtils.equals(SafetyTimerController.ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5, intent.getAction())) {
            AppContext.getInstance().getSafetyTimerController().showReminderNotification(getString(R.string.safety_timer_remind_message_5));
        }
    }

    /**
     * Runs on serviceHandler's looper. It decides between the running and not-active
     * notifications, starts or stops components accordingly, and always ends with startForeground
     * so the start contract is met.
     */
    private void processStartCommand(Intent intent) {

        // This branch has no return: after a matching stop, the rest of the method still runs and
        // chooses the notification from the current login and permission state.
        if (intent != null && ACTION_STOP_SELF.equals(intent.getAction())) {
            String accessCode = settings.getString("accesscode");
            if (TextUtils.equals(accessCode, intent.getStringExtra(EXTRA_ACCESS_CODE))) { //only one logged in user can stop service
                handleActionStop();
            }
        } else if (intent != null && TextUtils.equals(intent.getAction(), ACTION_LOGOUT)) {
            handleActionLogout(intent);
            return;
        }

        String title = null;
        String message = null;
        PendingIntent contentIntent = null;
        PendingIntent clickIntent = null;
        if (AppContext.getInstance().getLoginController().isLoggedIn()) {
            // We check the application status only if we are logged in
            boolean isServiceActive = settings.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));
            String phoneNumber = settings.getString("phonenumber");
            // Zero is the success code of GoogleApiAvailability. With Play services available the
            // user id goes to Crashlytics; otherwise it goes to Mint.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != 0) {
                Mint.setUserIdentifier(phoneNumber);
                Mint.addExtraData("skygduser", phoneNumber);
            } else {
                FirebaseCrashlytics.getInstance().setUserId(DeviceIdUtils.encodeBase64Reversed(phoneNumber));
            }
            // Bit flags describing the application state; 0 means the application is fully active.
            int appActiveResult = DeviceStatus.getPermissionFlags(this);
            // Each bit is tested separately. Example: a result of 6 sets bits 2 and 4, so
            // arePermissionsGranted and isIgnoringBatteryOptimization are true, and because 6 is
            // not 0 the not-active branch is chosen.
            boolean arePermissionsGranted = (appActiveResult & 2) == 2;
            boolean isIgnoringBatteryOptimization = (appActiveResult & 4) == 4;
            boolean isAccessNotificationListenerSettings = (appActiveResult & 8) == 8;
            boolean isOverlayPermissionNeeded = (appActiveResult & 16) == 16;

            boolean isBackgroundLocationPermissionNeeded = (appActiveResult & 32) == 32;
            boolean isSmsPermissionNeeded = (appActiveResult & 64) == 64;
            // The notification is refreshed when the service is not started, when bit 1 is set, or
            // when any cached bit differs from its fresh value. If nothing changed, title stays
            // null and the fallback below picks the text.
            if ((!isServiceStarted || (appActiveResult & 1) == 1)
                    || this.arePermissionsGranted != arePermissionsGranted || this.isBackgroundLocationPermissionNeeded != isBackgroundLocationPermissionNeeded
                    || this.isSmsPermissionNeeded != isSmsPermissionNeeded || this.isIgnoringBatteryOptimization != isIgnoringBatteryOptimization
                    || this.isAccessNotificationListenerSettings != isAccessNotificationListenerSettings
                    || this.isOverlayPermissionNeeded != isOverlayPermissionNeeded) {
                this.arePermissionsGranted = arePermissionsGranted;
                this.isBackgroundLocationPermissionNeeded = isBackgroundLocationPermissionNeeded;
                this.isSmsPermissionNeeded = isSmsPermissionNeeded;
                this.isIgnoringBatteryOptimization = isIgnoringBatteryOptimization;
                this.isAccessNotificationListenerSettings = isAccessNotificationListenerSettings;
                this.isOverlayPermissionNeeded = isOverlayPermissionNeeded;
                logger.info("onStartCommand after updating permissions and battery optimization flags isServiceStarted:" + isServiceStarted
                        + ",arePermissionsGranted:" + arePermissionsGranted + ",isIgnoringBatteryOptimization:" + isIgnoringBatteryOptimization
                        + ",isAccessNotificationListenerSettings:" + isAccessNotificationListenerSettings + ",isOverlayPermissionNeeded:" + isOverlayPermissionNeeded
                        + ",appActiveResult:" + appActiveResult + ",isBackgroundLocationPermissionNeeded:" + isBackgroundLocationPermissionNeeded
                        + ",isSmsPermissionNeeded:" + isSmsPermissionNeeded + ",isServiceActive:" + isServiceActive);
                // Only a result of 0 together with the service setting enabled counts as active.
                // Any set bit stops all components and shows the not-active notification, whose
                // tap opens NotActiveAppActivity.
                if (appActiveResult == 0 && isServiceActive) {
                    title = getString(R.string.skygdservicerunning);
                    message = getString(R.string.triple_press_icon_to_activate_alarm);
                    clickIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, TripleClickOnNotificationBroadcastReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
                    contentIntent = PendingIntent.getActivity(this, 0, MainActivity.newIntent(this, null, message),
                            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
                } else {
                    prepareStop();
                    isServiceStarted = false;
                    title = String.format(getString(R.string.app_not_active_notification_title), getString(R.string.app_name));
                    message = getString(R.string.app_not_active_notification_message);
                    contentIntent = PendingIntent.getActivity(this, 0, NotActiveAppActivity.createStartIntent(this),
                            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
                }
            }
            // Dispatch happens after the flag refresh, and isServiceStarted is set only
            // afterwards. That way the first active command goes through initializeService in
            // handleIntentAction.
            if (appActiveResult == 0 && isServiceActive) {
                handleIntentAction(intent);
                if (!isServiceStarted) {
                    isServiceStarted = true;
                }
            }
            // Make sure the service is not released by the OS.

            String os = Build.VERSION.RELEASE;
            // The action's hashCode is passed as the request code, so every scheduling call uses
            // the same value for this action.
            if (os.contains("4.4.1") || os.contains("4.4.2") || os.contains("4.4.3")) {
                // KitKat has a bug where a service will be restarted unless a delayed wakeup alarm is set.
                AlarmScheduler.scheduleAlarmDelayed(getApplicationContext(), WAKEUP_DELAY_MILLIS, ACTION_RESTART, ACTION_RESTART.hashCode(), logger);
                logger.info("Setting a wakeup alarm to go off due to Android 4.4.2 service restarting bug.");
            }
        } else {
            prepareStop();
            isServiceStarted = false;
        }
        // Reached when the refresh block above was skipped or the user is not logged in. The text
        // and intents then follow isServiceStarted alone.
        if (title == null) {
            if (isServiceStarted) {
                title = getString(R.string.skygdservicerunning);
                message = getString(R.string.triple_press_icon_to_activate_alarm);
                clickIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, TripleClickOnNotificationBroadcastReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
                contentIntent = PendingIntent.getActivity(this, 0, MainActivity.newIntent(this, null, message),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
            } else {
                title = String.format(getString(R.string.app_not_active_notification_title), getString(R.string.app_name));
                message = getString(R.string.app_not_active_notification_message);
                contentIntent = PendingIntent.getActivity(this, 0, NotActiveAppActivity.createStartIntent(this),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
            }
        }
        // Overrides only the text and keeps the intents. Example: while location is being tracked
        // or requested, the title becomes the triple-press hint and the message becomes the
        // location hint.
        if (isServiceStarted) {
            if (!AppContext.getInstance().getLocationTracker().isTracking() && !AppContext.getInstance().getLocationTracker().isRequestingLocation()) {
                title = getString(R.string.skygdservicerunning);
                message = getString(R.string.triple_press_icon_to_activate_alarm);
            } else {
                title = getString(R.string.triple_press_icon_to_activate_alarm);
                message = getString(R.string.foreground_service_location_hint);
            }
        }

        // Add the service to the foreground.
        setNotificationAndStartForeground(title, message, contentIntent, clickIntent);
    }

    /**
     * Reverses the work done by initializeService. Each unregisterReceiver call sits in its own
     * try so that one receiver that was never registered does not stop the rest from being
     * removed.
     */
    private void prepareStop() {
        logger.info("prepareStop");
        // Drops queued work on mainHandler, such as a not-yet-run refreshSessionState.
        mainHandler.removeCallbacksAndMessages(null);

        AppContext.getInstance().getBeaconUpdateTask().removeListener(settingChangeListener);
        AppContext.getInstance().getPowerSaveManager().stop();
        AppContext.getInstance().getRegisterClientController().stop();
        AppContext.getInstance().getAlarmController().stop();
        AppContext.getInstance().getPhoneStateManager().startListening();
        AppContext.getInstance().getBeaconUpdateTask().stop();
        AppContext.getInstance().getBatteryMonitor().stop();
        AppContext.getInstance().getSafetyTimerController().stop();

        BeaconController beaconController = AppContext.getInstance().getBeaconController();
        if (beaconController != null) {
            beaconController.stopScan();
        }
        AppContext.getInstance().getGeofenceManager().stop();
        AppContext.getInstance().getLocationTracker().stopTracking(true);

        // Mirrors the listener adding in initializeService, so button updates no longer rebuild
        // the notification after a stop.
        if (BluetoothHelper.isBleSupported(getApplicationContext()) && buttonManagerFactory != null) {
            buttonManagerFactory.removeListener(buttonListener);
            buttonManagerFactory.clearAssignedButtonManager();
        }

        AppContext.getInstance().getMessageManager().stop();

        try {
            unregisterReceiver(screenOnOffReceiver);
        } catch (Throwable e) {
            logger.error("unregisterReceiver(screenOnOffReceiver) exception", e);
        }

        try {
            unregisterReceiver(powerConnectionReceiver);
        } catch (Throwable e) {
            logger.error("unregisterReceiver(powerConnectedDisconnectedReceiver) exception", e);
        }

        try {
            unregisterReceiver(hardwareSosButtonReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error("throwable after unregisterReceiver(hardwareSosButtonReceiver)", e);
        }

        try {
            unregisterReceiver(externalAppTriggerReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error("throwable after unregisterReceiver(externalAppTriggerAlarm)", e);
        }
    }

    /**
     * Reads the action strings from preferences, each defaulting to "". Up and down are registered
     * only as a pair; if either is empty, two fixed placeholder actions are registered instead, so
     * the receiver is registered in both cases. Example: down set and up empty registers the
     * placeholders. The activate action is added only when non-empty.
     */
    private void registerHardwareSosButtonReceiver() {
        String intentDown = settings.getString("ALARM_INTENT_DOWN", "");
        String intentUp = settings.getString("ALARM_INTENT_UP", "");
        String intentActivateAlarm = settings.getString("ALARM_INTENT_ACTIVATE_ALARM", "");
        logger.info("registerHardwareSosButtonReceiver:" + intentDown + " " + intentUp + " " + intentActivateAlarm);
        if (!TextUtils.isEmpty(intentUp) && !TextUtils.isEmpty(intentDown)) {
            // On Android 13 and later these filters are not exported, so broadcasts from other
            // apps do not reach this receiver through them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter(intentUp), Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter(intentDown), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter(intentUp));
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter(intentDown));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter("ALARM_OBRAZO_DUMMY_DOWN"), Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter("ALARM_OBRAZO_DUMMY_UP"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter("ALARM_OBRAZO_DUMMY_DOWN"));
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter("ALARM_OBRAZO_DUMMY_UP"));
            }
        }
        if (!TextUtils.isEmpty(intentActivateAlarm)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter(intentActivateAlarm), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(hardwareSosButtonReceiver, new IntentFilter(intentActivateAlarm));
            }
        }
    }

    /**
     * Stores its arguments for later rebuilds by the button listener, builds a new custom layout
     * each call, and posts it with the constant id 100, so each call replaces the same foreground
     * notification.
     */
    private void setNotificationAndStartForeground(String title, String message, PendingIntent contentIntent, PendingIntent iconClickIntent) {
        lastTitle = title;
        lastMessage = message;
        this.contentIntent = contentIntent;
        this.iconClickIntent = iconClickIntent;
        RemoteViews contentViemRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        // Without BLE support or a button factory the drawable is 0. That hides the battery icon
        // and leaves the connected text null.
        batteryLevelDrawable = (BluetoothHelper.isBleSupported(getApplicationContext()) && buttonManagerFactory != null) ? buttonManagerFactory.getCurrentManager().getDrawableBatteryLevel() : 0;
        String safeClickConnected = null;
        if (batteryLevelDrawable != 0) {
            contentViemRemoteViews.setImageViewResource(R.id.imageViewBatteryLevel, batteryLevelDrawable);
            contentViemRemoteViews.setViewVisibility(R.id.imageViewBatteryLevel, View.VISIBLE);
            safeClickConnected = getString(R.string.safeclick_connected);
        } else {
            contentViemRemoteViews.setViewVisibility(R.id.imageViewBatteryLevel, View.GONE);
        }
        contentViemRemoteViews.setViewVisibility(R.id.icon, View.VISIBLE);
        contentViemRemoteViews.setViewVisibility(R.id.text2, View.VISIBLE);
        contentViemRemoteViews.setViewVisibility(R.id.time, View.VISIBLE);
        contentViemRemoteViews.setImageViewResource(R.id.icon, R.drawable.notification_icon);
        contentViemRemoteViews.setTextViewText(R.id.title, title);
        contentViemRemoteViews.setTextViewText(R.id.text, safeClickConnected);
        contentViemRemoteViews.setTextViewText(R.id.text2, message);
        contentViemRemoteViews.setTextViewText(R.id.time, timeFormat.format(new Date()));
        // The layout is recreated on each call, so a null intent leaves the icon with no click
        // handler at all.
        if (iconClickIntent != null) {
            contentViemRemoteViews.setOnClickPendingIntent(R.id.icon, iconClickIntent);
        }
        notificationBuilder.setContent(contentViemRemoteViews);
        // The builder is reused across calls. A null contentIntent here replaces any earlier one,
        // so the notification then opens nothing on tap.
        notificationBuilder = notificationBuilder.setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(message);

        Notification notification = notificationBuilder.build();
        // Added after building so a user's clear-all action does not remove the notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        logger.info("setNotificationAndStartForeground:" + title + " message:" + message);
        startForeground(100, notification);
    }

    /**
     * Called on screen-on. It returns without showing anything while the last phone state is
     * ringing or off-hook.
     */
    private void startLockScreenActivity() {
        PhoneStateManager phoneStateManager = AppContext.getInstance().getPhoneStateManager();
        logger.info("startLockScreenActivity:" + phoneStateManager.getLastState());
        if (phoneStateManager.getLastState() == TelephonyManager.CALL_STATE_RINGING || phoneStateManager.getLastState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            return;
        }
        boolean isLockScreenOffWhenBleOn = settings.getBoolean(getString(R.string.key_safe_click_show_logo), false);
        boolean reallyConnected = buttonManagerFactory != null && buttonManagerFactory.getCurrentManager().isButtonConnected();
        // The hide-logos value falls back from its resource key, to the "HIDE_ALARM_LOGOS"
        // preference, and then to the resource default.
        boolean isHideAlarmLogosEnabled = settings.getBoolean(getString(R.string.key_hide_alarm_logos), settings.getBoolean("HIDE_ALARM_LOGOS", getResources().getBoolean(R.bool.default_hide_alarm_logos)));
        logger.info("in startLockScreenActivity, isHideAlarmLogosEnabled: " + isHideAlarmLogosEnabled + ",isLockScreenOffWhenBleOn:" + isLockScreenOffWhenBleOn + ",reallyConnected:" + reallyConnected);
        // The lock activity shows when logos are not hidden, and either the show-logo setting is
        // on or the button is not connected. Example: connected button, show-logo off and logos
        // not hidden gives no lock activity.
        if ((isLockScreenOffWhenBleOn || !reallyConnected) && !isHideAlarmLogosEnabled) {
            logger.info("before start ObrazoLockActivity");
            // start ObrazoLockActivity
            Intent lockActivityIntent = new Intent(this, ObrazoLockActivity.class);
            // Required because the activity is started from a service context rather than from an
            // activity.
            lockActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lockActivityIntent);
        }
    }

    /**
     * Android runs this before the first onStartCommand, so every field that processStartCommand
     * uses is set up here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate, versionApp name:3.7.0-p2,versionCode:" + String.valueOf(2224));
        settings = AppContext.getInstance().getPreferenceStore();
        buttonManagerFactory = AppContext.getInstance().getButtonManagerFactory();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel();

        // Auto-cancel and ongoing are set once and persist across the rebuilds in
        // setNotificationAndStartForeground.
        notificationBuilder = new NotificationCompat.Builder(this, "OBRAZO_FOREGROUND_SERVICE_CHANNEL_ID")
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setOngoing(true)
                .setColor(ContextCompat.getColor(this, R.color.primary));
        // Both handlers are bound to the looper returned by AppContext's getWorkerLooper(), so
        // start commands and the session refresh run off the main thread.
        mainHandler = new Handler(AppContext.getInstance().getWorkerLooper());
        serviceHandler = new Handler(AppContext.getInstance().getWorkerLooper());

    }

    /**
     * Removing queued callbacks prevents a pending processStartCommand from running after
     * destruction. Components are not stopped here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("onDestroy");
        // Remove all the callbacks.
        serviceHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only records the event in the log.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.info("onLowMemory");
    }

    /**
     * Only logs and queues the intent, then returns at once. START_REDELIVER_INTENT asks the
     * system to recreate the service and deliver the last intent again if the process is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        logger.info("onStartCommand intent:" + AppUtils.intentToString(intent) + ",flags:" + flags + ",startId:" + startId + ",logged in:"
                + AppContext.getInstance().getLoginController().isLoggedIn() + ",isServiceStarted:" + isServiceStarted + ",arePermissionsGranted:" + arePermissionsGranted + ",isIgnoringBatteryOptimization:" + isIgnoringBatteryOptimization
                + ",isAccessNotificationListenerSettings:" + isAccessNotificationListenerSettings + ",isOverlayPermissionNeeded:" + isOverlayPermissionNeeded);

        serviceHandler.post(() -> processStartCommand(intent));
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Returning null means clients cannot bind; the service is used only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uses the same release check as processStartCommand, but with the shorter 10 s delay after
     * the app's task is swiped away.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        logger.info("task removed");
        // Make sure the service is not released by the OS.
        String os = Build.VERSION.RELEASE;
        if (os.contains("4.4.1") || os.contains("4.4.2") || os.contains("4.4.3")) {
            AlarmScheduler.scheduleAlarmDelayed(getApplicationContext(), TASK_REMOVED_WAKEUP_DELAY_MILLIS, ACTION_RESTART, ACTION_RESTART.hashCode(), logger);
            logger.info("Setting a wakeup alarm to go off due to Android 4.4.2 service restarting bug.");
        }
    }

    /**
     * Only logs the trim level; no caches are released here.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        logger.info("onTrimMemory:" + level);
    }

}
