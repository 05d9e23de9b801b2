package com.obrazo.alarmnew.bluetooth;

/**
 * States of a BLE button. The int value is what the managers send as a Handler message.
 */
public enum BleButtonState {
    BUTTON_NOT_USED(0),
    BUTTON_SCAN(1),
    BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON(2),
    BUTTON_CONNECTING(3),
    BUTTON_CONNECTED(4),
    BUTTON_DISCONNECTED(5),
    BUTTON_CONNECT_FAILED(6),
    BUTTON_FAILED_NO_NEED_RESET(7),
    BUTTON_NOT_FOUND_TO_CONNECT(8),
    BUTTON_CAN_NOT_FIND_ANY(9),
    BUTTON_BT_OFF(10),
    BUTTON_CLEAR(11),
    BUTTON_DISCOVERING_SERVICES(12),
    BUTTON_BONDING(13);

    private final int value;

    BleButtonState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a value that is no state.
     */
    public static BleButtonState fromValue(int value) {
        for (BleButtonState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }
}
