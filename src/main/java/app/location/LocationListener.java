/*
 * Callback for location fixes and for GPS and network provider on/off state.
 */
package app.location;

import android.location.Location;

public interface LocationListener {
    public void onLocationUpdate(Location location, boolean isNew);

    public void onProviderStateChanged(boolean isGpsProviderEnabled, boolean isNetworkProviderEnabled);
}
