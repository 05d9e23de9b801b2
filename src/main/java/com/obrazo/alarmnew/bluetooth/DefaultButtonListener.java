/*
 * Lets a class register for button events while handling only a few; a callback it does not
 * override does nothing.
 */
package com.obrazo.alarmnew.bluetooth;

/**
 * Listener whose callbacks all do nothing; subclasses override only the events they need.
 */
public class DefaultButtonListener implements BleButtonListener {
    @Override
    public void buttonConnected(boolean addNewButton) {
    }

    @Override
    public void buttonCanNotFindAny(boolean addNewButton) {
    }

    @Override
    public void buttonConnectionFailed(boolean addNewButton, BleFailedReason reason) {
    }

    @Override
    public void buttonNotConnection(boolean addNewButton) {
    }

    @Override
    public void buttonOutOfRange() {
    }

    @Override
    public void buttonDismissBeep() {
    }

    /**
     * SafeClickManager calls this after every state change, so it is the callback most often worth
     * overriding.
     */
    @Override
    public void buttonUpdateUI() {
    }
}
