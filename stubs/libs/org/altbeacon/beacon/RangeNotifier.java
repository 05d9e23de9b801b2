// Stand-in for AltBeacon's org.altbeacon.beacon.RangeNotifier (the library is not served here);
// written from the app's BeaconController.
package org.altbeacon.beacon;

import java.util.Collection;

/**
 * Gets, at the end of each scan period, the beacons seen in it that match a ranged region.
 */
public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
