/*
 * Tests MainActivity for a logged-in client with all permissions granted: drawer navigation,
 * messages delivered by intent, and the out-of-range warning dialog. Each test builds its own
 * activity and idles the main looper after each action before it checks fragments, titles or
 * dialogs. messagesShown collects the content text of each MaterialDialog shown so far, in order.
 */
package com.obrazo.alarmnew.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.obrazo.alarmnew.core.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppContext;
import app.storage.PreferenceStore;
import app.ui.AboutFragment;
import app.ui.DeveloperFragment;
import app.ui.MainFragment;
import app.ui.PersonalDataFragment;
import app.ui.RecordFragment;
import app.ui.SafetyTimerFragment;
import app.ui.SettingsFragment;
import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.grantAllBut();
        TestSupport.logIn(false);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        PreferenceStore settings = AppContext.getInstance().getPreferenceStore();
        // Developer mode makes the developer item visible. ALARMAPP_URL adds a link item titled
        // Help whose address has no scheme.
        settings.putBoolean("key_developer_mode_enabled", true);
        settings.putString("ALARMAPP_URL", "title:Help;url:127.0.0.1/help");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.navigationview);
        TextView title = activity.findViewById(R.id.toolbar_title);
        assertEquals(MainFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertEquals(activity.getString(R.string.title_main), title.getText().toString());

        // Each row pairs a drawer item with the fragment class and title it must show. The alarm
        // item comes last, so the walk ends back on MainFragment.
        Object[][] items = {
                {R.id.drawer_record, RecordFragment.class, R.string.title_record},
                {R.id.drawer_safety_timer, SafetyTimerFragment.class, R.string.safety_timer},
                {R.id.drawer_settings, SettingsFragment.class, R.string.title_settings},
                {R.id.drawer_about, AboutFragment.class, R.string.title_about},
                {R.id.drawer_developer, DeveloperFragment.class, R.string.title_developer},
                {R.id.drawer_personal_data_collection, PersonalDataFragment.class, R.string.personal_data_collection_title},
                {R.id.drawer_alarm, MainFragment.class, R.string.title_main}};
        for (Object[] item : items) {
            assertTrue(navigation.getMenu().findItem((Integer) item[0]).isVisible());
            // After the looper is idled, the content frame must hold the row's fragment in the
            // resumed state, and the toolbar title must match the row.
            navigation.getMenu().performIdentifierAction((Integer) item[0], 0);
            ShadowLooper.idleMainLooper();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(item[1], shown.getClass());
            assertTrue(shown.isResumed());
            assertEquals(activity.getString((Integer) item[2]), title.getText().toString());
        }

        // The server's link item opens the in-app browser.
        assertEquals("Help", navigation.getMenu().findItem(1).getTitle().toString());
        navigation.getMenu().performIdentifierAction(1, 0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1/help", browser.getStringExtra("EXTRA_URL"));
    }

    @Test
    public void showsTheMessageOfANotification() {
        // The message given to newIntent is shown in a MaterialDialog once the activity is set up.
        Intent intent = MainActivity.newIntent(RuntimeEnvironment.getApplication(), null, "First message");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(List.of("First message"), messagesShown());

        // A new intent to the running activity adds a second dialog. After recreate the list of
        // shown dialogs is unchanged, so neither message is shown twice.
        controller.newIntent(MainActivity.newIntent(RuntimeEnvironment.getApplication(), null, "Second message"));
        assertEquals(List.of("First message", "Second message"), messagesShown());

        // A shown message is not shown again when the screen is recreated.
        controller.recreate();
        assertEquals(List.of("First message", "Second message"), messagesShown());
    }

    @Test
    public void theOutOfRangeWarningComesBackOnceClosed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first warning is closed with its positive button. The next call must then create a
        // new dialog rather than reuse the closed one.
        activity.buttonOutOfRange();
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        activity.buttonOutOfRange();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        // The timer closes it after ten minutes; the next warning is shown again.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertFalse(second.isShowing());
        activity.buttonOutOfRange();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Idles the main looper so pending dialogs are shown. It then returns the content text of each
     * MaterialDialog among the dialogs Robolectric recorded as shown, in the order they were
     * shown, ignoring other dialog kinds.
     */
    private static List<String> messagesShown() {
        ShadowLooper.idleMainLooper();
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog) {
                messages.add(((MaterialDialog) dialog).getContentView().getText().toString());
            }
        }
        return messages;
    }
}
