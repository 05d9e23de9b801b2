package com.obrazo.alarmnew.bluetooth.safeclick;

import java.util.UUID;

/**
 * This class encapsulates without Android dependencies the information required to
 * create a BluetoothGattService, its characteristic and their descriptors needed to enable and handle
 * notifications for this characteristic.
 */
public final class CharacteristicNotificationInfo {

	// notification service UUID
	private UUID serviceUUID;

	// notification characteristic UUID
	private UUID characteristicUUID;

	// descriptor UUID
	private UUID descriptorUUID;

	// whether or not notifications must be enabled
	private boolean enabled;

	// a notification if false an indication else
	private boolean isIndication;

	/**
	 * Creates info for a notifier of the specified GATT service.
	 *
	 * @param serviceUUID        the service UUID
	 * @param characteristicUUID the characteristic UUID
	 * @param descriptorUUID     the descriptor UUID
	 * @param enabled            states if notifications have to be enabled
	 * @param isIndication       a notification if false an indication else
	 */
	public CharacteristicNotificationInfo(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, boolean enabled, boolean isIndication) {
		// UUIDs are stored as given, with no null checks. The class defines no equals or hashCode,
		// so two infos holding the same values are still distinct objects.
		this.serviceUUID = serviceUUID;
		this.characteristicUUID = characteristicUUID;
		this.descriptorUUID = descriptorUUID;
		this.enabled = enabled;
		this.isIndication = isIndication;
	}

	/**
	 * Creates info for a notifier of the specified GATT service. Note the created info expresses a notification, not an indication.
	 *
	 * @param serviceUUID        the service UUID
	 * @param characteristicUUID the characteristic UUID
	 * @param descriptorUUID     the descriptor UUID
	 * @param enabled            states if notifications have to be enabled
	 */
	public CharacteristicNotificationInfo(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, boolean enabled) {
		// Passes false for isIndication, so infos built here always describe a notification.
		this(serviceUUID, characteristicUUID, descriptorUUID, enabled, false);
	}

	public UUID getCharacteristicUUID() {
		return characteristicUUID;
	}

	public UUID getDescriptorUUID() {
		return descriptorUUID;
	}

	public UUID getServiceUUID() {
		return serviceUUID;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * There is no setter for this flag, so it can only be chosen through the five-argument
	 * constructor.
	 */
	public boolean isIndication() {
		return isIndication;
	}

	/**
	 * Instances are mutable, so a change here is seen by every holder of the same info.
	 */
	public void setCharacteristicUUID(UUID characteristicUUID) {
		this.characteristicUUID = characteristicUUID;
	}

	public void setDescriptorUUID(UUID descriptorUUID) {
		this.descriptorUUID = descriptorUUID;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setServiceUUID(UUID serviceUUID) {
		this.serviceUUID = serviceUUID;
	}
}
