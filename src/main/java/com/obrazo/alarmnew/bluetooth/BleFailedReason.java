package com.obrazo.alarmnew.bluetooth;

/**
 * Why a connection to a BLE button failed: NeedReset asks the user to reset the button,
 * CanNotFoundToConnect shows the manager's not-found instruction.
 */
public enum BleFailedReason {
    NoNeedReset,
    NeedReset,
    CanNotFoundToConnect
}
