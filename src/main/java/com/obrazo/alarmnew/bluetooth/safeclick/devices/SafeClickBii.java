/*
 * Describes the Bii button type to the generic BLE layer. One custom service carries alarm
 * notifications, command writes and the battery reading, and it is also the only entry in
 * servicesUUIDS. Devices are recognized by a 19-character name. Button notifications are decoded
 * from their first unsigned byte, so one value can match both a press check and the release check.
 * A battery reading is a two-byte millivolt value, turned into a percentage through a piecewise
 * linear curve. Beeping is started by writing a fixed two-byte command, and the code defines no
 * command to stop it.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.devices;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.obrazo.alarmnew.bluetooth.safeclick.CharacteristicNotificationInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.ReadCharacteristicInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * SafeClick implementation for Bii devices.
 */
public class SafeClickBii extends BaseSafeClick {

	// GATT service UUID's necessary to interact with the SafeButton
	private static final UUID BUTTON_ALARM_SERVICE =
			UUID.fromString("f2fea014-bb42-43f7-ae61-ba414c2943b4");

	/**
	 * Characteristic whose notifications carry the button event byte.
	 */
	private static final UUID BUTTON_ALARM_CHAR =
			UUID.fromString("1d4a7fc5-c68b-436f-86fb-ff5ad6f384fe");

	/**
	 * Single write target for beep, buzz and post-connection commands.
	 */
	private static final UUID COMMAND_MESSAGE_CHAR =
			UUID.fromString("b026d86e-71fa-49c2-9c84-34032f84f7bd");

	/**
	 * Holds the battery voltage in millivolts as a two-byte big-endian value.
	 */
	private static final UUID BATTERY_LEVEL_CHAR =
			UUID.fromString("cb44f169-1246-4cb4-83eb-3fa5228554ec");

	/**
	 * Assigning servicesUUIDS here keeps getServicesUUIDS from returning the base class's null.
	 */
	public SafeClickBii() {
		servicesUUIDS = new UUID[]{
				BUTTON_ALARM_SERVICE
		};
	}

	@Override
	public long beepRepeatDelay() {
		// 5 seconds, which is 5000 ms, between repeated beep-on writes.
		return TimeUnit.SECONDS.toMillis(5);
	}

	@Override
	public CharacteristicNotificationInfo getAlarmButtonNotificationInfo() {
		// Uses the four-argument constructor, so this is an enabled notification, not an
		// indication.
		return new CharacteristicNotificationInfo(BUTTON_ALARM_SERVICE,
				BUTTON_ALARM_CHAR, DESCRIPTOR_UUID_CHARACTERISTIC_UPDATE_NOTIFICATION, true);
	}

	@Override
	public Pair<String, Pair<Integer, Integer>> getBatteryLimitInfo() {
		// A name string paired with the bounds 10 and 100.
		return new Pair<>("BLEBUTTON_BATTERYLIMIT_BIISAFE", new Pair<>(10, 100));
	}

	@Override
	public List<WriteCharacteristicInfo> getBeepOffInfo() {
		// Empty list: no write is defined to stop the beep, which matches isBeepingOff always
		// returning false.
		return new ArrayList<>();
	}

	@Override
	public List<WriteCharacteristicInfo> getBeepOnInfo() {
		List<WriteCharacteristicInfo> writeCharacteristicInfos = new ArrayList<>();
		writeCharacteristicInfos.add(new WriteCharacteristicInfo(BUTTON_ALARM_SERVICE,
				COMMAND_MESSAGE_CHAR, getBytesForBeepOn()));
		return writeCharacteristicInfos;
	}

	@Override
	public List<WriteCharacteristicInfo> getBuzzOffInfo() {
		return new ArrayList<>();
	}

	@Override
	public List<WriteCharacteristicInfo> getBuzzOnInfo() {
		List<WriteCharacteristicInfo> writeCharacteristicInfos = new ArrayList<>();
		writeCharacteristicInfos.add(new WriteCharacteristicInfo(BUTTON_ALARM_SERVICE,
				COMMAND_MESSAGE_CHAR, new byte[] {0x02, 0x23}));
		return writeCharacteristicInfos;
	}

	@Override
	public List<WriteCharacteristicInfo> getCommandsToExecuteAfterConnection() {
		List<WriteCharacteristicInfo> writeCharacteristicInfos = new ArrayList<>();
		// Sent right after connecting, to the same command characteristic as beep and buzz.
		writeCharacteristicInfos.add(new WriteCharacteristicInfo(BUTTON_ALARM_SERVICE,
				COMMAND_MESSAGE_CHAR, new byte[] {0x02, 0x53}));
		return writeCharacteristicInfos;
	}

