package com.obrazo.alarmnew.bluetooth.safeclick.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;

import androidx.core.util.Pair;

import com.obrazo.alarmnew.bluetooth.safeclick.CharacteristicNotificationInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.ReadCharacteristicInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo;

import java.util.List;
import java.util.UUID;

/**
 * This interface manages the behavior of the SafeClick.
 */
public interface SafeClickInterface {

	/**
	 * The delay to be waited before repeating executing the beep on command (if automated beep repetition
	 * is meant for this SafeClick type).
	 *
	 * @return positive delay in milliseconds or -1 if automated beep repetition is not meant
	 * for this SafeClick type.
	 */
	long beepRepeatDelay();

	/**
	 * The notification for the SafeButton alarm button.
	 *
	 * @return the notification for the SafeButton alarm button or null if this notification isn't
	 * supported by the SafeButton.
	 */
	CharacteristicNotificationInfo getAlarmButtonNotificationInfo();

	/**
	 * A predefined range for determining the battery level of the SafeClick.
	 *
	 * @return the predefined range for determining the battery level of the SafeClick or
	 * null if detection of battery level is not meant for this SafeClick type.
	 */
	Pair<String, Pair<Integer, Integer>> getBatteryLimitInfo();

	/**
	 * The notification for the SafeButton battery.
	 *
	 * @return the notification for the SafeButton battery or null if this notification isn't
	 * supported by the SafeButton.
	 */
	CharacteristicNotificationInfo getBatteryNotificationInfo();

	/**
	 * The characteristics to stop the beep of the SafeClick.
	 *
	 * @return the characteristics to stop the beep of the SafeClick or empty list.
	 */
	List<WriteCharacteristicInfo> getBeepOffInfo();

	/**
	 * The characteristics to start the beep of the SafeClick.
	 *
	 * @return the characteristics to start the beep of the SafeClick or empty list.
	 */
	List<WriteCharacteristicInfo> getBeepOnInfo();

	/**
	 * The Lollipop scan Callback to be used to find the SafeClick or null if none was specified.
	 *
	 * @return the Lollipop scan Callback to be used to find the SafeClick or null if none was specified.
	 */
	ScanCallback getBleLollipopScanCallback();

	/**
	 * The Pre-Lollipop scan Callback to be used to find the SafeClick or null if none was specified.
	 *
	 * @return the Pre-Lollipop scan Callback to be used to find the SafeClick or null if none was specified.
	 */
	BluetoothAdapter.LeScanCallback getBlePreLollipopScanCallback();

	/**
	 * The characteristics to stop the local buzz of the SafeClick.
	 *
	 * @return the characteristics to stop the local buzz of the SafeClick or empty list.
	 */
	List<WriteCharacteristicInfo> getBuzzOffInfo();

	/**
	 * The characteristics to start the local buzz of the SafeClick.
	 *
	 * @return the characteristics to start the local buzz of the SafeClick or empty list.
	 */
	List<WriteCharacteristicInfo> getBuzzOnInfo();

	/**
	 * The characteristics to be written as soon as the connection to the SafeClick is established.
	 *
	 * @return the commands to be executed as soon as the connection to SafeClick device is established.
	 */
	List<WriteCharacteristicInfo> getCommandsToExecuteAfterConnection();

	/**
	 * The characteristic to read to determine the battery level of the SafeClick.
	 *
	 * @return the characteristic to read battery level of the SafeClick.
	 */
	ReadCharacteristicInfo getReadBatteryInfo();

	/**
	 * The service UUID's used in the SafeButton GATT server.
	 *
	 * @return the service UUID's used in the SafeButton GATT server.
	 */
	UUID[] getServicesUUIDS();

	/**
	 * The characteristics which should be overwritten, if a specific settings values change.
	 *
	 * @return the mapping from setting name to corresponding write characteristic info.
	 */
	List<Pair<String, WriteCharacteristicInfo>> getWriteCharacteristicIfCorrespondingSettingChanged();

	/**
	 * Whether or not the release button event internally triggers stop of beeping.
	 *
	 * @return true if the release button event internally triggers stop of beeping else return false.
	 */
	boolean handleReleaseButtonEventAsStopBeeping();


	/**
	 * Whether or not the specified device has to be considered as a Device of this SafeClick type.
	 *
	 * @param bluetoothDevice the device to check
	 * @return true if the specified device has to be considered as a Device of this SafeClick type else false.
	 */
	boolean isBLEDeviceSafeClick(BluetoothDevice bluetoothDevice);

	/**
	 * Whether or not a resetting of the SafeClick is supported.
	 *
	 * @return true if a resetting of the SafeClick is supported else false
	 */
	boolean isBLEDeviceSupportResetting();

