// Stand-in for AltBeacon's org.altbeacon.beacon.Beacon (the library is not served here);
// written from the app's callers (ids, distance, equality).
package org.altbeacon.beacon;

import java.util.List;

/**
 * A beacon seen in one scan period: its identifiers, its calibrated power at 1 m and the mean
 * signal strength of its advertisements in that period.
 */
public class Beacon {
    private final List<Identifier> identifiers;
    private final int txPower;
    private long rssiSum;
    private int rssiCount;

    Beacon(List<Identifier> identifiers, int txPower, int rssi) {
        this.identifiers = identifiers;
        this.txPower = txPower;
        addRssi(rssi);
    }

    void addRssi(int rssi) {
        rssiSum += rssi;
        rssiCount++;
    }

    Identifier getIdentifier(int i) {
        return i < identifiers.size() ? identifiers.get(i) : null;
    }

    public Identifier getId1() {
        return getIdentifier(0);
    }

    public Identifier getId2() {
        return getIdentifier(1);
    }

    public Identifier getId3() {
        return getIdentifier(2);
    }

    /**
     * Metres, from the path loss between the power at 1 m and the mean signal strength (free
     * space: 20 dB per tenfold distance).
     */
    public double getDistance() {
        double rssi = (double) rssiSum / rssiCount;
        return Math.pow(10.0, (txPower - rssi) / 20.0);
    }

    /**
     * The same beacon is one with the same identifiers.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Beacon && identifiers.equals(((Beacon) o).identifiers);
    }

    @Override
    public int hashCode() {
        return identifiers.hashCode();
    }

    @Override
    public String toString() {
        return "id1: " + getId1() + " id2: " + getId2() + " id3: " + getId3();
    }
}
