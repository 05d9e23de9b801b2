package com.obrazo.alarmnew.bluetooth.beacon;

import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;

import j8.f_2;

import o8.a_2;
import o8.b_2;

import org.altbeacon.beacon.Beacon;

/**
 * Built either from a stored BeaconItem or from a live beacon and timestamp. toString prefers
 * beaconItem when it is set.
 */
public class BeaconInfo {
    private final b_2 dateTimeFormat = a_2.b("yyyyMMdd:HHmmss").s();
    public BeaconItem beaconItem;
    public Beacon beacon;
    public j8.b_2 dateTime;

    public BeaconInfo(BeaconItem beaconItem) {
        this.beaconItem = beaconItem;
    }


    public BeaconInfo(Beacon beacon, j8.b_2 dateTime) {
        this.beacon = beacon;
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        // Produces "<yyyyMMdd:HHmmss>:<ID1 uppercased>_<ID2>_<ID3>", or "<time>:null" when there
        // is no beacon id.
        String result = "";
        if (beaconItem == null) {
            result = dateTimeFormat.g(dateTime) + ":";
            if (beacon != null) {
                result = result + beacon.getId1().toString().toUpperCase() + "_" + beacon.getId2() + "_" + beacon.getId3();
            } else {
                result = result + "null";
            }
        } else {
            result = dateTimeFormat.g(new j8.b_2(beaconItem.getDateTime(), f_2.n)) + ":";
            if (beaconItem.getId1() != null) {
                result = result + beaconItem.getId1().toString().toUpperCase() + "_" + beaconItem.getId2() + "_" + beaconItem.getId3();
            } else {
                result = result + "null";
            }
        }

        return result;
    }
}
