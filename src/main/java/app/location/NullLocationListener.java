package app.location;

import android.location.Location;

/**
 * LocationListener that ignores every location and provider-state callback.
 */
public class NullLocationListener implements LocationListener
{
	@Override
	public void onProviderStateChanged(boolean isGpsProviderEnabled, boolean isNetworkProviderEnabled)
	{
	}

	@Override
	public void onLocationUpdate(Location location, boolean isNew)
	{
	}
}
