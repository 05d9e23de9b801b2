/*
 * Counts taps on a notification and raises a notification-sourced alarm on the third tap, when
 * each tap comes within 1000 ms of the one before. The tap count and last tap time are kept on the
 * shared AlarmController as retry count and poll millis, so they persist between broadcasts.
 */
package com.obrazo.alarmnew.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import alarm.controller.AlarmController;

import app.core.AppContext;

public class TripleClickOnNotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmController alarmController = AppContext.getInstance().getAlarmController();
        int retryCount = alarmController.getRetryCount();

        if (retryCount == 0) {
            alarmController.setRetryCount(1);
            alarmController.setPollMillis(System.currentTimeMillis());
        } else if (retryCount == 1) {
            if (System.currentTimeMillis() - alarmController.getPollMillis() <= 1000) {
                alarmController.setRetryCount(2);
                alarmController.setPollMillis(System.currentTimeMillis());
            } else {
                // a late tap starts a new sequence
                alarmController.setRetryCount(1);
                alarmController.setPollMillis(System.currentTimeMillis());
            }
        } else if (retryCount == 2) {
            // Taps at 0, 600 and 1100 ms: the second is 600 ms after the first and the third is
            // 500 ms after the second, so the alarm fires and the state goes back to 0. If the
            // third tap is 1200 ms late instead, the count restarts at 1.
            if (System.currentTimeMillis() - alarmController.getPollMillis() <= 1000) {
                alarmController.triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceNotification);
                // reset
                alarmController.setRetryCount(0);
                alarmController.setPollMillis(0);
            } else {
                // a late tap starts a new sequence
                alarmController.setRetryCount(1);
                alarmController.setPollMillis(System.currentTimeMillis());
            }
        }
    }
}
