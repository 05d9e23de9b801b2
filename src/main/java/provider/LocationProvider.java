package provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.location.LocationConfig;
import app.location.LocationListener;
import app.logging.AppLogger;

/**
 * Fixes from Android's LocationManager, GPS and network, requested at the configuration's period
 * and distance, handed to one listener together with the providers' on/off state.
 */
public class LocationProvider implements android.location.LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final AppLogger logger = AppLogger.forClass(getClass());
    private final LocationManager locationManager;
    private final LocationConfig config;
    private volatile LocationListener listener;
    private Location lastLocation;
    private boolean gpsEnabled;
    private boolean networkEnabled;

    public LocationProvider(Context context, LocationConfig config, LocationListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.config = config;
        this.listener = listener;
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the providers' state, hands on the newest last known fix as not new, then requests
     * updates from both providers on the main looper.
     */
    public synchronized void start() {
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationListener current = listener;
        if (current != null) {
            current.onProviderStateChanged(gpsEnabled, networkEnabled);
        }
        try {
            for (String name : PROVIDERS) {
                Location known = locationManager.getLastKnownLocation(name);
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                    lastLocation = known;
                }
            }
            current = listener;
            if (lastLocation != null && current != null) {
                current.onLocationUpdate(lastLocation, false);
            }
            for (String name : PROVIDERS) {
                if (locationManager.getAllProviders().contains(name)) {
                    locationManager.requestLocationUpdates(name, config.getRequiredTimePeriod(), config.getMinDistance(), this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            logger.error("start, no location permission", e);
        }
    }

    public synchronized void stop() {
        locationManager.removeUpdates(this);
    }

    /**
     * A fix coarser than the maximum accuracy is dropped while a more accurate one, younger than
     * the required period, is held, so a network fix does not replace a fresh GPS fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        Location last = lastLocation;
        if (last != null && location.getAccuracy() > config.getMaxAccuracy() && location.getAccuracy() > last.getAccuracy()
                && location.getTime() - last.getTime() < config.getRequiredTimePeriod()) {
            logger.debug("onLocationChanged, less accurate fix dropped, accuracy:" + location.getAccuracy());
            return;
        }
        lastLocation = location;
        LocationListener current = listener;
        if (current != null) {
            current.onLocationUpdate(location, true);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        onProviderChanged();
    }

    @Override
    public void onProviderDisabled(String provider) {
        onProviderChanged();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The listener hears the state only when it differs from the last one reported.
     */
    private void onProviderChanged() {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationListener current = listener;
        if ((gps != gpsEnabled || network != networkEnabled) && current != null) {
            gpsEnabled = gps;
            networkEnabled = network;
            current.onProviderStateChanged(gps, network);
        }
    }
}
