/*
 * Keeps the client update cycle running: it sends client update requests carrying position,
 * beacon, battery and time, and fetches client settings when the server or local flags call for
 * them. Requests are built on a worker-looper handler through MSG_BEACON for updates and MSG_SYNC
 * for settings. Results arrive in updateListener and settingsListener, which reset or raise
 * failureCount, schedule the heartbeat alarm, queue the next message and report to listeners
 * through BaseTask. startSync begins a cycle, beacon scan callbacks and requestBeaconUpdate feed
 * extra updates, and stop cancels the scan, the queued messages and the alarm.
 */
package alarm.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import app.callback.ClientSettingsCallback;
import app.callback.ClientUpdateCallback;
import app.alarm.task.ClientSettingsCommand;
import app.alarm.task.ClientUpdateCommand;
import app.command.Command;
import app.command.CommandManager;
import app.core.AppContext;
import app.device.AlarmScheduler;
import app.device.BatteryHelper;
import app.device.DeviceIdUtils;
import app.device.IntentUtils;
import app.device.NetworkUtils;
import app.location.LocationFormatter;
import app.storage.LocationRepository;
import app.storage.PreferenceStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.beacon.BeaconController;
import com.obrazo.alarmnew.bluetooth.beacon.BeaconInfo;
import com.obrazo.alarmnew.model.ResolveInfoModel;
import com.obrazo.alarmnew.model.request.ClientSettingsRequest;
import com.obrazo.alarmnew.model.request.ClientUpdateRequest;
import com.obrazo.alarmnew.model.response.ClientSettingsResponse;
import com.obrazo.alarmnew.model.response.ClientUpdateResponse;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;
import com.obrazo.alarmnew.storage.database.greendao.Setting;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import eu.obrazo.skygdandroid.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BeaconUpdateTask extends BaseTask implements BeaconController.OnBeaconChange {

    /**
     * Heartbeat alarm delay used on every failure path, so the cycle is rearmed even when
     * in-process retries stop.
     */
    private static final long RETRY_DELAY = TimeUnit.MINUTES.toMillis(15);
    /**
     * Delay of the in-process retry through the worker handler, used while a network is up and
     * fewer than five failures have happened in a row.
     */
    private static final long SHORT_RETRY_DELAY = TimeUnit.SECONDS.toMillis(10);
    /**
     * Preference flag; true means a settings request must follow the next successful update. A
     * missing value reads as true, and a settings success clears it.
     */
    private static final String NEED_UPDATE_SETTINGS_KEY = BeaconUpdateTask.class.getSimpleName() + ".NEED_UPDATE_SETTINGS";

    /**
     * Used both as the alarm extra and, through hashCode, as its request code. Every schedule call
     * therefore replaces the same alarm, and cancelAlarm in stop finds it.
     */
    public final static String HEARTBEAT_EXTRA = BeaconUpdateTask.class.getCanonicalName() + ".EXTRA_ACTION_HEARTBEAT";
    public static final String SET_DEFAULT_DIALER_ACTION = BeaconUpdateTask.class.getCanonicalName() + ".ACTION_SET_DEFAULT_DIALER";
    public static final String NO_NEED_SET_DEFAULT_DIALER_ACTION = BeaconUpdateTask.class.getCanonicalName() + ".ACTION_NO_NEED_SET_DEFAULT_DIALER";

    /**
     * Progress codes for postMessage; they must stay above 3, which BaseTask reserves for start,
     * success and failure.
     */
    private static final int ACTION_SETTING_CHANGED = 11;
    private static final int ACTION_SHOW_ALERT_FOR_DEFAULT_PHONE_APP = 12;
    private static final int ACTION_HIDE_PRIVATE_ALERT = 13;

    private BeaconController beaconController;
    /**
     * Consecutive failures, shared by the update and settings paths. At five or more, in-process
     * retries stop; after failures, a settings success recomputes the next alarm.
     */
    private int failureCount;
    /**
     * Set by startSync and cleared by stop; the settings callback restarts the scan only while
     * this is true.
     */
    private boolean running;
    private DateTimeFormatter timestampFormatter;
    private NotificationManager notificationManager;
    private PreferenceStore preferences;
    /**
     * The interval the server gave in the last successful update, and the time of that success.
     * Together they give how much of the interval is left when settings recover after failures.
     */
    private long nextUpdateIntervalMillis;
    private long lastUpdateMillis;

    /**
     * What-codes for beaconHandler, which is a separate handler from the main one that uses
     * BaseTask's codes.
     */
    private static final int MSG_BEACON = 3377;
    private static final int MSG_SYNC = 4477;
    /**
     * Read by the beacon controller through canInitiateBeaconScanning; volatile makes writes from
     * start and stop visible to other threads.
     */
    private volatile boolean beaconScanning = false;

    /**
     * Accessed through the synchronized getLocation and setLocation. An update without a fresh
     * location reuses this one.
     */
    private Location lastLocation = null;
    /**
     * Request id of the last update that carried a position; the success callback compares it with
     * the incoming id.
     */
    private String lastRequestId = null;

    /**
     * Date of the beacon in the last update request, or null. On success it is stored as
     * lastBeaconSentDate and used as the starting point to look up the next beacon.
     */
    private Date lastBeaconDate;
    /**
     * Runs on the app's worker looper, so requests are built off the main thread, one message at a
     * time.
     */
    private UpdateHandler beaconHandler;

    /**
     * MSG_BEACON may carry a BeaconInfo, a Location or nothing. Any other payload counts as
     * nothing, and the update then falls back to the cached location and the stored beacons.
     */
    private final class UpdateHandler extends Handler {
        UpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null)
                return;
            switch (msg.what) {
                case MSG_BEACON:
                    BeaconInfo beaconInfo = null;
                    Location location = null;
                    if (msg.obj != null) {
                        if (msg.obj instanceof BeaconInfo) {
                            beaconInfo = (BeaconInfo) msg.obj;
                        } else if (msg.obj instanceof Location) {
                            location = (Location) msg.obj;
                        }
                    }
                    sendUpdateRequest(beaconInfo, location);
                    break;
                case MSG_SYNC:
                    sendSettingsRequest();
                    break;
            }
        }
    }

    /**
     * The formatter is fixed to UTC, so the request time does not depend on the device time zone.
     */
    public BeaconUpdateTask(Context context, CommandManager commander) {
        super(context, commander);
        this.timestampFormatter = DateTimeFormat.forPattern("yyyyMMdd:HHmmss").withZoneUTC();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.beaconController = AppContext.getInstance().getBeaconController();
        this.preferences = AppContext.getInstance().getPreferenceStore();
        beaconHandler = new UpdateHandler(AppContext.getInstance().getWorkerLooper());
        this.beaconStore = AppContext.getInstance().getLocationRepository();
    }

    /**
     * Store of recorded beacons, searched for one after a given date and reset after each
     * successful update.
     */
    private LocationRepository beaconStore;

    /**
     * The foreground service is started only when the app is not ignoring battery optimizations.
     */
    private void ensureForegroundService() {
        if (!BatteryHelper.isIgnoringBatteryOptimizations2(context)) {
            ObrazoForegroundService.startSelf(context);
        }
    }

    /**
     * Every path rearms the heartbeat alarm. With a network and fewer than five failures, a
     * settings request is also retried after ten seconds and replaces any queued one. Otherwise
     * the task finishes with a null error, which sets the status without calling listeners.
     * Example: the fifth failure in a row makes failureCount 5, so there is no short retry and the
     * error is dismissible; without a network it is not dismissible.
     */
    private void scheduleSettingsRetry() {
        ++failureCount;
        if (NetworkUtils.isConnectedToAnyNetwork(this.context)) {
            if (failureCount < 5) {
                AlarmScheduler.scheduleAlarmDelayed(context, RETRY_DELAY, HEARTBEAT_EXTRA, HEARTBEAT_EXTRA.hashCode(), logger);
                beaconHandler.removeMessages(MSG_SYNC);
                beaconHandler.sendMessageDelayed(beaconHandler.obtainMessage(MSG_SYNC), SHORT_RETRY_DELAY);
            } else {
                AlarmScheduler.scheduleAlarmDelayed(context, RETRY_DELAY, HEARTBEAT_EXTRA, HEARTBEAT_EXTRA.hashCode(), logger);
                finishWithError(null, true);
            }
        } else {
            AlarmScheduler.scheduleAlarmDelayed(context, RETRY_DELAY, HEARTBEAT_EXTRA, HEARTBEAT_EXTRA.hashCode(), logger);
            finishWithError(null, false);
        }
    }

    /**
     * Same policy as scheduleSettingsRetry, applied to update requests. The short retry sends
     * MSG_BEACON without a payload, so it uses the cached location and the stored beacons.
     */
    private void scheduleUpdateRetry() {
        ++failureCount;
        if (NetworkUtils.isConnectedToAnyNetwork(this.context)) {
            if (failureCount < 5) {
                AlarmScheduler.scheduleAlarmDelayed(context, RETRY_DELAY, HEARTBEAT_EXTRA, HEARTBEAT_EXTRA.hashCode(), logger);
                beaconHandler.removeMessages(MSG_BEACON);
                beaconHandler.sendMessageDelayed(beaconHandler.obtainMessage(MSG_BEACON), SHORT_RETRY_DELAY);
            } else {
                AlarmScheduler.scheduleAlarmDelayed(context, RETRY_DELAY, HEARTBEAT_EXTRA, HEARTBEAT_EXTRA.hashCode(), logger);
                finishWithError(null, true);
            }
        } else {
            AlarmScheduler.scheduleAlarmDelayed(context, RETRY_DELAY, HEARTBEAT_EXTRA, HEARTBEAT_EXTRA.hashCode(), logger);
            finishWithError(null, false);
        }
    }

    /**
     * The SIM id is built from the stored phone number; the result goes to settingsListener.
     */
    private void sendSettingsRequest() {
        ClientSettingsRequest requestContent = new ClientSettingsRequest();
        requestContent.setSimid(DeviceIdUtils.getPaddedId(preferences.getString("phonenumber")));
        requestContent.setPhoneid(DeviceIdUtils.getDeviceId());

        Command<ClientSettingsCallback> command = new ClientSettingsCommand(context, requestContent, false);
        command.setListener(settingsListener);
        this.commander.startCommand(command);
    }

    private void sendUpdateRequest(BeaconInfo beaconInfo, Location location) {
        ClientUpdateRequest requestContent = new ClientUpdateRequest();
        requestContent.setSimid(DeviceIdUtils.getPaddedId(preferences.getString("phonenumber")));
        requestContent.setPhoneid(DeviceIdUtils.getDeviceId());
        requestContent.setProductid("Android_2");

        // A fresh location replaces the cache. Without one, the cached location is sent, and with
        // neither the request carries no position.
        if (location != null) {
            setLocation(location);
        }

        if (location == null) {
            location = getLocation();
        }
        if (location != null) {
            Pair<String, String> lm = LocationFormatter.formatLocation(location);
            requestContent.setPosition(lm.first);
            requestContent.setPosMethod(lm.second);
        }

        // if there is not beacon info but we have recorded beaconInfo in cache - we need to provide it
        if (beaconInfo != null) {
            requestContent.setLocation(beaconInfo.toString());
        } else {
            // A stored 0 means no beacon was ever confirmed, and findBeaconAfter then gets null.
            long ts = preferences.getLong("lastBeaconSentDate");
            BeaconItem beaconItem = beaconStore.findBeaconAfter(ts == 0 ? null : new Date(ts));
            if (beaconItem != null) {
                beaconInfo = new BeaconInfo(beaconItem);
                requestContent.setLocation(beaconInfo.toString());
            }
        }
        // Remembered so that success can store it as lastBeaconSentDate. A beacon from the store
        // uses its stored date and a live beacon its own time; null means no date is stored on
        // success.
        if (beaconInfo != null)
            lastBeaconDate = beaconInfo.beaconItem == null ? beaconInfo.dateTime.toDate() : beaconInfo.beaconItem.getDateTime();
        else
            lastBeaconDate = null;
        ButtonManagerFactory factory = AppContext.getInstance().getButtonManagerFactory();
        // The external button's battery is sent only when a button is connected and reports a
        // level of 0 or more; a lower level is omitted.
        if (factory != null && factory.getCurrentManager().isButtonConnected()) {
            factory.getCurrentManager().requestUpdateButtonBatteryLevel();
            if (factory.getCurrentManager().getButtonBatteryLevel() > -1) {
                requestContent.setBatteryext(String.format(Locale.getDefault(), "%d",
                        (factory.getCurrentManager().getButtonBatteryLevel())));
            }
        }
        // The phone's battery level is included in every update.
        requestContent.setBattery(String.format(Locale.getDefault(), "%d",
                (AppContext.getInstance().getBatteryMonitor().getLevel())));
        DateTime time = new DateTime(DateTimeZone.UTC);
        requestContent.setTime(timestampFormatter.print(time));
        Command<ClientUpdateCallback> command = new ClientUpdateCommand(context, requestContent);
        command.setListener(updateListener);
        // startSync ignores calls while the status is IN_PROGRESS. It is set before the start, so
        // a fast result is not overwritten by it.
        status.setStatus(TaskStatus.Phase.IN_PROGRESS);
        // startCommand returns the request id that updateListener receives back; only requests
        // that carried a position are tracked.
        String request = this.commander.startCommand(command);
        if (requestContent.getPosition() != null) {
            lastRequestId = request;
        }
    }

    /**
     * Paired with the synchronized getLocation, so reads and writes of lastLocation are ordered
     * across threads.
     */
    private synchronized void setLocation(Location location) {
        lastLocation = location;
    }

    /**
     * Scans only when BEACON_SCAN_INTERVAL and BEACON_SCAN_TIME are both positive. Both are in
     * seconds and are converted to milliseconds; a missing or zero value stops any running scan
     * instead. Example: interval 60 and time 5 start a scan with 60000 and 5000 ms.
     */
    private void startBeaconScan() {
        if (beaconController != null) {
            long beaconScanInterval = preferences.getLong("BEACON_SCAN_INTERVAL", 0);
            long beaconScanTime = preferences.getLong("BEACON_SCAN_TIME", 0);
            if (beaconScanInterval > 0 && beaconScanTime > 0) {
                beaconScanning = true;
                beaconController.addListener(this);
                beaconController.startScan(TimeUnit.SECONDS.toMillis(beaconScanInterval), TimeUnit.SECONDS.toMillis(beaconScanTime));
            } else {
                stopBeaconScan();
            }
        }
    }

    /**
     * Unregisters this task and clears beaconScanning before stopping the controller's scan.
     */
    private void stopBeaconScan() {
        if (null != beaconController) {
            beaconController.removeListener(this);
            beaconScanning = false;
            beaconController.stopScan();
        }
    }

    /**
     * Compares the installed call-handling activities with the package list saved as JSON in
     * DIALER_APPS; they match only when they have the same size and the same package at each
     * position. On any difference the list is saved again and the default dialer is set to the
     * only dialer, or cleared when there are none or several. Then, with several dialers and no
     * stored default, a notification and a progress event ask the user to choose; otherwise both
     * are withdrawn.
     */
    public void setupDialerApps() {
        List<ResolveInfo> callActivities = IntentUtils.findCallActivities(context);
        boolean needToUpdateDefaultDialer = true;
        String dialerAppsJson = preferences.getString("DIALER_APPS");
        if (!TextUtils.isEmpty(dialerAppsJson)) {
            List<ResolveInfoModel> dialer_apps = new GsonBuilder().create().fromJson(dialerAppsJson, new TypeToken<List<ResolveInfoModel>>() {
            }.getType());
            if (callActivities.size() == dialer_apps.size()) {
                needToUpdateDefaultDialer = false;
                for (int i = 0; i < dialer_apps.size(); i++) {
                    ResolveInfoModel dialerModel = dialer_apps.get(i);
                    ResolveInfo resolveInfo = callActivities.get(i);
                    if (!TextUtils.equals(dialerModel.getPackageName(), resolveInfo.activityInfo.packageName)) {
                        needToUpdateDefaultDialer = true;
                        break;
                    }
                }
            }
        }
        if (needToUpdateDefaultDialer) {
            if (callActivities.size() > 0) {
                Gson gson = new GsonBuilder().create();
                Type dialerItem = new TypeToken<List<ResolveInfoModel>>() {
                }.getType();
                List<ResolveInfoModel> dialerModels = new ArrayList<>();
                for (ResolveInfo resolveInfo : callActivities) {
                    dialerModels.add(new ResolveInfoModel(resolveInfo.activityInfo.packageName, resolveInfo.loadLabel(context.getPackageManager()).toString()));
                }
                dialerAppsJson = gson.toJson(dialerModels, dialerItem);
            } else {
                // With no call activities the saved list becomes null, so the next run sees an
                // empty value and rebuilds.
                dialerAppsJson = null;
            }
            preferences.putString("DIALER_APPS", dialerAppsJson);
            String dialerPackage = null;
            String dialerClass = null;
            // Only a single dialer is chosen automatically; with several, the check below prompts
            // the user.
            if (callActivities.size() == 1) {
                ResolveInfo resolveInfo = callActivities.get(0);
                dialerPackage = resolveInfo.activityInfo.packageName;
                dialerClass = resolveInfo.activityInfo.name;
            }
            preferences.putString("DEFAULT_CALL_DIALLER_PACKAGE_NAME", dialerPackage);
            preferences.putString("DEFAULT_CALL_DIALLER_ACTIVITY_INFO_NAME", dialerClass);

        }
        if (callActivities.size() > 1 && TextUtils.isEmpty(preferences.getString("DEFAULT_CALL_DIALLER_PACKAGE_NAME"))) {
            Intent intent = MainActivity.newIntent(context, SET_DEFAULT_DIALER_ACTION, null);
            // FLAG_IMMUTABLE is added on Android 12 (S) and later, where the platform requires a
            // mutability flag on pending intents.
            PendingIntent appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.getInstance().getPackageName())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(context.getString(R.string.dialers_being_changed))
                    .setContentText(context.getString(R.string.please_set_default_dialer))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(appIntent)
                    .setColor(ContextCompat.getColor(context, R.color.primary));
            Notification notification = builder.build();
            // Id 105 is also used by cancelDialerNotification, so that method can withdraw this
            // notification.
            notificationManager.notify(105, notification);
            postMessage(ACTION_SHOW_ALERT_FOR_DEFAULT_PHONE_APP, null);
        } else {
            postMessage(ACTION_HIDE_PRIVATE_ALERT, null);
            cancelDialerNotification();
        }
    }

    private synchronized Location getLocation() {
        return lastLocation;
    }

    /**
     * Maps this task's progress codes to action strings for onProgress. The settings code passes
     * the settings map as data and the dialer codes pass null; any other code reaches no listener.
     */
    @Override
    protected void notifyProgress(TaskListener taskListener, int what, Object arg) {
        switch (what) {
            case ACTION_SETTING_CHANGED:
                taskListener.onProgress(this, ClientSettingsCommand.ACTION_SETTING_CHANGED, arg);
                break;
            case ACTION_SHOW_ALERT_FOR_DEFAULT_PHONE_APP:
                taskListener.onProgress(this, SET_DEFAULT_DIALER_ACTION, arg);

                break;
            case ACTION_HIDE_PRIVATE_ALERT:
                taskListener.onProgress(this, NO_NEED_SET_DEFAULT_DIALER_ACTION, arg);
                break;
        }
    }

    /**
     * On success the failure count resets and the next step is chosen from the beacon store and
     * the settings flags. Every failure that does not end in logout goes to scheduleUpdateRetry.
     */
    private ClientUpdateCallback updateListener = new ClientUpdateCallback() {
        @Override
        public void postFailure(String requestId, ClientUpdateResponse result, Command.ErrorType errorType) {
            super.postFailure(requestId, result, errorType);
            scheduleUpdateRetry();
        }

        @Override
        public void postSuccess(String requestId, ClientUpdateResponse result) {
            super.postSuccess(requestId, result);
            failureCount = 0;
            if (lastBeaconDate != null) {
                preferences.putLong("lastBeaconSentDate", lastBeaconDate.getTime());
            }
            // The server gives the interval in seconds; for example, 300 becomes a 300000 ms
            // heartbeat delay.
            nextUpdateIntervalMillis = TimeUnit.SECONDS.toMillis(result.getNextupdate());
            lastUpdateMillis = System.currentTimeMillis();
            if (TextUtils.equals(lastRequestId, requestId)) {
                setLocation(lastLocation);
            }
            beaconStore.resetBeaconSync(20);
            // Looks for a beacon newer than the one just sent, or newer than the stored date when
            // none was sent. A match is sent at once below instead of waiting for the alarm.
            BeaconItem beaconItem;
            if (lastBeaconDate != null) {
                beaconItem = beaconStore.findBeaconAfter(lastBeaconDate);
            } else {
                long ts = preferences.getLong("lastBeaconSentDate");
                beaconItem = beaconStore.findBeaconAfter(ts == 0 ? null : new Date(ts));
            }

            // The alarm is armed only when no beacon is waiting; otherwise the chained update's
            // own success arms it.
            if (beaconItem == null) {
                AlarmScheduler.scheduleAlarmDelayed(context, nextUpdateIntervalMillis, HEARTBEAT_EXTRA, HEARTBEAT_EXTRA.hashCode(), logger);
            }

            // On the first success where this marker is missing, a settings refresh is forced
            // once; the marker prevents a repeat.
            boolean isNeedMigrate = preferences.contains(context.getString(R.string.key_migration_from_old_app_needed));
            if(!preferences.contains("key_need_settings_update_by_beacon2_reason")) {
                preferences.putBoolean("key_need_settings_update_by_beacon2_reason", true);
                preferences.putBoolean(NEED_UPDATE_SETTINGS_KEY, true);
            }


            // Completes without a settings request only when the server reports no new settings,
            // no refresh is pending and no migration is needed. A missing flag reads as true and
            // forces a request.
            if (!result.isNewsettings() && !preferences.getBoolean(NEED_UPDATE_SETTINGS_KEY, true) && !isNeedMigrate ) {
                sendSuccess();
                status.setStatus(TaskStatus.Phase.COMPLETED_SUCCESS);
            } else {
                if (result.isNewsettings()) {
                    preferences.putBoolean(NEED_UPDATE_SETTINGS_KEY, true);
                }
                // A waiting beacon goes first. The flag stays set, so settings are fetched after
                // the last chained update finds no beacon.
                if(beaconItem == null) {
                    beaconHandler.removeMessages(MSG_SYNC);
                    beaconHandler.sendMessage(beaconHandler.obtainMessage(MSG_SYNC));
                }
            }
            // Replaces any queued update, so only one beacon update is pending.
            if (beaconItem != null) {
                beaconHandler.removeMessages(MSG_BEACON);
                beaconHandler.sendMessage(beaconHandler.obtainMessage(MSG_BEACON, new BeaconInfo(beaconItem)));
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse errorResponse) {
            super.postFailure(requestId, errorResponse);
            // A server error about a missing user logs out and finishes with a dismissible error
            // instead of retrying.
            if (null != errorResponse.getMessage() && errorResponse.getMessage().contains("User doesnt exist")) {
                logout(context.getString(R.string.UserNotRegistered));
                finishWithError(context.getString(R.string.UserNotRegistered), true);
            } else {
                scheduleUpdateRetry();
            }
        }

        @Override
        public void postFailure(String requestId, String message) {
            super.postFailure(requestId, message);
            // Only the subscription-canceled message ends the session; any other message is
            // retried.
            if (TextUtils.equals(message, context.getString(R.string.error_subscription_canceled))) {
                logout(message);
                finishWithError(message, true);
            } else {
                scheduleUpdateRetry();
            }
        }
    };

    /**
     * Withdraws the dialer notification that setupDialerApps posts under the same id.
     */
    public void cancelDialerNotification() {
        notificationManager.cancel(105);
    }

    /**
     * Tells the beacon controller whether this task wants scans; it is true only between
     * startBeaconScan and stopBeaconScan.
     */
    @Override
    public boolean canInitiateBeaconScanning() {
        return beaconScanning;
    }

    @Override
    public void onStopBeaconScanning() {

    }

    /**
     * Handles the result of MSG_SYNC. Success saves the received settings, clears the refresh flag
     * and the migration marker, restarts the scan if its parameters changed, and reports the
     * settings as progress.
     */
    private ClientSettingsCallback settingsListener = new ClientSettingsCallback() {

        @Override
        public void postFailure(String requestId, ClientSettingsResponse result, Command.ErrorType errorType) {
            super.postFailure(requestId, result, errorType);
            scheduleSettingsRetry();
        }

        @Override
        public void postSuccess(String requestId, ClientSettingsResponse result, HashMap<String, Setting> result2) {
            super.postSuccess(requestId, result, result2);
            if (preferences.contains(context.getString(R.string.key_migration_from_old_app_needed))) {
                preferences.remove(context.getString(R.string.key_migration_from_old_app_needed));
            }
            // Saved before the checks below, which read the new values back from preferences.
            preferences.saveSettings(result2, true);
            preferences.putBoolean(NEED_UPDATE_SETTINGS_KEY, false);
            // Starts the foreground service when the server's app version setting is above 2224,
            // the value also used as the default. The Android 12 visibility rule is the same as in
            // logout.
            if (result2.containsKey(context.getString(R.string.server_setting_app_version))) {
                int defaultVersion = 2224;
                int remoteVersion = preferences.getInt(context.getString(R.string.server_setting_app_version), defaultVersion);
                if (remoteVersion > defaultVersion) {
                    if ((BuildCompat.isAtLeastS() && AppContext.getInstance().isActivityVisible()) || !BuildCompat.isAtLeastS()) {
                        ObrazoForegroundService.startSelf(context);
                    }
                }
            }
            if (running) {
                // if Beacon scan parameters has been changed - restart scan
                if (result2.containsKey("BEACON_SCAN_TIME") || result2.containsKey("BEACON_SCAN_INTERVAL")) {
                    startBeaconScan();
                }
            }

            postMessage(ACTION_SETTING_CHANGED, result2);
            sendSuccess();
            status.setStatus(TaskStatus.Phase.COMPLETED_SUCCESS);
            // After failures, the alarm was last armed by a retry with RETRY_DELAY. It is
            // rescheduled for what remains of the server interval, or a new cycle starts when that
            // time has passed. Example: a 300000 ms interval with the last update 120000 ms ago
            // gives an alarm in 180000 ms.
            if (failureCount > 0) {
                failureCount = 0;
                long timeLeft = nextUpdateIntervalMillis - (System.currentTimeMillis() - lastUpdateMillis);
                if (timeLeft > 0) {
                    AlarmScheduler.scheduleAlarmDelayed(context, timeLeft, HEARTBEAT_EXTRA, HEARTBEAT_EXTRA.hashCode(), logger);
                } else {
                    startSync();
                }
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse errorResponse) {
            super.postFailure(requestId, errorResponse);
            if (null != errorResponse.getMessage() && errorResponse.getMessage().contains("User doesnt exist")) {
                logout(context.getString(R.string.UserNotRegistered));
                finishWithError(context.getString(R.string.UserNotRegistered), true);
            } else {
                scheduleSettingsRetry();
            }
        }

        @Override
        public void postFailure(String requestId, String message) {
            super.postFailure(requestId, message);
            scheduleSettingsRetry();
        }
    };

    /**
     * Drops any queued update so the newest location is sent; the location is cached when the
     * request is built.
     */
    public void requestBeaconUpdate(Location location) {
        beaconHandler.removeMessages(MSG_BEACON);
        Message message = beaconHandler.obtainMessage(MSG_BEACON);
        message.obj = location;
        beaconHandler.sendMessage(message);
    }

    /**
     * Ignored while a request is in progress or an alarm runs. Dialers and the service
     * are set up before the start event and the first update, and scanning begins last.
     */
    public void startSync() {
        if (status.getStatus() != TaskStatus.Phase.IN_PROGRESS) {
            if (AppContext.getInstance().getAlarmController().state == AlarmController.AlarmState.None) {
                failureCount = 0;
                running = true;
                setupDialerApps();
                ensureForegroundService();
                sendStart();
                // Any queued update is replaced by one update with no payload, which is sent at
                // once.
                beaconHandler.removeMessages(MSG_BEACON);
                beaconHandler.sendMessage(beaconHandler.obtainMessage(MSG_BEACON));
                startBeaconScan();
            }
        }
    }

    /**
     * Called after a successful registration, on the command's thread: the sync cycle starts anew
     * on the main thread, so the first client update goes out at once and the heartbeat alarm
     * follows from its result.
     */
    @Override
    public void reset() {
        super.reset();
        mainHandler.post(this::startSync);
    }

    /**
     * Does not call the base stop. It clears running, stops scanning, returns the status to IDLE,
     * drops queued worker messages and cancels the heartbeat alarm.
     */
    @Override
    public void stop() {
        running = false;
        stopBeaconScan();
        status.setStatus(TaskStatus.Phase.IDLE);
        beaconHandler.removeCallbacksAndMessages(null);
        AlarmScheduler.cancelAlarm(context, HEARTBEAT_EXTRA, HEARTBEAT_EXTRA.hashCode(), logger);
    }

    /**
     * Handle beacon update by sending update request.
     */
    @Override
    public void onClosestBeaconChange(BeaconInfo beaconInfo) {
        // Without a network the change is dropped. Unlike requestBeaconUpdate, queued updates are
        // not removed, so each change is sent.
        if (NetworkUtils.isConnectedToAnyNetwork(context)) {
            Message message = beaconHandler.obtainMessage(MSG_BEACON, beaconInfo);
            beaconHandler.sendMessage(message);
        }
    }
}
