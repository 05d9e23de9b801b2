package com.obrazo.alarmnew.bluetooth;

/**
 * Receives the state changes of the BLE alarm button. The managers call it on the main thread.
 */
public interface BleButtonListener {
    void buttonConnected(boolean addNewButton);

    void buttonCanNotFindAny(boolean addNewButton);

    void buttonConnectionFailed(boolean addNewButton, BleFailedReason reason);

    void buttonNotConnection(boolean addNewButton);

    void buttonOutOfRange();

    void buttonDismissBeep();

    void buttonUpdateUI();
}
