package app.beacon;

import java.util.List;

import org.altbeacon.beacon.c_2;

/**
 * Anything that can hand over its current list of beacons when asked.
 */
public interface BeaconListProvider {
    List<c_2> getBeacons();
}
