package com.obrazo.alarmnew.bluetooth.safeclick;

import java.util.Arrays;
import java.util.UUID;

/**
 * This class encapsulates without Android dependencies the information required to
 * create a BluetoothGattService and its characteristic needed to perform a write operation.
 */
public final class WriteCharacteristicInfo {

	// write service UUID
	private UUID serviceUUID;

	// write characteristic UUID
	private UUID characteristicUUID;

	// value to write
	private byte[] value;

	/**
	 * Creates info for a write in a specified GATT service.
	 *
	 * @param serviceUUID        the service UUID
	 * @param characteristicUUID the characteristic UUID
	 * @param value              the value to write
	 */
	public WriteCharacteristicInfo(UUID serviceUUID, UUID characteristicUUID, byte value) {
		this.serviceUUID = serviceUUID;
		this.characteristicUUID = characteristicUUID;
		// Wraps the byte in a one-element array, so (s, c, (byte) 0x02) equals (s, c, new byte[]
		// {0x02}).
		this.value = new byte[1];
		this.value[0] = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || WriteCharacteristicInfo.class != o.getClass()) {
			return false;
		}

		WriteCharacteristicInfo other = (WriteCharacteristicInfo) o;

		if (!serviceUUID.equals(other.serviceUUID)) {
			return false;
		}
		if (!characteristicUUID.equals(other.characteristicUUID)) {
			return false;
		}
		// Compares array contents, not references, and two null values count as equal.
		return Arrays.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		int result = serviceUUID.hashCode();
		result = 31 * result + characteristicUUID.hashCode();
		result = 31 * result + Arrays.hashCode(value);
		return result;
	}

	/**
	 * Creates info for a write in a specified GATT service.
	 *
	 * @param serviceUUID        the service UUID
	 * @param characteristicUUID the characteristic UUID
	 * @param value              the value to write
	 */
	public WriteCharacteristicInfo(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
		this.serviceUUID = serviceUUID;
		this.characteristicUUID = characteristicUUID;
		// The array is kept by reference, so later changes to its contents by the caller change
		// equals and hashCode of this info.
		this.value = value;
	}

	public UUID getCharacteristicUUID() {
		return characteristicUUID;
	}

	public UUID getServiceUUID() {
		return serviceUUID;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getValue() {
		return value;
	}

	public void setCharacteristicUUID(UUID characteristicUUID) {
		this.characteristicUUID = characteristicUUID;
	}

	public void setServiceUUID(UUID serviceUUID) {
		this.serviceUUID = serviceUUID;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}
}