	/**
	 * Whether or not battery level is in percent.
	 *
	 * @return true if battery level is in percent or false if it is in millivolt
	 * or the SafeClick doesn't support battery level.
	 */
	boolean isBatteryLevelInPercent();


	/**
	 * Whether or not the bonding (a.k.a. pairing) at Bluetooth level is required for this SafeClick type.
	 *
	 * @return true if bonding has to be required else false.
	 */
	boolean isBondingRequired();


	/**
	 * Whether or not the specified characteristicUUID is something which triggers an immediate alert.
	 *
	 * @return true if the specified characteristicUUID is something which triggers an immediate alert else false
	 */
	boolean isCharacteristicImmediateAlert(UUID characteristicUUID);

	/**
	 * Whether or not the specified write operation will turn the beep off.
	 *
	 * @param writeCharacteristicInfo all the info of the write operation to check against the
	 *                                beep off operation.
	 * @return true if the specified write operation will turn the beep off.
	 */
	boolean isBeepingOff(WriteCharacteristicInfo writeCharacteristicInfo);

	/**
	 * Whether or not the specified write operation will turn the beep on.
	 *
	 * @param writeCharacteristicInfo all the info of the write operation to check against the
	 *                                beep on operation.
	 * @return true if the specified write operation will turn the beep on.
	 */
	boolean isBeepingOn(WriteCharacteristicInfo writeCharacteristicInfo);

	/**
	 * Whether or not finding of the specified SafeClick is supported.
	 *
	 * @return true if finding of the specified SafeClick is supported else false
	 */
	boolean isFindSafeclickSupported();

	/**
	 * Whether or not the specified characteristic describes the long pressed button event.
	 *
	 * @param characteristic the characteristic to check
	 * @return true if the specified characteristic describes an long pressed button event else false.
	 */
	boolean isLongPressedButtonEvent(BluetoothGattCharacteristic characteristic);


	/**
	 * Whether or not only alarm events are supported.
	 *
	 * @return true if only alarm events are supported else false.
	 */
	boolean isOnlyAlarmEventSupported();

	/**
	 * If the SafeClick type will send only released button events.
	 *
	 * @return true if only released button events are supported else false.
	 */
	boolean isOnlyReleaseButtonEventSupported();

	/**
	 * Whether or not the specified characteristic describes the pressed button event.
	 *
	 * @param characteristic the characteristic to check
	 * @return true if the specified characteristic describes an pressed button event else false.
	 */
	boolean isPressedButtonEvent(BluetoothGattCharacteristic characteristic);

	/**
	 * Whether or not the specified characteristic describes the released button event.
	 *
	 * @param characteristic the characteristic to check
	 * @return true if the specified characteristic describes an released button event else false.
	 */
	boolean isReleasedButtonEvent(BluetoothGattCharacteristic characteristic);

	/**
	 * Whether or not the specified characteristic describes the short pressed button event.
	 *
	 * @param characteristic the characteristic to check
	 * @return true if the specified characteristic describes an short pressed button event else false.
	 */
	boolean isShortPressedButtonEvent(BluetoothGattCharacteristic characteristic);

	/**
	 * Whether or not the specified characteristic describes an event which should trigger
	 * a stop of the beeping.
	 *
	 * @param characteristic the characteristic to check
	 * @return true if the specified characteristic describes an event which should trigger
	 * a stop of the beeping or false otherwise.
	 */
	boolean isSomeEventToStopBeeping(BluetoothGattCharacteristic characteristic);

	/**
	 * Number of read requests for getting information related to the battery level status.
	 *
	 * @return Expected number of read requests to get information related to battery level status.
	 */
	int numberOfReadBatteryInfoRequests();

	/**
	 * Gets the battery level of the specified battery characteristic.
	 *
	 * @param characteristic Characteristic to get the battery level.
	 * @return battery level, or zero if the SafeClick doesn't support battery level.
	 */
	int readBatteryLevelInPercent(BluetoothGattCharacteristic characteristic);


	/**
	 * Whether or not an additional beep on command should be sent to enable the beep
	 * after establishing the connection to the specified device.
	 *
	 * @return true if an additional beep on command should be sent to enable the beep
	 * after establishing the connection to the specified device else false.
	 */
	boolean requireBeepAfterConnect();

	/**
	 * Stores the callback returned by getBleLollipopScanCallback. In BaseSafeClick it is a plain
	 * field, so setting null clears it, and the getter returns null until a callback is set.
	 */
	void setBleLollipopScanCallback(ScanCallback scanCallback);

	/**
	 * Pre-Lollipop counterpart of the setter above, holding the BluetoothAdapter.LeScanCallback
	 * for the older scan API. The two callbacks are kept separately, so setting one never changes
	 * the other.
	 */
	void setBlePreLollipopScanCallback(BluetoothAdapter.LeScanCallback leScanCallback);
}
