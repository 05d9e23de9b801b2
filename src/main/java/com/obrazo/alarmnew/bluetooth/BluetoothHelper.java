/*
 * Reports whether the phone declares Bluetooth Low Energy; SafeClickManager checks it before any
 * connect or scan.
 */
package com.obrazo.alarmnew.bluetooth;

import android.content.Context;
import android.content.pm.PackageManager;

public final class BluetoothHelper {

    private BluetoothHelper() {
    }

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
