// Stand-in for AltBeacon's org.altbeacon.beacon.BeaconConsumer (the library is not served here);
// written from the app's BeaconController, with the members it implements.
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * What binds to the BeaconManager: it is told when ranging can start.
 */
public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int flags);
}
