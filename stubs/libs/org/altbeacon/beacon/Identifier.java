// Stand-in for AltBeacon's org.altbeacon.beacon.Identifier (the library is not served here);
// written from the app's callers (toString, equality of beacons).
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.Locale;

/**
 * One identifier field of a beacon advertisement, e.g. an iBeacon's UUID, major or minor.
 */
public class Identifier {
    private final byte[] value;

    Identifier(byte[] value) {
        this.value = value;
    }

    /**
     * 16 bytes read as a lower-case UUID, up to 4 bytes as an unsigned decimal number, anything
     * else as 0x-prefixed hex.
     */
    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        long number = 0;
        for (byte b : value) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
            number = (number << 8) | (b & 0xff);
        }
        if (value.length == 16) {
            return hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-').toString();
        }
        return value.length <= 4 ? String.valueOf(number) : "0x" + hex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
