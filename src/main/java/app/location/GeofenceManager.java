/*
 * Registers exit-only geofences with Play services from the "GEOFENCE_EXIT" preference, which
 * holds semicolon-separated lat;lon;radius triples. start() attaches a settings listener and a
 * provider-state listener, then startMonitoring parses the regions, rebuilds the geofence list,
 * removes any earlier registration through the shared PendingIntent and submits the new request.
 * On success the started flag is set and a receiver for provider-change broadcasts is registered;
 * on failure an alarm is raised with the geofence source. A GEOFENCE_EXIT setting change, a
 * provider switching off, or a provider-change broadcast each run stop() then start(), and stop()
 * undoes every step that start and the success callback took.
 */
package app.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.obrazo.alarmnew.service.GeofenceTransitionsIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import app.logging.AppLogger;

import alarm.controller.AlarmController;
import alarm.controller.BeaconUpdateTask;
import alarm.controller.TaskListenerAdapter;

import app.core.AppContext;

import app.alarm.task.ClientSettingsCommand;

import app.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GeofenceManager {
    private AppLogger logger = AppLogger.forClass(getClass());
    private Context context;
    private AlarmController alarmSourceController;
    /**
     * Created on first use and then reused, so removeGeofences targets the same PendingIntent that
     * addGeofences registered.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Rebuilt by startMonitoring before each registration; buildGeofencingRequest reads whatever
     * it holds at that moment.
     */
    private List<Geofence> geofences = new ArrayList<Geofence>();
    private GeofencingClient geofencingClient;
    private BeaconUpdateTask settingsManager;
    private LocationTracker locationTracker;
    private PreferenceStore preferences;
    /**
     * Set true only in onGeofencesAdded and cleared by stop and resetState. Until the asynchronous
     * success callback runs it stays false, so another start() in that gap registers again.
     */
    private volatile boolean started = false;
    /**
     * Registered only after a successful add and unregistered in stop.
     */
    private GeofenceReceiver providerReceiver = new GeofenceReceiver();

    /**
     * All collaborators except the geofencing client come from the AppContext singleton, so that
     * singleton must be set up before this object is built.
     */
    public GeofenceManager(Context context) {
        this.context = context;
        this.settingsManager = AppContext.getInstance().getBeaconUpdateTask();
        this.locationTracker = AppContext.getInstance().getLocationTracker();
        this.alarmSourceController = AppContext.getInstance().getAlarmController();
        this.preferences = AppContext.getInstance().getPreferenceStore();
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * Kept in a field because LocationTracker holds listeners only through weak references;
     * without this strong reference the listener could be collected and silently dropped.
     */
    private LocationListener providerListener = new LocationListener() {
        @Override
        public void onProviderStateChanged(boolean isGpsProviderEnabled, boolean isNetworkProviderEnabled) {
            // Restarts when at least one provider is off; when both are on nothing happens. The
            // tracker iterates a copy-on-write snapshot, so the remove and re-add done by
            // stop/start do not cause this listener to be called twice in one round.
            if (!isGpsProviderEnabled || !isNetworkProviderEnabled) {
                stop();
                start();
            }
        }

        // Location fixes are not used by the geofence logic.
        @Override
        public void onLocationUpdate(Location location, boolean isNew) {
        }
    };

    /**
     * Also held in a field so the registration stays reachable for as long as this manager lives.
     */
    private TaskListenerAdapter<BeaconUpdateTask, HashMap<String, String>> settingsListener = new TaskListenerAdapter<BeaconUpdateTask, HashMap<String, String>>() {

        @Override
        public void onProgress(BeaconUpdateTask sender, String action, HashMap<String, String> values) {
            super.onProgress(sender, action, values);
            // Only a setting-changed event whose values include the GEOFENCE_EXIT key restarts
            // monitoring; other keys and actions are ignored.
            if (TextUtils.equals(ClientSettingsCommand.ACTION_SETTING_CHANGED, action)) {
                if (values.containsKey("GEOFENCE_EXIT")) {
                    stop();
                    start();
                }
            }
        }
    };

    /**
     * Builds a circular fence that never expires and reports only exits, then appends it to the
     * pending list. The ids come from readGeofences as "0", "1" and so on.
     */
    private void addGeofence(String id, double lat, double lon, float radius) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId(id)

                .setCircularRegion(
                        lat,
                        lon,
                        radius)

                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        geofences.add(geofence);
    }

    private void addGeofences()
    {
        // The platform call needs fine location permission, so it is checked again here even
        // though startMonitoring already checked it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The result arrives asynchronously, in onGeofencesAdded or in onAddGeofenceFailed.
            geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent())
                    .addOnSuccessListener(this::onGeofencesAdded).addOnFailureListener(this::onAddGeofenceFailed);
        } else {
            logger.debug("addGeofences, there is not location permission to add geofences");
        }
    }

    // Parses "lat;lon;radius" triples; each parsed triple gets the next sequential id.
    private List<GeofenceRegion> readGeofences() {
        // An empty or missing preference yields an empty list, and startMonitoring then falls back
        // to stop().
        List<GeofenceRegion> result = new ArrayList<>();
        String geofences = preferences.getString("GEOFENCE_EXIT");
        if (!TextUtils.isEmpty(geofences)) {
            String[] fields = geofences.split(";");
            // Fewer than three fields cannot form a triple.
            if (fields.length > 2) {
                int geofenceIdx = 0;
                // The bound length - 2 keeps i + 2 inside the array, so 1 or 2 trailing fields are
                // ignored. For example, "1.5;2.5;100;3" gives 4 fields, the loop runs only for i =
                // 0, and it yields one region with id "0".
                for (int i = 0; i < fields.length - 2; i += 3) {
                    try {
                        double lat = Double.parseDouble(fields[i]);
                        double lon = Double.parseDouble(fields[i + 1]);
                        float radius = Float.parseFloat(fields[i + 2]);
                        result.add(new GeofenceRegion(String.valueOf(geofenceIdx), lat, lon, radius));
                        // The id advances only after a successful parse, so the ids stay
                        // contiguous. In "x;2;3;4;5;6" the first triple is skipped and the second
                        // one becomes "0".
                        geofenceIdx++;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        logger.error("exception in startMonitoring:", e);
                    }
                }
            }
        }
        return result;
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        // Transition events are delivered to GeofenceTransitionsIntentService.
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);

        // Mutable, so that Play services can add the transition extras that GeofencingEvent reads.
        geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        return geofencePendingIntent;
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // With an exit initial trigger, a fence that the device is already outside of reports an
        // exit as soon as it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);

        builder.addGeofences(geofences);

        return builder.build();
    }

    /**
     * Restarts monitoring on a provider-change broadcast. The stop() call also unregisters this
     * receiver, which is registered again only after the geofences are added successfully.
     */
    class GeofenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("gps location receiver call");
            stop();
            start();
        }
    }

    /**
     * Plain holder for one parsed triple and its sequential id.
     */
    class GeofenceRegion {
        private String id;
        private double latitude;
        private double longitude;
        private float radius;

        GeofenceRegion(String id, double latitude, double longitude, float radius) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public String getId() {
            return id;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getRadius() {
            return radius;
        }
    }

    private void onGeofencesAdded(Void result) {
        // A later start() becomes a no-op until stop() or resetState() clears this flag.
        started = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver can be marked not exported, so other apps cannot
            // deliver to it.
            context.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        logger.debug("geofences have been added successfully");
    }

    private void onAddGeofenceFailed(Exception e) {
        logger.error("failed addGeofence, error:", e);
        // The failure is not retried; instead an alarm is raised for the geofence source, and
        // started stays false so a later start() tries again.
        alarmSourceController.triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceGeofence);
    }

    private void onRemoveGeofencesResult(Task<Void> task) {
        logger.debug("remove geofences status success:" + task.isSuccessful() + ", complete:" + task.isComplete() + ", canceled:" + task.isCanceled());
    }

    private void removeGeofences() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Removes every fence registered with this PendingIntent. The outcome is only logged.
            geofencingClient.removeGeofences(getGeofencePendingIntent()).addOnCompleteListener(this::onRemoveGeofencesResult);
        } else {
            logger.debug("removeGeofences, there is not location permission to remove geofences");
        }
    }

    private void startMonitoring() {
        List<GeofenceRegion> geofenceRegions = readGeofences();
        boolean startResult = false;
        // An empty list or a missing permission ends in stop(); the listeners that start() added
        // are attached again, so a later setting or provider change starts anew.
        if (geofenceRegions.size() > 0) {
            // Cleared so that fences from earlier settings do not carry over into the new request.
            geofences.clear();
            for (GeofenceRegion region : geofenceRegions) {
                addGeofence(region.getId(), region.getLatitude(), region.getLongitude(), region.getRadius());
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                logger.debug("startMonitoring");
                startResult = true;
                // The old registration is removed before the new fences are added; both calls are
                // submitted in this order and finish asynchronously.
                removeGeofences();
                addGeofences();
            } else {
                logger.debug("there is not access fine location permission");
            }
        }
        if (!startResult) {
            stop();
            // The listeners are attached again after stop() detached them, so settings and
            // provider changes can still trigger a restart.
            settingsManager.addListener(settingsListener);
            locationTracker.addListener(providerListener);
        }
    }

    public synchronized void start() {
        logger.debug("start,isStartedSuccessfully:" + started);
        // Skipped once a registration has succeeded, so repeated calls do not register the fences
        // twice.
        if (!started) {
            settingsManager.addListener(settingsListener);
            locationTracker.addListener(providerListener);
            startMonitoring();
        }
    }

    /**
     * Forgets a successful registration, so the next start registers the geofences again.
     */
    public synchronized void resetState() {
        started = false;
    }

    /**
     * Registers the geofences anew from the current settings, e.g. after an alarm has ended.
     */
    public synchronized void refresh() {
        stop();
        start();
    }

    public synchronized void stop() {
        logger.debug("stop");
        // The listeners are detached first, so a callback that arrives during teardown does not
        // restart monitoring.
        settingsManager.removeListener(settingsListener);
        locationTracker.removeListener(providerListener);
        if (geofencingClient != null) {
            removeGeofences();
        }
        started = false;
        try {
            // Throws IllegalArgumentException when the receiver is not registered, for example
            // when stop runs before any add has succeeded; that case is caught and logged.
            context.unregisterReceiver(providerReceiver);
        } catch (IllegalArgumentException exc) {
            logger.error("unregisterReceiver in stop exception", exc);
        }
    }
}
