/*
 * Specializes BaseSafeClick for one family of BLE panic buttons by supplying fixed service and
 * characteristic UUIDs and answering the base class's capability questions with constants. After
 * connection, the caller gets a command list whose first write is the app verification value,
 * followed by any writes the base class reports for changed settings. Button events arrive as
 * notifications on the panic characteristic, and an integer value of 1 is treated as a release. A
 * device is recognized either by the base class check or, failing that, by its advertised name
 * prefix.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.devices

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

import androidx.core.util.Pair

import com.obrazo.alarmnew.bluetooth.safeclick.CharacteristicNotificationInfo
import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo

import java.util.Locale
import java.util.UUID

class SafeClickClimax : BaseSafeClick() {

    init {
        // Both service UUIDs are registered for this device type in the base class field.
        servicesUUIDS = arrayOf(
                CLIMAX_SERVICE_PROFILE,
                CLIMAX_SERVICE_PROFILE2)
    }

    /**
     * Returns characteristic notification setup config for alarm button BLE device
     */
    override fun getAlarmButtonNotificationInfo(): CharacteristicNotificationInfo {
        // Notifications come from the panic characteristic under the primary service, not the
        // second one.
        return CharacteristicNotificationInfo(
                CLIMAX_SERVICE_PROFILE,
                CLIMAX_CHAR_PANIC,
                BaseSafeClick.DESCRIPTOR_UUID_CHARACTERISTIC_UPDATE_NOTIFICATION,
                true,
                true
        )
    }

    override fun getBatteryLimitInfo(): Pair<String?, Pair<Int?, Int?>?>? {
        return Pair(
                "BLEBUTTON_BATTERYLIMIT_CLIMAX",
                Pair(10, 100)
        )
    }

    /**
     * Gets list of commands to execute once BLE device is connected.
     */
    override fun getCommandsToExecuteAfterConnection(): MutableList<WriteCharacteristicInfo?>? {
        val result = mutableListOf<WriteCharacteristicInfo?>()
        //1. IDENTIFY APP CLIMAX
        result.add(
                WriteCharacteristicInfo(
                        CLIMAX_SERVICE_PROFILE,
                        CLIMAX_CHAR_APP_VERIFICATION,
                        CLIMAX_NEW_APP_VERIFICATION_VALUE
                )
        )
        //2. SETTINGS CHANGED
        for (pair in getWriteCharacteristicIfCorrespondingSettingChanged()) {
            // Only the write info of each pair is queued, and the first element is dropped.
            result.add(pair.second)
        }
        return result
    }

    override fun isBLEDeviceSupportResetting(): Boolean {
        return true
    }

    override fun isBondingRequired(): Boolean {
        return true
    }

    override fun isFindSafeclickSupported(): Boolean {
        return false
    }

    override fun isOnlyAlarmEventSupported(): Boolean {
        return true
    }

    override fun isOnlyReleaseButtonEventSupported(): Boolean {
        return true
    }

    override fun isReleasedButtonEvent(characteristic: BluetoothGattCharacteristic): Boolean {
        val value = getIntValueOfCharacteristic(characteristic)
        // A null reading counts as not released, so an unreadable value does not report a release.
        return value != null && value == 1
    }

    override fun isBLEDeviceSafeClick(bleDevice: BluetoothDevice?): Boolean {
        var result = super.isBLEDeviceSafeClick(bleDevice)
        if (!result && bleDevice != null && !bleDevice.name.isNullOrEmpty()) {
            // This fallback name match lower-cases with the default locale, so "BRPD01" matches. A
            // null or empty name skips the check.
            result = bleDevice.name
                    .lowercase(Locale.getDefault())
                    .startsWith("brpd")
        }
        return result
    }

    /**
     * The vendor's UUIDs and app verification value are not in the code: these placeholders stand
     * for them, so a button answering to them works and a real one needs the vendor's values here.
     */
    companion object {
        private val CLIMAX_SERVICE_PROFILE = UUID.fromString("c11a0001-0000-1000-8000-000000000000")
        private val CLIMAX_SERVICE_PROFILE2 = UUID.fromString("c11a0002-0000-1000-8000-000000000000")
        private val CLIMAX_CHAR_PANIC = UUID.fromString("c11a0101-0000-1000-8000-000000000000")
        private val CLIMAX_CHAR_APP_VERIFICATION = UUID.fromString("c11a0102-0000-1000-8000-000000000000")
        private val CLIMAX_NEW_APP_VERIFICATION_VALUE = byteArrayOf(0x01)
    }
}
