/*
 * Handler that, on the looper it is given, turns each message it receives into an in-app button
 * alarm through the alarm controller, passing the message's obj as a string, or null when obj is
 * absent.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import alarm.controller.AlarmController;
import app.core.AppContext;

public class AlarmButtonHandler extends Handler {

    public AlarmButtonHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {

        super.handleMessage(msg);

        if (msg != null) {

            AppContext.getInstance().getAlarmController().triggerAlarmWithFlags(AlarmController.AlarmSource.AlarmSourceButtonInApp, msg.obj != null ? String.valueOf(msg.obj) : null);
        }
    }
}
