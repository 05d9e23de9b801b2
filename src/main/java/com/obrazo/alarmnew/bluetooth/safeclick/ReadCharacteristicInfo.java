package com.obrazo.alarmnew.bluetooth.safeclick;

import java.util.UUID;

/**
 * This class encapsulates without Android dependencies the information required to
 * create a BluetoothGattService and its characteristic needed to perform a read operation.
 */
public final class ReadCharacteristicInfo {

	// read service UUID
	private UUID serviceUUID;

	// read characteristic UUID
	private UUID characteristicUUID;

	/**
	 * Creates info for a read in a specified GATT service.
	 *
	 * @param serviceUUID        the service UUID
	 * @param characteristicUUID the characteristic UUID
	 */
	public ReadCharacteristicInfo(UUID serviceUUID, UUID characteristicUUID) {
		this.serviceUUID = serviceUUID;
		this.characteristicUUID = characteristicUUID;
	}

	/**
	 * Equality and hash both use the service and characteristic UUIDs. Both fields must be
	 * non-null here, because they are dereferenced directly.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || ReadCharacteristicInfo.class != obj.getClass()) {
			return false;
		}

		ReadCharacteristicInfo other = (ReadCharacteristicInfo) obj;

		if (!serviceUUID.equals(other.serviceUUID)) {
			return false;
		}
		return characteristicUUID.equals(other.characteristicUUID);
	}

	@Override
	public int hashCode() {
		int result = serviceUUID.hashCode();
		result = 31 * result + characteristicUUID.hashCode();
		return result;
	}

	public UUID getCharacteristicUUID() {
		return characteristicUUID;
	}

	public UUID getServiceUUID() {
		return serviceUUID;
	}

	/**
	 * Changing a UUID changes hashCode, so an info must not be mutated while it is a key in a
	 * hash-based set or map.
	 */
	public void setCharacteristicUUID(UUID characteristicUUID) {
		this.characteristicUUID = characteristicUUID;
	}

	public void setServiceUUID(UUID serviceUUID) {
		this.serviceUUID = serviceUUID;
	}
}
