/*
 * Supplies default answers for every SafeClickInterface query, so a device type such as
 * SafeClickBii only overrides what differs. The defaults use standard GATT services: the battery
 * level is read from the battery service, and beeping is recognized as a one-byte write to the
 * immediate-alert level characteristic. Queries for notifications, battery limits and the battery
 * level return null or 0, which the interface treats as unsupported. Queries for command lists
 * return empty lists, and button-event checks return false. The two scan callbacks are only stored
 * and handed back. Subclasses are expected to fill servicesUUIDS, because nothing here assigns it.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.devices;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import androidx.core.util.Pair;

import com.obrazo.alarmnew.bluetooth.safeclick.CharacteristicNotificationInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.ReadCharacteristicInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Generic SafeClick implementation.
 */
public class BaseSafeClick implements SafeClickInterface {

	// GATT value to turn on local BLE alert
	protected static final byte ASSIGNED_NUMBER_VALUE_HIGH_ALERT = 0x02;

	// GATT value to turn on local BLE alert
	protected static final byte ASSIGNED_NUMBER_VALUE_MEDIUM_ALERT = 0x01;

	// GATT value to turn off local BLE alert
	protected static final byte ASSIGNED_NUMBER_VALUE_NO_ALERT = 0x00;

	/**
	 * Assigned-number UUIDs in this class use the Bluetooth base UUID form, where only the first
	 * group varies. UUID.fromString ignores letter case and equals compares numeric values, so the
	 * mixed upper and lower case hex here still matches UUIDs reported by the device.
	 */
	protected static final UUID ASSIGNED_NUMBER_SERVICE_LINK_LOSS =
			UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");

	// GATT service UUIDs used to control the SafeButton beep
	protected static final UUID ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT =
			UUID.fromString("00001802-0000-1000-8000-00805F9B34FB");

	/**
	 * isBeepingOn, isBeepingOff and isCharacteristicImmediateAlert all compare against this
	 * characteristic.
	 */
	protected static final UUID ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL =
			UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB");


	// GATT service UUID used to read the battery information
	protected static final UUID ASSIGNED_NUMBER_SERVICE_BATTERY =
			UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");

	/**
	 * Paired with the battery service by the default getReadBatteryInfo.
	 */
	protected static final UUID ASSIGNED_NUMBER_CHARACTERISTIC_BATTERY_LEVEL =
			UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

	/**
	 * Descriptor placed in CharacteristicNotificationInfo when a subclass builds its alarm-button
	 * notification, as SafeClickBii does.
	 */
	protected static final UUID DESCRIPTOR_UUID_CHARACTERISTIC_UPDATE_NOTIFICATION =
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	protected static final UUID ASSIGNED_NUMBER_SERVICE_DEVICE_INFORMATION =
			UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

	protected static final UUID ASSIGNED_NUMBER_SERVICE_SCAN_PARAMETERS =
			UUID.fromString("00001813-0000-1000-8000-00805F9B34FB");

	protected static final UUID ASSIGNED_NUMBER_SERVICE_HUMAN_INTERFACE_DEVICE =
			UUID.fromString("00001812-0000-1000-8000-00805F9B34FB");


	/**
	 * Stays null until setBlePreLollipopScanCallback is called; this class never reads it except
	 * in its getter.
	 */
	protected BluetoothAdapter.LeScanCallback blePreLollipopScanCallback;

	/**
	 * Stays null until setBleLollipopScanCallback is called.
	 */
	protected ScanCallback bleLollipopScanCallback;

	// the service UUID's which are used by this SafeButton type
	protected UUID[] servicesUUIDS;

	@Override
	public long beepRepeatDelay() {
		// -1 tells callers not to repeat the beep-on command automatically.
		return -1;
	}

	@Override
	public CharacteristicNotificationInfo getAlarmButtonNotificationInfo() {
		// Null means the button offers no alarm notification to subscribe to.
		return null;
	}

	@Override
	public Pair<String, Pair<Integer, Integer>> getBatteryLimitInfo() {
		return null;
	}

	@Override
	public CharacteristicNotificationInfo getBatteryNotificationInfo() {
		return null;
	}

	/**
	 * A new list is built on each call, so a caller may add to it without changing what later
	 * calls return.
	 */
	@Override
	public List<WriteCharacteristicInfo> getBeepOffInfo() {
		return new ArrayList<>();
	}

	@Override
	public List<WriteCharacteristicInfo> getBeepOnInfo() {
		return new ArrayList<>();
	}

	@Override
	public ScanCallback getBleLollipopScanCallback() {
		return bleLollipopScanCallback;
	}

	@Override
	public BluetoothAdapter.LeScanCallback getBlePreLollipopScanCallback() {
		return blePreLollipopScanCallback;
	}

	@Override
	public List<WriteCharacteristicInfo> getBuzzOffInfo() {
		return new ArrayList<>();
	}

	@Override
	public List<WriteCharacteristicInfo> getBuzzOnInfo() {
		return new ArrayList<>();
	}

	@Override
	public List<WriteCharacteristicInfo> getCommandsToExecuteAfterConnection() {
		return new ArrayList<>();
	}

