/*
 * Receives fixes and provider state from a LocationProvider that it creates with a LocationConfig,
 * and acts as that provider's listener. Each fix is posted to a handler on the worker looper,
 * which stores it in the repository and passes it to weakly held listeners, marked new only when
 * it was stored. A new fix under an enabled configuration stops the provider and schedules an
 * alarm carrying ACTION_GET_LOCATION. Provider changes update cached flags, show or clear
 * notification 103, and are forwarded to the listeners.
 */
package app.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import app.device.AlarmScheduler;

import com.obrazo.alarmnew.service.ObrazoForegroundService;

import eu.obrazo.skygdandroid.R;

import app.core.AppContext;

import provider.LocationProvider;

import app.logging.AppLogger;

import app.storage.LocationRepository;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationTracker implements LocationListener {
    /**
     * Together with its hashCode, this action string identifies the alarm in scheduling,
     * cancelling and isScheduled, so all three calls must use the same pair.
     */
    public static final String ACTION_GET_LOCATION = LocationTracker.class.getName() + ".ACTION_GET_LOCATION";
    private Context context;
    /**
     * Cached from the last provider callback and read by isGpsEnabled only while tracking.
     */
    private boolean gpsEnabled;
    private boolean networkEnabled;
    /**
     * Holds the latest fix passed to onLocationUpdate, before the repository check; it is null
     * until the first fix.
     */
    private Location lastLocation;
    private LocationProvider provider;
    private LocationConfig locationConfig;
    private LocationRepository locationRepository;
    /**
     * Weak references let a listener that nothing else holds be collected; the cleared entries are
     * pruned during notification. Copy-on-write lets listeners add or remove themselves inside a
     * callback.
     */
    private final CopyOnWriteArrayList<WeakReference<LocationListener>> listeners = new CopyOnWriteArrayList<WeakReference<LocationListener>>();
    private AppLogger logger = AppLogger.forClass(getClass());
    private Handler handler;
    private NotificationManager notificationManager;

    public LocationTracker(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.locationRepository = AppContext.getInstance().getLocationRepository();
        // Because the handler runs on the worker looper, repository writes and listener callbacks
        // happen on that thread rather than the provider's.
        this.handler = new LocationHandler(AppContext.getInstance().getWorkerLooper());
    }

    private final class LocationHandler extends Handler {
        public LocationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message code 0 is the one used by Message.obtain in onLocationUpdate.
            if (msg != null && msg.what == 0) {
                Object location = msg.obj;
                if (location != null && (location instanceof Location)) {
                    Location receivedLocation = (Location) location;
                    // Listeners get isNew true only when the repository stored the fix; when it
                    // reports a position with that timestamp already exists, they get false.
                    if (locationRepository.savePosition(receivedLocation)) {
                        logger.debug("repository save position with timestamp:" + receivedLocation.getTime());
                        notifyListeners(receivedLocation, true);
                    } else {
                        logger.debug("repository does not save position because it exists already with timestamp:" + receivedLocation.getTime());
                        notifyListeners(receivedLocation, false);
                    }
                }
            }
        }
    }

    @Override
    public void onLocationUpdate(Location location, boolean isNew) {
        // The location is dereferenced here, so the provider must never pass null.
        logger.debug("notifyLocation, lat:" + location.getLatitude() + ",lon:" + location.getLongitude() + "accuracy:" + location.getAccuracy() + " with timestamp:" + location.getTime() + ",isNew:" + isNew);
        this.lastLocation = location;
        Message msg = Message.obtain(handler, 0, location);
        handler.sendMessage(msg);
        // This uses the provider's isNew flag, not the repository result that listeners receive
        // later on the worker thread.
        if (isNew) {
            if (this.locationConfig.isEnabled()) {
                // pause() cancels the ACTION_GET_LOCATION alarm through stopTracking, so it must
                // come before scheduling. The other order would cancel the alarm just set. The
                // delay is acceptable minus required, e.g. 10 and 3 give 7 in the same unit.
                pause();
                // The alarm cancelled in stopTracking uses the same action and request code, so
                // the two calls stay paired.
                AlarmScheduler.scheduleAlarmDelayed(context, (this.locationConfig.getAcceptableTimePeriod() - this.locationConfig.getRequiredTimePeriod()), ACTION_GET_LOCATION, ACTION_GET_LOCATION.hashCode(), logger);
            } else {
                logger.debug("current location configuration should not turn off location between updates");
            }
        }
    }

    @Override
    public void onProviderStateChanged(boolean isGpsProviderEnabled, boolean isNetworkProviderEnabled) {
        // The flags are stored before listeners are told, so isGpsEnabled already reflects the new
        // state inside their callbacks.
        this.gpsEnabled = isGpsProviderEnabled;
        this.networkEnabled = isNetworkProviderEnabled;
        if (isGpsProviderEnabled && isNetworkProviderEnabled) {
            // Id 103 is the same id used by notify below and by stopTracking, so this clears the
            // warning once both providers are back.
            notificationManager.cancel(103);
        } else {
            String lastGPSTitle = context.getString(R.string.LocationNotifyTitle);
            String lastGPSText;
            // Both off gives the combined text; otherwise the text names the single provider that
            // is off.
            if (!isGpsProviderEnabled && !isNetworkProviderEnabled) {
                lastGPSText = context.getString(R.string.LocationNotifyBoth);
            } else if (!isGpsProviderEnabled) {
                lastGPSText = context.getString(R.string.LocationNotifyGPS);
            } else {
                lastGPSText = context.getString(R.string.LocationNotifyNetwork);
            }
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // From Android 12 a PendingIntent must state its mutability, and this settings intent
            // never needs changing.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
            // The package name is used as the notification channel id.
            Notification notification = new NotificationCompat.Builder(context, AppContext.getInstance().getPackageName())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(lastGPSTitle)
                    .setContentText(lastGPSText)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setColor(ContextCompat.getColor(context, R.color.primary))
                    .build();
            // Posting under a fixed id replaces any earlier warning, so at most one is shown.
            notificationManager.notify(103, notification);
        }
        // Listeners are told in both branches, whether the providers are on or off.
        notifyProviderState(isGpsProviderEnabled, isNetworkProviderEnabled);
    }

    /**
     * Null is ignored, and a listener already present, compared by identity, is not added again.
     */
    public void addListener(LocationListener listener) {
        if (listener != null) {
            for (WeakReference<LocationListener> weakListener : listeners) {
                LocationListener currentListener = weakListener.get();
                if (currentListener != null && (currentListener == listener)) {
                    return;
                }
            }
            listeners.add(new WeakReference<LocationListener>(listener));
        }
    }

    public final void notifyListeners(Location location, boolean isNew) {
        logger.debug("notifyListeners,location:" + location);
        // Iterates a snapshot, so removing cleared entries is allowed mid-loop, and listeners
        // added during the loop are not called until the next round.
        for (WeakReference<LocationListener> listenerReference : listeners) {
            LocationListener listener = listenerReference.get();
            if (listener == null) {
                listeners.remove(listenerReference);
            } else {
                listener.onLocationUpdate(location, isNew);
            }
        }
    }

    public final void notifyProviderState(boolean isGpsEnabled, boolean isNetworkEnabled) {
        logger.debug("notifyListeners,isGpsProviderEnabled:" + isGpsEnabled + ", isNetworkProviderEnabled:" + isNetworkEnabled);
        for (WeakReference<LocationListener> listenerReference : listeners) {
            LocationListener listener = listenerReference.get();
            if (listener == null) {
                listeners.remove(listenerReference);
            } else {
                // When BuildCompat.isAtLeastS() holds, the service starts only while an activity is
                // visible; otherwise it always starts. This happens once per live listener, before
                // that listener is called.
                if (BuildCompat.isAtLeastS() && AppContext.getInstance().isActivityVisible() || !BuildCompat.isAtLeastS()) {
                    ObrazoForegroundService.startSelf(AppContext.getInstance().getContext());
                }
                listener.onProviderStateChanged(isGpsEnabled, isNetworkEnabled);
            }
        }
    }

    /**
     * Removes every entry that refers to this object by identity; entries already cleared are left
     * for notification to prune.
     */
    public void removeListener(LocationListener listener) {
        if (listener != null) {
            for (WeakReference<LocationListener> weakListener : listeners) {
                LocationListener currentListener = weakListener.get();
                if (currentListener != null && (currentListener == listener)) {
                    listeners.remove(weakListener);
                }
            }
        }
    }

    /**
     * Does nothing until startWithConfig has supplied a configuration; after that it restarts with
     * the same one.
     */
    public void start() {
        logger.debug("start()");
        LocationConfig configuration = locationConfig;
        if (configuration != null) {
            startWithConfig(configuration);
        }
    }

    public synchronized void startWithConfig(LocationConfig configuration) {
        logger.debug("start, locationConfiguration required time period:" + configuration.getAcceptableTimePeriod() + ", acceptable required time period:" + configuration.getRequiredTimePeriod());
        this.locationConfig = configuration;
        // pause() stops any running provider and cancels the pending request before the
        // replacement starts, so only one provider reports to this tracker.
        pause();
        provider = new LocationProvider(context, locationConfig, this);
        provider.start();
    }

    /**
     * Detaching the listener keeps a stopped provider from calling back. The notification is kept
     * unless asked, so pause() leaves it visible.
     */
    public synchronized void stopTracking(boolean cancelGpsNotification) {
        if (provider != null) {
            logger.debug("stop");
            provider.stop();
            provider.setListener(null);
            provider = null;
        } else {
            logger.debug("defaultLocationProvider is null");
        }
        // The scheduled request is cancelled even when no provider was running.
        AlarmScheduler.cancelAlarm(context, ACTION_GET_LOCATION, ACTION_GET_LOCATION.hashCode(), logger);
        if (cancelGpsNotification) {
            notificationManager.cancel(103);
        }
    }

    /**
     * Not cleared by stopTracking, so it may be older than the current tracking session.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * True while a provider is started, i.e. between startWithConfig and stopTracking.
     */
    public synchronized boolean isTracking() {
        return provider != null;
    }

    /**
     * True while the next request of an enabled configuration is scheduled.
     */
    public boolean isRequestingLocation() {
        return AlarmScheduler.isScheduled(context, ACTION_GET_LOCATION, ACTION_GET_LOCATION.hashCode());
    }

    public boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Like the fine check, but for coarse location.
     */
    public boolean hasCoarseLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * While a provider is started it reports the state; otherwise the device is asked.
     */
    public boolean isGpsEnabled() {
        return isTracking() ? gpsEnabled : isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Same rule as isGpsEnabled, applied to the network provider.
     */
    public boolean isNetworkEnabled() {
        return isTracking() ? networkEnabled : isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isProviderEnabled(String name) {
        // Asks the system LocationManager directly, bypassing the cached flags.
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(name);
    }

    /**
     * Used by onLocationUpdate and startWithConfig to stop the provider and cancel the scheduled
     * request while leaving the provider warning visible.
     */
    public void pause() {
        stopTracking(false);
    }
}
