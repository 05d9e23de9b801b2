/*
 * Declares a single source for the current list of AltBeacon beacons.
 */
package app.beacon;

import java.util.List;

import org.altbeacon.beacon.Beacon;

public interface BeaconListProvider {
    List<Beacon> getBeacons();
}
