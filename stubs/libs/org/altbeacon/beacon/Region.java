// Stand-in for AltBeacon's org.altbeacon.beacon.Region (the library is not served here);
// written from the app's BeaconController.
package org.altbeacon.beacon;

/**
 * A set of beacons to range, named by uniqueId; a null identifier matches any value.
 */
public class Region {
    private final String uniqueId;
    private final Identifier[] identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.identifiers = new Identifier[]{id1, id2, id3};
    }

    boolean matches(Beacon beacon) {
        for (int i = 0; i < identifiers.length; i++) {
            if (identifiers[i] != null && !identifiers[i].equals(beacon.getIdentifier(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Regions are the same when their uniqueIds are, so stopping ranging finds the started one.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Region && uniqueId.equals(((Region) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return uniqueId;
    }
}