	@Override
	public ReadCharacteristicInfo getReadBatteryInfo() {
		// Default battery read targets the standard battery service and level characteristic;
		// SafeClickBii replaces both with its own UUIDs.
		return new ReadCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_BATTERY,
				ASSIGNED_NUMBER_CHARACTERISTIC_BATTERY_LEVEL);
	}

	@Override
	public UUID[] getServicesUUIDS() {
		// Returns the array itself, not a copy, and null unless a subclass constructor assigned
		// servicesUUIDS.
		return servicesUUIDS;
	}

	@Override
	public List<Pair<String, WriteCharacteristicInfo>> getWriteCharacteristicIfCorrespondingSettingChanged() {
		return new ArrayList<>();
	}

	@Override
	public boolean handleReleaseButtonEventAsStopBeeping() {
		return true;
	}

	/**
	 * Gets the integer value of a Bluetooth characteristic.
	 *
	 * @param characteristic Characteristic to get the value.
	 * @return integer value or null if the characteristic has no such value.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected Integer getIntValueOfCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Reads the first byte as unsigned, giving 0 to 255, so a byte 0xFF yields 255 rather than
		// -1. Android returns null when the value holds no byte at offset 0, and the subclass
		// checks rely on that null.
		return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
	}

	/**
	 * Gets the String value of a Bluetooth characteristic.
	 *
	 * @param characteristic Characteristic to get the value.
	 * @return String Value or null if value is null or has 0 length.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected String getStringValueOfCharacteristic(BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();

		if (data != null && data.length > 0) {

			// The capacity is only a starting size; each byte adds three characters, and the
			// builder grows as needed.
			StringBuilder builder = new StringBuilder(data.length);

			for (byte byteChar : data) {
				// Each byte becomes two upper-case hex digits plus a space. Formatter treats a
				// negative Byte as unsigned, so {0x0A, (byte) 0xFF} gives "0A FF " with a trailing
				// space.
				builder.append(String.format("%02X ", byteChar));
			}

			return builder.toString();
		} else {
			// Both a null value and an empty array end here.
			return null;
		}
	}

	@Override
	public boolean isBeepingOff(WriteCharacteristicInfo writeCharacteristicInfo) {
		// Matches only a one-byte value equal to NO_ALERT. The single-byte WriteCharacteristicInfo
		// constructor with 0x00 matches, but a longer array starting with 0x00 does not. The
		// service and characteristic UUIDs in the info must be non-null, because equals is called
		// on them.
		return writeCharacteristicInfo != null &&
				writeCharacteristicInfo.getServiceUUID().equals(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT) &&
				writeCharacteristicInfo.getCharacteristicUUID().equals(ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL) &&
				Arrays.equals(writeCharacteristicInfo.getValue(), new byte[] {ASSIGNED_NUMBER_VALUE_NO_ALERT});
	}

	@Override
	public boolean isBeepingOn(WriteCharacteristicInfo writeCharacteristicInfo) {
		// Only HIGH_ALERT counts as beeping on; a write of MEDIUM_ALERT (0x01) returns false.
		return writeCharacteristicInfo != null &&
				writeCharacteristicInfo.getServiceUUID().equals(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT) &&
				writeCharacteristicInfo.getCharacteristicUUID().equals(ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL) &&
				Arrays.equals(writeCharacteristicInfo.getValue(), new byte[] {ASSIGNED_NUMBER_VALUE_HIGH_ALERT});
	}

	@Override
	public boolean isBLEDeviceSafeClick(BluetoothDevice bluetoothDevice) {
		// The base never recognizes a device, so a subclass must override this to be matched at
		// scan time.
		return false;
	}

	@Override
	public boolean isBLEDeviceSupportResetting() {
		return false;
	}

	@Override
	public boolean isBatteryLevelInPercent() {
		// True means battery levels are in percent; SafeClickBii overrides this with false.
		return true;
	}

	@Override
	public boolean isBondingRequired() {
		return false;
	}

	@Override
	public boolean isCharacteristicImmediateAlert(UUID uuid) {
		// Null yields false.
		return uuid != null && ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL.equals(uuid);
	}

	@Override
	public boolean isFindSafeclickSupported() {
		return true;
	}

	@Override
	public boolean isLongPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
		// The base treats no characteristic as a button event; each subclass decodes its own
		// notification values.
		return false;
	}

	@Override
	public boolean isOnlyAlarmEventSupported() {
		return false;
	}

	@Override
	public boolean isOnlyReleaseButtonEventSupported() {
		return false;
	}

	@Override
	public boolean isPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
		return false;
	}

	@Override
	public boolean isReleasedButtonEvent(BluetoothGattCharacteristic characteristic) {
		return false;
	}

	@Override
	public boolean isShortPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
		return false;
	}

	@Override
	public boolean isSomeEventToStopBeeping(BluetoothGattCharacteristic characteristic) {
		return false;
	}

	@Override
	public int numberOfReadBatteryInfoRequests() {
		// One read request is expected per battery update.
		return 1;
	}

	@Override
	public int readBatteryLevelInPercent(BluetoothGattCharacteristic characteristic) {
		// Zero is the interface's value for no battery support.
		return 0;
	}

	@Override
	public boolean requireBeepAfterConnect() {
		return false;
	}

	@Override
	public void setBleLollipopScanCallback(ScanCallback bleLollipopScanCallback) {
		this.bleLollipopScanCallback = bleLollipopScanCallback;
	}

	@Override
	public void setBlePreLollipopScanCallback(BluetoothAdapter.LeScanCallback blePreLollipopScanCallback) {
		this.blePreLollipopScanCallback = blePreLollipopScanCallback;
	}
}
