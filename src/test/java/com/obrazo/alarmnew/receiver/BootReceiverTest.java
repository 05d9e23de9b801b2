/*
 * Broadcasts BOOT_COMPLETED twice, first with the auto-start preference off and then on.
 * Robolectric's record of started services must show that only the second broadcast starts
 * ObrazoForegroundService.
 */
package com.obrazo.alarmnew.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.obrazo.alarmnew.service.ObrazoForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppContext;
import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheServiceOnlyWhenAutoStartIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        // From Android 12 the app starts its service only while one of its screens is visible
        Robolectric.buildActivity(Activity.class).setup();

        // With the preference false the receiver must start nothing, so the next started service
        // stays null. Idling the main looper delivers the broadcast before the check.
        AppContext.getInstance().getPreferenceStore().putBoolean(app.getString(R.string.key_auto_start_enabled), false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        AppContext.getInstance().getPreferenceStore().putBoolean(app.getString(R.string.key_auto_start_enabled), true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // getNextStartedService takes services from Robolectric's record in order, so this reads
        // the one started by the second broadcast.
        assertEquals(ObrazoForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
