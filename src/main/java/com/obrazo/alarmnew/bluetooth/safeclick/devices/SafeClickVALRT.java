/*
 * Describes a button whose name starts with "v.alrt" to the shared SafeClick logic: how to
 * recognise it, which GATT writes sound, silence or set it up, and how to read its button
 * notifications. Each write is a WriteCharacteristicInfo naming a service, a characteristic and a
 * value, returned in ordered lists. Stealth mode and connection parameters come from two
 * preference strings read through userSettings when the method runs. So
 * getCommandsToExecuteAfterConnection, getBuzzOffInfo and getBeepOffInfo pick up the latest stored
 * values on each call.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.obrazo.alarmnew.bluetooth.safeclick.CharacteristicNotificationInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo;

import app.core.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.storage.PreferenceStore;

public class SafeClickVALRT extends BaseSafeClick {

    //stealth mode

    private static final byte STEALTH_NORMAL_MODE = 0;
    /**
     * The stealth preference text is parsed straight into a byte, so stored "0" to "3" select
     * these constants; the default "3" equals STEALTH_SOUND_AND_LED_DISABLED.
     */
    private static final byte STEALTH_SOUND_DISABLED = 1;
    private static final byte STEALTH_LED_DISABLED = 2;
    private static final byte STEALTH_SOUND_AND_LED_DISABLED = 3;

    private static final UUID CHAR_APP_VERIFICATION = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");
    /**
     * Five raw bytes written to CHAR_APP_VERIFICATION as the first command after connection.
     */
    private static final byte[] NEW_APP_VERIFICATION_VALUE = {(byte) 0x80, (byte) 0xBE, (byte) 0xF5, (byte) 0xAC, (byte) 0xFF};

    private static final UUID SERVICE_VSN_SIMPLE_SERVICE = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
    private static final UUID CHAR_STEALTH_MODE_CONFIG = UUID.fromString("fffffff1-00f7-4000-b000-000000000000");

    private static final UUID SERVICE_ADJIST_CONNECTION_INTERVAL = UUID.fromString("ffffccc0-00f7-4000-b000-000000000000");
    /**
     * Receives the 8-byte array parsed from the BLEBUTTON_VALRT_CONNECTION setting.
     */
    private static final UUID CHAR_ADJIST_CONNECTION_INTERVAL = UUID.fromString("ffffccc2-00f7-4000-b000-000000000000");

    /**
     * Subscribed to in getAlarmButtonNotificationInfo; its text value is what the press and
     * release suffix checks examine.
     */
    private static final UUID CHAR_DETECTION_NOTIFY = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    private static final UUID CHAR_DETECTION_CONFIGURATION = UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
    //
    //detection configuration value enabling short press/release events (00 and 01).
    private static final byte SHORT_BUTTON_PRESS_RELEASE_DETECTION = (byte) 0x01;


    /**
     * Taken once from the app-wide store in the constructor, but each getString happens at call
     * time, so changed settings apply on the next call.
     */
    private PreferenceStore userSettings;

    public SafeClickVALRT() {
        servicesUUIDS = new UUID[]{ASSIGNED_NUMBER_SERVICE_LINK_LOSS, ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL
                , UUID.fromString("00001804-0000-1000-8000-00805f9b34fb") //TX_POWER
        };
        userSettings = AppContext.getInstance().getPreferenceStore();
    }

    @Override
    public boolean isBLEDeviceSafeClick(BluetoothDevice device) {
        boolean isBaseSafeClick = super.isBLEDeviceSafeClick(device);
        // Falls back to a case-insensitive name prefix, e.g. "V.ALRT 1234" matches; a null or
        // empty name is rejected before toLowerCase is reached.
        if (!isBaseSafeClick && device != null && !TextUtils.isEmpty(device.getName()) && device.getName().toLowerCase().startsWith("v.alrt")) {
            return true;
        }
        return isBaseSafeClick;
    }

    @Override
    public boolean isPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
        String readValue = getStringValueOfCharacteristic(characteristic);
        // Only the trimmed text's last two characters decide: "01" is a press, "00" a release, and
        // anything else matches neither method.
        return readValue != null && readValue.trim().endsWith("01"); // 01 => pressed
    }

    @Override
    public boolean isReleasedButtonEvent(BluetoothGattCharacteristic characteristic) {
        String readValue = getStringValueOfCharacteristic(characteristic);
        return readValue != null && readValue.trim().endsWith("00"); // 00 => released
    }

    @Override
    public Pair<String, Pair<Integer, Integer>> getBatteryLimitInfo() {
        // Returns a key distinct from the VK-1011's "BLEBUTTON_BATTERYLIMIT" together with the
        // integer pair 2 and 50.
        return new Pair<>("BLEBUTTON_BATTERYLIMIT_VALRT", new Pair<>(2, 50));
    }

    @Override
    public boolean requireBeepAfterConnect() {
        return true;
    }

    private WriteCharacteristicInfo getDefaultStealthModeConfig() {
        // With no stored value the default "3" parses to 3; a stored empty string also yields 3
        // through the else branch. Text that is not a number from -128 to 127 makes Byte.valueOf
        // throw NumberFormatException.
        String value = userSettings.getString("BLEBUTTON_VALRT_STEALTH", "3");
        byte stealthMode;
        if (!TextUtils.isEmpty(value)) {
            stealthMode = Byte.valueOf(value);
        } else {
            stealthMode = STEALTH_SOUND_AND_LED_DISABLED;
        }
        return new WriteCharacteristicInfo(SERVICE_VSN_SIMPLE_SERVICE, CHAR_STEALTH_MODE_CONFIG, stealthMode);
    }

    @Override
    public List<WriteCharacteristicInfo> getBuzzOnInfo() {
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        // Stealth value 1 is written before the high alert, so the alert is raised with that mode
        // already set.
        result.add(new WriteCharacteristicInfo(SERVICE_VSN_SIMPLE_SERVICE,
                CHAR_STEALTH_MODE_CONFIG, STEALTH_SOUND_DISABLED));
        result.add(new WriteCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT,
                ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL, ASSIGNED_NUMBER_VALUE_HIGH_ALERT));
        return result;
    }

    @Override
    public List<WriteCharacteristicInfo> getBuzzOffInfo() {
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        // Stopping clears the alert level first, then restores the stealth mode stored in
        // preferences.
        result.add(new WriteCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT,
                ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL, ASSIGNED_NUMBER_VALUE_NO_ALERT));
        result.add(getDefaultStealthModeConfig());
        return result;
    }

    @Override
    public List<WriteCharacteristicInfo> getBeepOnInfo() {
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        // Beeping first writes stealth value 0 and then raises the same high alert that buzzing
        // uses.
        result.add(new WriteCharacteristicInfo(SERVICE_VSN_SIMPLE_SERVICE,
                CHAR_STEALTH_MODE_CONFIG, STEALTH_NORMAL_MODE));
        result.add(new WriteCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT,
                ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL, ASSIGNED_NUMBER_VALUE_HIGH_ALERT));
        return result;

    }

    @Override
    public List<WriteCharacteristicInfo> getBeepOffInfo() {
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        result.add(new WriteCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT,
                ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL, ASSIGNED_NUMBER_VALUE_NO_ALERT));
        result.add(getDefaultStealthModeConfig());
        return result;
    }

    @Override
    public long beepRepeatDelay() {
        // 20 seconds, i.e. 20000 ms.
        return TimeUnit.SECONDS.toMillis(20);
    }

    /**
     * Commands written after connection: app verification, detection configuration
     * and the setting-dependent commands.
     */
    @Override
    public List<WriteCharacteristicInfo> getCommandsToExecuteAfterConnection() {
        // List order: verification, then detection configuration, then the connection-parameter
        // write and the stealth write, in whichever combination
        // getWriteCharacteristicIfCorrespondingSettingChanged produced; the preference keys are
        // dropped.
        List<WriteCharacteristicInfo> result = new ArrayList<>();
        result.add(new WriteCharacteristicInfo(SERVICE_VSN_SIMPLE_SERVICE,
                CHAR_APP_VERIFICATION, NEW_APP_VERIFICATION_VALUE));
        result.add(new WriteCharacteristicInfo(SERVICE_VSN_SIMPLE_SERVICE, CHAR_DETECTION_CONFIGURATION,
                SHORT_BUTTON_PRESS_RELEASE_DETECTION));
        List<Pair<String, WriteCharacteristicInfo>> writeCharacteristicInfoList = getWriteCharacteristicIfCorrespondingSettingChanged();
        for (Pair<String, WriteCharacteristicInfo> item : writeCharacteristicInfoList) {
            result.add(item.second);
        }
        return result;
    }

    @Override
    public CharacteristicNotificationInfo getAlarmButtonNotificationInfo() {
        return new CharacteristicNotificationInfo(SERVICE_VSN_SIMPLE_SERVICE,CHAR_DETECTION_NOTIFY, DESCRIPTOR_UUID_CHARACTERISTIC_UPDATE_NOTIFICATION,true);
    }

    @Override
    public List<Pair<String, WriteCharacteristicInfo>> getWriteCharacteristicIfCorrespondingSettingChanged() {
        List<Pair<String, WriteCharacteristicInfo>> result = new ArrayList<>();
        byte[] connectionParameters = new byte[8];
        String value = userSettings.getString("BLEBUTTON_VALRT_CONNECTION", "16;3;32;3;1;0;88;2");
        // String.split drops trailing empty fields, so "16;3;32;3;1;0;88;" yields 7 parts and the
        // connection write is skipped entirely.
        String[] data = value.split(";");
        if (data != null && data.length == connectionParameters.length) {
            int index = 0;
            for (String s : data) {
                // Each field is masked to its low byte: "88" gives 88, "300" gives 300 & 0xFF =
                // 44, "-1" gives 0xFF. A non-numeric field throws NumberFormatException.
                connectionParameters[index] = (byte) (Integer.valueOf(s) & 0xFF);
                index++;
            }
            result.add(new Pair<>("BLEBUTTON_VALRT_CONNECTION",
                    new WriteCharacteristicInfo(SERVICE_ADJIST_CONNECTION_INTERVAL,
                            CHAR_ADJIST_CONNECTION_INTERVAL, connectionParameters)));
        }
        value = userSettings.getString("BLEBUTTON_VALRT_STEALTH", "3");
        // Unlike getDefaultStealthModeConfig, an empty stealth string adds no entry here.
        if (!TextUtils.isEmpty(value)) {
            byte stealthMode = Byte.valueOf(value);
            result.add(new Pair<>("BLEBUTTON_VALRT_STEALTH", new WriteCharacteristicInfo(
                    SERVICE_VSN_SIMPLE_SERVICE, CHAR_STEALTH_MODE_CONFIG, stealthMode)));
        }
        return result;
    }
}
