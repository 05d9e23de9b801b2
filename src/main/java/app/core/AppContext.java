/*
 * Holds one process-wide instance that owns the app's shared services. init wires crash reporting,
 * Joda-Time, the greenDAO database session, activity lifecycle tracking, a background worker
 * looper and the notification channel; the remaining getters build controllers and managers on
 * first request. Most getters pass the application context, and several controllers share one
 * CommandManager, so init must run before them; until then context, logger and daoSession are
 * null. The lifecycle callbacks keep a resumed-activity count and a weak reference to the
 * foreground activity, which feed isActivityVisible and the Play in-app update flow. Push
 * listeners sit in a list and are called through the main handler.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentSender;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obrazo.alarmnew.bluetooth.BluetoothHelper;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.beacon.BeaconController;
import com.obrazo.alarmnew.gcm.ObrazoGcmListenerService;
import com.obrazo.alarmnew.model.Push;
import com.obrazo.alarmnew.storage.database.ObrazoDevOpenHelper;
import com.obrazo.alarmnew.storage.database.greendao.DaoMaster;
import com.obrazo.alarmnew.storage.database.greendao.DaoSession;
import com.splunk.mint.Mint;

import eu.obrazo.skygdandroid.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.logging.AppLogger;

import messaging.MessageManager;

import power.PowerSaveManager;

import deviceid.DeviceIdProvider;

import net.danlew.android.joda.JodaTimeAndroid;

import alarm.controller.AlarmController;
import alarm.controller.BeaconUpdateTask;
import alarm.controller.LoginController;
import alarm.controller.ProfilePhotoController;
import alarm.controller.RegisterClientController;
import alarm.controller.SafetyTimerController;

import app.command.CommandManager;
import app.location.GeofenceManager;
import app.location.LocationTracker;

import telephony.BatteryMonitor;
import telephony.PhoneStateManager;

import app.storage.LocationRepository;
import app.storage.PreferenceStore;

import auth.AuthManager;

public final class AppContext {
    /**
     * Created eagerly when the class is initialised, so getInstance never returns null, but most
     * members need the context that init supplies.
     */
    private static AppContext instance = new AppContext();

    /**
     * Set by init to the Application and handed to every service built afterwards.
     */
    private Context context;
    /**
     * Writable handle opened in init with write-ahead logging requested; daoMaster and daoSession
     * are built on it.
     */
    private SQLiteDatabase database;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private AppLogger logger;
    /**
     * These fields are volatile because the getters read them once without locking and lock only
     * to create; volatile makes a fully built object visible to that unlocked read.
     */
    private volatile LoginController loginController;
    private volatile CommandManager commandManager;
    private volatile AlarmController alarmController;
    private volatile RegisterClientController registerClientController;
    private volatile ProfilePhotoController profilePhotoController;
    private volatile SafetyTimerController safetyTimerController;
    private volatile BeaconUpdateTask beaconUpdateTask;
    private volatile PowerSaveManager powerSaveManager;
    private volatile GeofenceManager geofenceManager;
    private volatile LocationTracker locationTracker;
    private volatile LocationRepository locationRepository;
    private volatile ApkDownloader apkDownloader;
    private volatile MessageManager messageManager;
    private volatile BeaconController beaconController;
    private volatile ButtonManagerFactory buttonManagerFactory;
    private volatile BatteryMonitor batteryMonitor;
    private volatile PhoneStateManager phoneStateManager;
    /**
     * Weak so a finished activity can be collected; it is read and written only while holding
     * lock.
     */
    private volatile WeakReference<Activity> foregroundActivity;
    /**
     * Filled by getDeviceId through the provider callback and reused afterwards.
     */
    private volatile String cachedDeviceId;

    /**
     * Incremented on each resume and decremented on each pause by the lifecycle callbacks, so it
     * counts activities currently between those two events.
     */
    private long resumedActivityCount;
    private PreferenceStore preferenceStore;

    /**
     * Filled by addPushListener; each dispatch posts one call per entry.
     */
    private List<ObrazoGcmListenerService.PushListener> pushListeners = new ArrayList<>();

    /**
     * A no-argument Handler binds to the Looper of the thread running this field initialiser,
     * which is the thread that first initialises AppContext, so the dispatch callbacks run on that
     * thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Child logcat process from startLogcat; null before it succeeds and after stopLogcat.
     */
    private Process logcatProcess;

    /**
     * Replaced on every checkAppUpdate call and null until the first one.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Set in init once the worker thread has started, so getWorkerLooper returns null before then.
     */
    private Looper workerLooper;
    private HandlerThread workerThread;

    /**
     * Guards foregroundActivity only; the lazy getters lock on AppContext.class instead.
     */
    private final Object lock = new Object();

    /**
     * Private so the eager instance behind getInstance is the only one.
     */
    private AppContext() {
    }

    /**
     * Registers one high-importance channel whose id is getPackageName() and whose name is the app
     * name, so code posting to this channel must use the package name as the channel id.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26 (O); older versions have no channels, so
        // nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String id = getPackageName();
        String name = context.getString(R.string.app_name);

        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);

        notificationChannel.enableLights(true);
        // The light colour comes from the app's primary colour resource, and the channel shows its
        // content in full on the lock screen.
        notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.primary));
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableVibration(true);
        // Creating a channel with an id that already exists updates that channel rather than
        // adding a second one.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Callback for DeviceIdProvider: stores the provider's id, or the fallback id when an error
     * came back, then releases the latch that getDeviceId waits on.
     */
    private void onDeviceIdResult(CountDownLatch countDownLatch, DeviceIdProvider.DeviceIdResult deviceIdResult, Exception e) {
        if (e == null) {
            cachedDeviceId = deviceIdResult.getId();
        } else {
            cachedDeviceId = DeviceIdProvider.getFallbackId();
        }

        // Counting down only after the write means the waiting thread reads the stored id, not
        // null.
        countDownLatch.countDown();
    }

    /**
     * Worked cases: priority 5 with IMMEDIATE allowed starts an immediate flow. Priority 5 without
     * IMMEDIATE falls to the second test, which fails because the priority is not below 4, so
     * nothing starts. Priority 3 with a staleness of 4 days starts a flexible flow, and priority 0
     * or 1 does nothing.
     */
    private void handleAppUpdateInfo(AppUpdateInfo appUpdateInfo) {
        logger.info("appUpdate - Availability - " + appUpdateInfo.updateAvailability());
        logger.info("appUpdate - Priority - " + appUpdateInfo.updatePriority());

        // The first branch passes IMMEDIATE when the priority is 4 or more; the second passes FLEXIBLE
        // when it is 2 or 3. Both require an available update and that update type allowed.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                && appUpdateInfo.updatePriority() >= 4) {
            try {
                logger.info("appUpdate - Immediate Update");
                // The flow is launched from the activity currently stored as foreground, and
                // request code 2000 tags the result that comes back to that activity.
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, getForegroundActivity(), 2000);
            } catch (IntentSender.SendIntentException e) {
                // A failed launch is only logged, and no other update type is tried.
                logger.error("appUpdate - There was an error updating the app", e);
            }
        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                && appUpdateInfo.updatePriority() >= 2 && appUpdateInfo.updatePriority() < 4) {
            try {
                logger.info("appUpdate - Flexible Update");
                // A null staleness passes this check, as does a value of 3 or more. For example, a
                // staleness of 1 day skips the call.
                if (appUpdateInfo.clientVersionStalenessDays() == null
                        || (appUpdateInfo.clientVersionStalenessDays() != null
                        && appUpdateInfo.clientVersionStalenessDays() >= 3)) {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, getForegroundActivity(), 2000);
                }
            } catch (IntentSender.SendIntentException e) {
                logger.error("appUpdate - There was an error updating the app", e);
            }
        }
    }


    /**
     * Clears the reference only when the paused activity is the one stored, so a reference already
     * replaced by another resume stays in place.
     */
    private void clearActivityIfCurrent(Activity activity) {
        synchronized (lock) {
            if (foregroundActivity != null
                    && foregroundActivity.get() != null
                    && foregroundActivity.get() == activity) {
                foregroundActivity = null;
            }
        }
    }

    /**
     * Replaces the reference unconditionally; it is called on every resume, so the most recently
     * resumed activity wins.
     */
    private void setActivityReference(WeakReference<Activity> activityReference) {
        synchronized (lock) {
            foregroundActivity = activityReference;
        }
    }

    /**
     * Every lazy getter here locks on AppContext.class. The nested getCommandManager call re-enters the
     * same monitor, which Java allows.
     */
    public ProfilePhotoController getProfilePhotoController() {
        // Double-checked: the unlocked null test skips the lock once the controller exists, and
        // the second test under the lock stops two threads from both building one.
        if (profilePhotoController == null) {
            synchronized (AppContext.class) {
                if (profilePhotoController == null) {
                    // Builds the CommandManager first when needed, so this controller and its
                    // siblings share one instance.
                    profilePhotoController = new ProfilePhotoController(context, getCommandManager());
                }
            }
        }
        return profilePhotoController;
    }

    public RegisterClientController getRegisterClientController() {
        if (registerClientController == null) {
            synchronized (AppContext.class) {
                if (registerClientController == null) {
                    registerClientController
                            = new RegisterClientController(context, getCommandManager());
                }
            }
        }
        return registerClientController;
    }

    /**
     * Built over the daoSession created in init; called before init, it receives null.
     */
    public LocationRepository getLocationRepository() {
        if (locationRepository == null) {
            synchronized (AppContext.class) {
                if (locationRepository == null) {
                    locationRepository
                            = new LocationRepository(daoSession);
                }
            }
        }
        return locationRepository;
    }

    public SafetyTimerController getSafetyTimerController() {
        if (safetyTimerController == null) {
            synchronized (AppContext.class) {
                if (safetyTimerController == null) {
                    safetyTimerController
                            = new SafetyTimerController(context, getCommandManager());
                }
            }
        }
        return safetyTimerController;
    }

    public PhoneStateManager getPhoneStateManager() {
        if (phoneStateManager == null) {
            synchronized (AppContext.class) {
                if (phoneStateManager == null) {
                    phoneStateManager
                            = new PhoneStateManager(context, null);
                }
            }
        }
        return phoneStateManager;
    }

    public ApkDownloader getApkDownloader() {
        if (apkDownloader == null) {
            synchronized (AppContext.class) {
                if (apkDownloader == null) {
                    apkDownloader = new ApkDownloader(context);
                }
            }
        }
        return apkDownloader;
    }

    /**
     * Created from the context on first call and reused afterwards; ApkDownloader reads the stored
     * app version through it.
     */
    public PreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(context);
        }
        return preferenceStore;
    }

    /**
     * Call once with the Application before any getter, because they read the context, logger and
     * daoSession assigned here.
     */
    public void init(Application application) {
        // Assigned first because every later step, and every getter, reads it.
        this.context = application;

        // Without Play services (a nonzero result) Mint is set up; with them, the Crashlytics user id.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application) != 0) {
            Mint.initAndStartSession(context, context.getString(R.string.mint_key));
            Mint.setUserIdentifier("anonymous");
            Mint.addExtraData(
                    "exampleappuser", "anonymuser"
            );
            Mint.setApplicationEnvironment("exampleapp");
        } else {
            FirebaseCrashlytics.getInstance().setUserId("anonymous");
        }

        // Joda-Time on Android needs this before any time-zone lookup.
        JodaTimeAndroid.init(context);

        // The logger exists only from here on, so handleAppUpdateInfo and checkAppUpdate rely on
        // init having run.
        logger = AppLogger.forName(AppContext.class.getName());

        ObrazoDevOpenHelper helper =
                new ObrazoDevOpenHelper(
                        context,
                        context.getString(R.string.database_name),
                        null);

        database = helper.getWritableDatabase();
        // Returns whether write-ahead logging was actually enabled; the outcome is only logged.
        boolean walEnabled = database.enableWriteAheadLogging();
        logger.info("db enableWriteAheadLogging:" + walEnabled);
        daoMaster = new DaoMaster(database);
        // The session that getLocationRepository later hands to LocationRepository.
        daoSession = daoMaster.newSession();
        logger.info("init db:" + database.getPath());


        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume bumps the count and makes this activity the foreground one.
                resumedActivityCount++;
                setActivityReference(new WeakReference<Activity>(activity));
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Each pause lowers the count, and the foreground reference is cleared only when
                // it points at this activity.
                resumedActivityCount--;
                clearActivityIfCurrent(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Named after the class; its looper is handed out by getWorkerLooper for background work.
        workerThread = new HandlerThread(AppContext.class.getSimpleName());
        workerThread.start();
        // getLooper blocks until the thread has prepared its looper, so workerLooper is set before
        // init returns.
        workerLooper = workerThread.getLooper();

        createNotificationChannel();
    }

    /**
     * Posts onPushText to each listener on mainHandler and returns at once; the result only says
     * whether any listener was registered, not whether delivery happened. With no listeners
     * nothing is posted and it returns false.
     */
    public boolean dispatchMessage(String msg) {
        for (ObrazoGcmListenerService.PushListener listener : pushListeners) {
            // Each lambda captures its listener, so a listener removed after this post still
            // receives the call.
            mainHandler.post(() -> deliverString(listener, msg));
        }
        return !pushListeners.isEmpty();
    }

    /**
     * Same as dispatchMessage, but hands a Push to onPushReceived.
     */
    public boolean dispatchPush(Push push) {
        for (ObrazoGcmListenerService.PushListener listener : pushListeners) {
            mainHandler.post(() -> deliverPush(listener, push));
        }
        return !pushListeners.isEmpty();
    }

    /**
     * Creates a fresh AppUpdateManager per call and keeps it for getAppUpdateManager. The answer
     * arrives asynchronously and, on success only, goes to handleAppUpdateInfo; no failure
     * listener is attached, so a failed query leaves no log entry here.
     */
    public void checkAppUpdate() {
        logger.info("appUpdate - startAppUpdatedCheck");
        appUpdateManager = AppUpdateManagerFactory.create(context);
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(this::handleAppUpdateInfo);
    }

    /**
     * Starts a logcat child process that writes to files/logs/logcat.txt in internal storage in
     * threadtime format with file rotation; the directory and the file are created first when
     * missing.
     */
    public void startLogcat() {
        try {
            File logDirectory = new File(getContext().getFilesDir() + "/logs");
            if (!logDirectory.exists()) logDirectory.mkdirs();

            File logFile = new File(logDirectory, "logcat.txt");
            if (!logFile.exists()) logFile.createNewFile();

            String cmd = "logcat -f"
                    + logFile.getAbsolutePath()
                    + " -v threadtime"
                    // rotate after 1024 kB, keeping 7 rotated files
                    + " -r 1024"
                    + " -n 7"
                    + " -D";

            // The process runs on its own, and keeping the Process object lets stopLogcat end it.
            logcatProcess = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            // On an IOException the stack trace is printed and logcatProcess keeps its previous
            // value.
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field after destroy makes a second call a no-op.
     */
    public void stopLogcat() {
        if (logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }
    }

    /**
     * contains compares with equals, so a listener already in the list is not added twice.
     */
    public void addPushListener(ObrazoGcmListenerService.PushListener listener) {
        if (!pushListeners.contains(listener))
            pushListeners.add(listener);
    }

    public AlarmController getAlarmController() {
        if (alarmController == null) {
            synchronized (AppContext.class) {
                if (alarmController == null) {
                    alarmController
                            = new AlarmController(context, getCommandManager());
                }
            }
        }
        return alarmController;
    }

    public AuthManager getAuthManager() {
        return null;
    }

    /**
     * Static helpers posted by dispatchMessage and dispatchPush; they run on mainHandler's thread.
     */
    private static void deliverString(ObrazoGcmListenerService.PushListener listener, String text) {
        listener.onPushText(text);
    }

    private static void deliverPush(ObrazoGcmListenerService.PushListener listener, Push push) {
        listener.onPushReceived(push);
    }

    public MessageManager getMessageManager() {
        if (messageManager == null) {
            synchronized (AppContext.class) {
                if (messageManager == null) {
                    messageManager = new MessageManager(context);
                }
            }
        }
        return messageManager;
    }

    public BatteryMonitor getBatteryMonitor() {
        if (batteryMonitor == null) {
            synchronized (AppContext.class) {
                if (batteryMonitor == null) {
                    batteryMonitor = new BatteryMonitor(context);
                }
            }
        }
        return batteryMonitor;
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Creates the controller only when the device supports BLE, and that check runs on every call
     * before the null test. Otherwise it returns the current field, which is null unless an
     * earlier call created it.
     */
    public BeaconController getBeaconController() {
        if (BluetoothHelper.isBleSupported(context)
                && beaconController == null) {
            synchronized (AppContext.class) {
                if (beaconController == null) {
                    beaconController = new BeaconController(context);
                }
            }
        }
        return beaconController;
    }

    /**
     * Uses the same BLE gate as getBeaconController, so it returns null on a device without BLE
     * unless an earlier call created the factory.
     */
    public ButtonManagerFactory getButtonManagerFactory() {
        if (BluetoothHelper.isBleSupported(context) &&
                buttonManagerFactory == null) {
            synchronized (AppContext.class) {
                if (buttonManagerFactory == null) {
                    buttonManagerFactory
                            = new ButtonManagerFactory(context);
                }
            }
        }
        return buttonManagerFactory;
    }

    /**
     * The single instance passed to every controller this class builds with a CommandManager.
     */
    public CommandManager getCommandManager() {
        if (commandManager == null) {
            synchronized (AppContext.class) {
                if (commandManager == null) {
                    commandManager = new CommandManager();
                }
            }
        }
        return commandManager;
    }

    /**
     * Returns null when no activity is resumed or when the stored activity has been collected.
     */
    public Activity getForegroundActivity() {
        synchronized (lock) {
            if (foregroundActivity != null) {
                return foregroundActivity.get();
            } else {
                return null;
            }
        }
    }

    public Looper getWorkerLooper() {
        return workerLooper;
    }

    /**
     * True while at least one activity is resumed; for example, after activity A resumes the count
     * is 1 and after it pauses it is 0, so this turns false.
     */
    public boolean isActivityVisible() {
        return resumedActivityCount > 0;
    }

    /**
     * Blocks the calling thread, while holding the AppContext.class lock, until DeviceIdProvider
     * answers; later calls return the cached id without waiting. If the wait is interrupted, the
     * stack trace is printed and the returned id may still be null.
     */
    public String getDeviceId() {
        if (cachedDeviceId == null) {
            synchronized (AppContext.class) {
                if (cachedDeviceId == null) {
                    // A count of one, so the single countDown in onDeviceIdResult releases the
                    // await.
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    DeviceIdProvider
                            .getInstance(getContext())
                            .requestDeviceId((result, error) -> onDeviceIdResult(countDownLatch, result, error));

                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return cachedDeviceId;
    }

    /**
     * Removes one equal entry; a listener that is not registered is ignored.
     */
    public void removePushListener(ObrazoGcmListenerService.PushListener listener) {
        pushListeners.remove(listener);
    }

    public LocationTracker getLocationTracker() {
        if (locationTracker == null) {
            synchronized (AppContext.class) {
                if (locationTracker == null) {
                    locationTracker = new LocationTracker(context);
                }
            }
        }
        return locationTracker;
    }

    public GeofenceManager getGeofenceManager() {
        if (geofenceManager == null) {
            synchronized (AppContext.class) {
                if (geofenceManager == null) {
                    geofenceManager = new GeofenceManager(context);
                }
            }
        }
        return geofenceManager;
    }

    public BeaconUpdateTask getBeaconUpdateTask() {
        if (beaconUpdateTask == null) {
            synchronized (AppContext.class) {
                if (beaconUpdateTask == null) {
                    beaconUpdateTask
                            = new BeaconUpdateTask(context, getCommandManager());
                }
            }
        }
        return beaconUpdateTask;
    }

    public LoginController getLoginController() {
        if (loginController == null) {
            synchronized (AppContext.class) {
                if (loginController == null) {
                    loginController
                            = new LoginController(context, getCommandManager());
                }
            }
        }
        return loginController;
    }

    public PowerSaveManager getPowerSaveManager() {
        if (powerSaveManager == null) {
            synchronized (AppContext.class) {
                if (powerSaveManager == null) {
                    powerSaveManager
                            = new PowerSaveManager(context);
                }
            }
        }
        return powerSaveManager;
    }

    /**
     * Null until checkAppUpdate has run at least once.
     */
    public AppUpdateManager getAppUpdateManager() {
        return appUpdateManager;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Also serves as the notification channel id.
     */
    public String getPackageName() {
        return context.getPackageName();
    }
}
