/*
 * Turns a received broadcast into an alarm whose source is the Doro button, without looking at the
 * intent's contents.
 */
package com.obrazo.alarmnew.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import alarm.controller.AlarmController;

import app.core.AppContext;

import app.logging.AppLogger;

public class DoroAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger logger = AppLogger.forClass(getClass());
        logger.info("Received Doro Alarm !!!.....");

        // The shared alarm controller from AppContext raises the alarm; this receiver keeps no
        // state of its own.
        AppContext.getInstance().getAlarmController().triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceDoroButton);
    }
}
