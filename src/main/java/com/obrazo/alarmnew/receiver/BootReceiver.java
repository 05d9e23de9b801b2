/*
 * Starts the foreground service from a received broadcast when the auto-start setting is on,
 * reading the setting from the app's preference store.
 */
package com.obrazo.alarmnew.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppContext;

import androidx.core.os.BuildCompat;

import com.obrazo.alarmnew.service.ObrazoForegroundService;

import eu.obrazo.skygdandroid.R;

import app.logging.AppLogger;

public class BootReceiver extends BroadcastReceiver {
    private AppLogger log = AppLogger.forName(getClass().getName());

    @Override
    public void onReceive(Context context, Intent intent) {
        // The key_auto_start_enabled value is looked up with the default_auto_start_enabled
        // resource passed as the fallback value.
        boolean autostartEnabled = AppContext.getInstance().getPreferenceStore().getBoolean(context.getString(R.string.key_auto_start_enabled), context.getResources().getBoolean(R.bool.default_auto_start_enabled));
        log.info("onReceive,autostartEnabled:" + autostartEnabled);

        if (autostartEnabled) {
            // Parsed as (S or later and an activity visible) or below S: below Android 12 the
            // service always starts, and on 12 and later it starts only while an app activity is
            // visible.
            if (BuildCompat.isAtLeastS() && AppContext.getInstance().isActivityVisible() || !BuildCompat.isAtLeastS()) {
                ObrazoForegroundService.startSelf(AppContext.getInstance().getContext());
            }
        }
    }
}
