// Stand-in for AltBeacon's org.altbeacon.beacon.BeaconParser (the library is not served here);
// written from the app's BeaconController, which sets an iBeacon layout on it.
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads beacons from manufacturer-specific advertisement data by a layout such as
 * "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25": comma-separated terms "type:start-end",
 * byte offsets counted from the start of the data, company id included. m is the fixed bytes
 * (=hex) that must be there, i an identifier, p the signed power at 1 m; other terms (d, data
 * fields) are not read.
 */
public class BeaconParser {
    private int matchStart = -1;
    private byte[] matchBytes;
    private final List<int[]> identifierFields = new ArrayList<>();
    private int powerOffset = -1;

    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            String[] typeAndRange = term.trim().split(":");
            String[] rangeAndValue = typeAndRange[1].split("=");
            String[] range = rangeAndValue[0].split("-");
            int start = Integer.parseInt(range[0]);
            int end = Integer.parseInt(range[1]);
            switch (typeAndRange[0]) {
                case "m":
                    matchStart = start;
                    matchBytes = new byte[end - start + 1];
                    for (int i = 0; i < matchBytes.length; i++) {
                        matchBytes[i] = (byte) Integer.parseInt(rangeAndValue[1].substring(2 * i, 2 * i + 2), 16);
                    }
                    break;
                case "i":
                    identifierFields.add(new int[]{start, end});
                    break;
                case "p":
                    powerOffset = start;
                    break;
                default:
                    break;
            }
        }
        return this;
    }

    /**
     * Null when the data does not match the layout or is too short for its fields.
     */
    Beacon fromManufacturerData(byte[] data, int rssi) {
        if (matchBytes == null || powerOffset < 0 || data.length <= powerOffset
                || data.length < matchStart + matchBytes.length
                || !Arrays.equals(matchBytes, Arrays.copyOfRange(data, matchStart, matchStart + matchBytes.length))) {
            return null;
        }
        List<Identifier> identifiers = new ArrayList<>();
        for (int[] field : identifierFields) {
            if (data.length <= field[1]) {
                return null;
            }
            identifiers.add(new Identifier(Arrays.copyOfRange(data, field[0], field[1] + 1)));
        }
        return new Beacon(identifiers, data[powerOffset], rssi);
    }
}
