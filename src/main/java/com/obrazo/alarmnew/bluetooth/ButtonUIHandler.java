/*
 * Handles the delayed message that SafeClickManager schedules for a lost button.
 */
package com.obrazo.alarmnew.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.AppContext;

/**
 * Shows the delayed disconnected-button notification (arg1 = BleButtonState value) through the
 * current button manager.
 */
public class ButtonUIHandler extends Handler {

    public ButtonUIHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        BleButtonState state = BleButtonState.fromValue(msg.arg1);
        ButtonManagerFactory factory = AppContext.getInstance().getButtonManagerFactory();
        // Other message codes, unknown state values and a missing factory are ignored. withDelay
        // false shows the notification now instead of scheduling it again.
        if (msg.what == ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION && state != null && factory != null) {
            factory.getCurrentManager().showDisconnectedButtonNotification(state, false);
        }
    }
}
