/*
 * Holds one closest-beacon reading, either a live beacon with the UTC time it was seen or a stored
 * BeaconItem. toString renders either form as the time, a colon, then id1 in upper case joined to
 * id2 and id3 by underscores.
 */
package com.obrazo.alarmnew.bluetooth.beacon;

import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;

import org.altbeacon.beacon.Beacon;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BeaconInfo {
    /**
     * Prints the date and the time to the second, joined by a colon, always in UTC.
     */
    private final DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyyMMdd:HHmmss").withZoneUTC();
    public BeaconItem beaconItem;
    public Beacon beacon;
    public DateTime dateTime;

    public BeaconInfo(BeaconItem beaconItem) {
        this.beaconItem = beaconItem;
    }


    public BeaconInfo(Beacon beacon, DateTime dateTime) {
        this.beacon = beacon;
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        String result = "";
        // A BeaconItem, when set, takes precedence over beacon and dateTime. With no identifiers
        // the ids part reads null, for example "yyyyMMdd:HHmmss:null" with the time filled in.
        if (beaconItem == null) {
            result = dateTimeFormat.print(dateTime) + ":";
            if (beacon != null) {
                result = result + beacon.getId1().toString().toUpperCase() + "_" + beacon.getId2() + "_" + beacon.getId3();
            } else {
                result = result + "null";
            }
        } else {
            // The stored date-time is turned into a UTC DateTime so that both branches print in
            // the same format.
            result = dateTimeFormat.print(new DateTime(beaconItem.getDateTime(), DateTimeZone.UTC)) + ":";
            if (beaconItem.getId1() != null) {
                result = result + beaconItem.getId1().toUpperCase() + "_" + beaconItem.getId2() + "_" + beaconItem.getId3();
            } else {
                result = result + "null";
            }
        }

        return result;
    }
}
