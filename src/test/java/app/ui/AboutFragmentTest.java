/*
 * Taps the version text on the About screen. The sixth tap only shows a toast with one tap left,
 * and the seventh turns on both developer mode and extended logs in the preferences.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest extends ScreenTest {

    @Test
    public void sevenTapsOnTheVersionTurnOnDeveloperMode() {
        open(R.id.drawer_about);
        View version = activity.findViewById(R.id.textViewAboutText);
        // Six taps leave one to go; the toast's format argument 1 is that remainder, and developer
        // mode is still off.
        for (int tap = 1; tap <= 6; tap++) {
            version.performClick();
        }
        assertEquals(activity.getString(R.string.number_clicks_left_to_activate_developer_mode, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.getBoolean("key_developer_mode_enabled", false));

        version.performClick();
        assertEquals(activity.getString(R.string.developer_mode_is_activated), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.getBoolean("key_developer_mode_enabled", false));
        assertTrue(settings.getBoolean("key_extended_logs_enabled", false));
    }
}
