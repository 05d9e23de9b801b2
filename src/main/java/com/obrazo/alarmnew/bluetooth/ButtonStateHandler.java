package com.obrazo.alarmnew.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.AppContext;

/**
 * Runs a queued state change (what = BleButtonState value) on its looper through the current
 * button manager.
 */
public class ButtonStateHandler extends Handler {

    public ButtonStateHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        BleButtonState state = BleButtonState.fromValue(msg.what);
        ButtonManagerFactory factory = AppContext.getInstance().getButtonManagerFactory();
        if (state != null && factory != null) {
            factory.getCurrentManager().doChangeButtonState(state);
        }
    }
}
