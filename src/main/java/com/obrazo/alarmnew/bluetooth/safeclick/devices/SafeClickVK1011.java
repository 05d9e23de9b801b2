/*
 * Supplies the profile of a button whose name starts with "vk-1011" to the shared SafeClick logic.
 * It provides name-based recognition, Immediate Alert writes for buzzing and beeping, and one
 * setup write after connection. Suffix tests on notification text tell press, release and
 * stop-beeping events apart. It reads no preferences and keeps no state beyond constant UUIDs, and
 * it reports that bonding is required and resetting is supported.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.obrazo.alarmnew.bluetooth.safeclick.CharacteristicNotificationInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SafeClickVK1011 extends BaseSafeClick {
    /**
     * Written to the alert-level characteristic after connection; 32 lies outside the 0 to 2 range
     * defined for the Bluetooth Alert Level value.
     */
    private static final byte ASSIGNED_NUMBER_VALUE_DISABLE_SOUND = 32;
    /**
     * This pair of UUIDs is what getAlarmButtonNotificationInfo subscribes to for button events.
     */
    private static final UUID ASSIGNED_NUMBER_SERVICE_BUTTON = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID ASSIGNED_NUMBER_CHARACTERISTIC_BUTTON = UUID.fromString("00002A1B-0000-1000-8000-00805f9b34fb");

    public SafeClickVK1011() {
        servicesUUIDS = new UUID[]{ASSIGNED_NUMBER_SERVICE_LINK_LOSS, ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT
                ,UUID.fromString("00001804-0000-1000-8000-00805f9b34fb"), ASSIGNED_NUMBER_SERVICE_BATTERY};
    }

    @Override
    public boolean isBLEDeviceSafeClick(BluetoothDevice device) {
        boolean isBaseSafeClick = super.isBLEDeviceSafeClick(device);
        // Case-insensitive prefix match, e.g. "VK-1011 A" matches; the base check is tried first
        // and its true result is kept.
        if (!isBaseSafeClick && device != null && !TextUtils.isEmpty(device.getName()) && device.getName().toLowerCase().startsWith("vk-1011")) {
            return true;
        }
        return isBaseSafeClick;
    }

    @Override
    public Pair<String, Pair<Integer, Integer>> getBatteryLimitInfo() {
        return new Pair<>("BLEBUTTON_BATTERYLIMIT", new Pair<>(60, 100));
    }

    @Override
    public boolean isPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
        String readValue = getStringValueOfCharacteristic(characteristic);
        // The suffix includes a space, so it matches only text with the two bytes separated by one
        // space: "04 00" is a press and "01 00" a release.
        return readValue != null && readValue.trim().endsWith("04 00");
    }

    @Override
    public boolean isReleasedButtonEvent(BluetoothGattCharacteristic characteristic) {
        String readValue = getStringValueOfCharacteristic(characteristic);
        return readValue != null && readValue.trim().endsWith("01 00");
    }

    @Override
    public boolean requireBeepAfterConnect() {
        return true;
    }

    @Override
    public List<WriteCharacteristicInfo> getBuzzOnInfo() {
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        // Buzzing uses the medium alert level, while getBeepOnInfo uses the high level.
        result.add(new WriteCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT,
                ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL, ASSIGNED_NUMBER_VALUE_MEDIUM_ALERT));
        return result;
    }

    @Override
    public List<WriteCharacteristicInfo> getBuzzOffInfo() {
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        result.add(new WriteCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT,
                ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL, ASSIGNED_NUMBER_VALUE_NO_ALERT));
        return result;
    }

    @Override
    public int numberOfReadBatteryInfoRequests() {
        return 10;
    }

    @Override
    public List<WriteCharacteristicInfo> getCommandsToExecuteAfterConnection() {
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        result.add(new WriteCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT,
                ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL, ASSIGNED_NUMBER_VALUE_DISABLE_SOUND));
        return result;
    }

    @Override
    public List<WriteCharacteristicInfo> getBeepOnInfo() {
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        result.add(new WriteCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT,
                ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL, ASSIGNED_NUMBER_VALUE_HIGH_ALERT));
        return result;
    }

    @Override
    public List<WriteCharacteristicInfo> getBeepOffInfo() {
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        result.add(new WriteCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT,
                ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL, ASSIGNED_NUMBER_VALUE_NO_ALERT));
        return result;
    }

    @Override
    public boolean isBLEDeviceSupportResetting() {
        return true;
    }

    @Override
    public boolean isBondingRequired() {
        return true;
    }

    @Override
    public boolean handleReleaseButtonEventAsStopBeeping() {
        // Returns false because this device signals the end of beeping with its own code, "80 00",
        // which isSomeEventToStopBeeping checks, separate from the "01 00" release code.
        return false;
    }

    @Override
    public boolean isSomeEventToStopBeeping(BluetoothGattCharacteristic characteristic) {
        String readValue = getStringValueOfCharacteristic(characteristic);
        return readValue != null && readValue.trim().endsWith("80 00");
    }

    @Override
    public CharacteristicNotificationInfo getAlarmButtonNotificationInfo() {
        return new CharacteristicNotificationInfo(ASSIGNED_NUMBER_SERVICE_BUTTON, ASSIGNED_NUMBER_CHARACTERISTIC_BUTTON, DESCRIPTOR_UUID_CHARACTERISTIC_UPDATE_NOTIFICATION,true);
    }
}
