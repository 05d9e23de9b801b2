package sosbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import alarm.controller.AlarmController;

import app.core.AppContext;
import app.logging.AppLogger;
import app.storage.PreferenceStore;

/**
 * Receives the broadcasts of a phone's hardware SOS key, whose actions the server sets in
 * ALARM_INTENT_DOWN, ALARM_INTENT_UP and ALARM_INTENT_ACTIVATE_ALARM. A press (the down action
 * followed by the up action) or the activate action raises an alarm.
 */
public class HardwareSosButtonReceiver extends BroadcastReceiver {
    private final AppLogger logger = AppLogger.forClass(HardwareSosButtonReceiver.class);

    private boolean keyDown;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.info("onReceive:" + action + ",keyDown:" + keyDown);
        if (TextUtils.isEmpty(action)) {
            return;
        }
        PreferenceStore settings = AppContext.getInstance().getPreferenceStore();
        if (action.equals(settings.getString("ALARM_INTENT_DOWN", ""))) {
            keyDown = true;
        } else if ((keyDown && action.equals(settings.getString("ALARM_INTENT_UP", "")))
                || action.equals(settings.getString("ALARM_INTENT_ACTIVATE_ALARM", ""))) {
            keyDown = false;
            AppContext.getInstance().getAlarmController().triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceSosButton);
        }
    }
}