	@Override
	public ReadCharacteristicInfo getReadBatteryInfo() {
		return new ReadCharacteristicInfo(BUTTON_ALARM_SERVICE,
				BATTERY_LEVEL_CHAR);
	}

	@Override
	public boolean isBLEDeviceSafeClick(BluetoothDevice bluetoothDevice) {
		// BaseSafeClick always returns false here, so recognition rests only on the name test
		// below.
		boolean deviceRecognized = super.isBLEDeviceSafeClick(bluetoothDevice);
		if (!deviceRecognized && bluetoothDevice != null &&
				!TextUtils.isEmpty(bluetoothDevice.getName())) {
			String deviceNameLowerCase = bluetoothDevice.getName().toLowerCase();
			// Lower-casing makes the prefix test case-insensitive. A name must be exactly 19
			// characters, so "BII" followed by 16 more characters matches, while an 18-character
			// name with the same prefix does not.
			deviceRecognized = deviceNameLowerCase.length() == 19 && (
					deviceNameLowerCase.startsWith("bii") ||
					deviceNameLowerCase.startsWith("connect"));
		}
		return deviceRecognized;
	}

	@Override
	public boolean isBatteryLevelInPercent() {
		return false;
	}

	@Override
	public boolean isBeepingOff(WriteCharacteristicInfo writeCharacteristicInfo) {
		// Always false, since getBeepOffInfo defines no stop command to compare against.
		return false;
	}

	@Override
	public boolean isBeepingOn(WriteCharacteristicInfo writeCharacteristicInfo) {
		// Compares the value bytes with a fresh copy of the beep-on command, so only a write of
		// exactly those two bytes to the command characteristic counts.
		return writeCharacteristicInfo != null &&
				writeCharacteristicInfo.getServiceUUID().equals(BUTTON_ALARM_SERVICE) &&
				writeCharacteristicInfo.getCharacteristicUUID().equals(COMMAND_MESSAGE_CHAR) &&
				Arrays.equals(writeCharacteristicInfo.getValue(), getBytesForBeepOn());

	}

	@Override
	public boolean isCharacteristicImmediateAlert(UUID uuid) {
		// Every write to the command characteristic counts as an immediate alert here, including
		// buzz and post-connection commands.
		return uuid != null && COMMAND_MESSAGE_CHAR.equals(uuid);
	}

	@Override
	public boolean isLongPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
		Integer value = getIntValueOfCharacteristic(characteristic);
		return value != null && value == 0x01;
	}

	@Override
	public boolean isOnlyReleaseButtonEventSupported() {
		return true;
	}

	@Override
	public boolean isReleasedButtonEvent(BluetoothGattCharacteristic characteristic) {
		Integer value = getIntValueOfCharacteristic(characteristic);
		// Both the long press (0x01) and the short press (0x03) count as releases, which fits
		// isOnlyReleaseButtonEventSupported returning true.
		return value != null && (value == 0x03 || value == 0x01);
	}

	@Override
	public boolean isShortPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
		Integer value = getIntValueOfCharacteristic(characteristic);
		return value != null && value == 0x03;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public int readBatteryLevelInPercent(BluetoothGattCharacteristic characteristic) {
		// ByteBuffer reads the first two bytes big-endian as a signed short. For example, bytes
		// 0x0B 0xB8 give 3000 mV. A value shorter than two bytes throws BufferUnderflowException.
		short voltageMv = ByteBuffer.wrap(characteristic.getValue()).getShort();
		// For example, 2850 mV becomes 2.85 V, which maps to 0.625, and Math.round gives 63.
		return (int) Math.round(voltage2Percentage(voltageMv/1000.0) * 100);
	}

	private byte[] getBytesForBeepOn() {
		// A new array is returned on each call, so callers cannot change the stored command bytes.
		return new byte[] {0x02, 0x54};
	}

	/**
	 * Piecewise linear curve: at 3.0 V and above it gives 1.0. From 2.7 V up to 3.0 V it rises
	 * from 0.25 to 1.0, and from 2.2 V up to 2.7 V it rises from 0.01 to 0.25. Below 2.2 V it
	 * stays at 0.01, so the two segments meet at 2.7 V. For example, 2.45 V gives 0.25 × 0.48 +
	 * 0.01 = 0.13. A NaN input matches no branch and yields 0.
	 */
	private double voltage2Percentage(double voltage) {
		double percentage = 0D;
		if (voltage >= 3) {
			percentage = 1;
		} else {
			if (3 > voltage && voltage >= 2.7) {
				percentage += (voltage - 2.7) * 2.5 + 0.25;
			} else if (2.7 > voltage && voltage >= 2.2) {
				percentage += (voltage - 2.2) * 0.48 + 0.01;
			} else if (2.2 > voltage) {
				percentage += 0.01;
			}
		}
		return percentage;
	}
}
