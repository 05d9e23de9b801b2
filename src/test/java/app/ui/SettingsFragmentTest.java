/*
 * Tests the settings screen inside the logged-in MainActivity that ScreenTest builds. The service
 * box is turned off with the access code and on again, and stays on after a wrong code or while a
 * safety timer runs. SMS needs a warning before it turns on. A power save window is set and its
 * scheduled switch found with powerSaveSwitch(). The safe-click box first checks location, then
 * connects a chosen Flic button. Server Setting rows hide preferences, and a reconnected button
 * warns again when it goes out of range. Started services come from ShadowApplication, cleared
 * first so only this test's intents are seen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.CheckBoxPreference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.alarmnew.bluetooth.ButtonManager;
import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.storage.database.greendao.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.core.AppContext;
import app.storage.LocationRepository;
import bluetooth.Device;
import bluetooth.Flic2Manager;
import eu.obrazo.skygdandroid.R;
import power.PowerSaveManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends ScreenTest {

    @Test
    public void turnsTheServiceOffWithTheAccessCodeAndOnAgain() {
        SettingsFragment fragment = (SettingsFragment) open(R.id.drawer_settings);
        CheckBoxPreference service = fragment.findPreference("key_obrazo_service");
        ShadowApplication app = shadowOf(activity.getApplication());
        // Cleared so the next started service is one caused by the click, not by activity setup.
        app.clearStartedServices();

        // Unchecking asks for the access code. The right code sends a service intent with the stop
        // action and the code as an extra, and both the box and the preference turn off.
        service.performClick();
        enterCode("1234");
        Intent stop = app.getNextStartedService();
        assertEquals("com.obrazo.alarmnew.service.ACTION_STOP_SELF", stop.getAction());
        assertEquals("1234", stop.getStringExtra("com.obrazo.alarmnew.service.EXTRA_ACCESS_CODE"));
        assertFalse(service.isChecked());
        assertFalse(settings.getBoolean("key_obrazo_service", true));

        // Checking again needs no code: a start intent without an action is sent and the
        // preference becomes true.
        service.performClick();
        Intent start = app.getNextStartedService();
        assertNull(start.getAction());
        assertTrue(settings.getBoolean("key_obrazo_service", false));
    }

    @Test
    public void keepsTheServiceOnWithAWrongCodeOrWhileASafetyTimerRuns() {
        SettingsFragment fragment = (SettingsFragment) open(R.id.drawer_settings);
        CheckBoxPreference service = fragment.findPreference("key_obrazo_service");
        ShadowApplication app = shadowOf(activity.getApplication());
        app.clearStartedServices();

        service.performClick();
        // With a wrong code there is a WrongPin toast, the box stays checked and no service intent
        // is sent.
        enterCode("4321");
        assertEquals(activity.getString(R.string.WrongPin), ShadowToast.getTextOfLatestToast());
        assertTrue(service.isChecked());
        assertNull(app.getNextStartedService());

        // A running timer must be cancelled first: the warning leads to the timer screen.
        settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", true);
        // The timer still has an hour to run. Confirming the warning opens the countdown screen,
        // and the service stays on with nothing started.
        settings.putLong("SAFETY_TIMER_TIMESTAMP", System.currentTimeMillis() + 3600000);
        service.performClick();
        confirm("SAFETY_TIMER_WARNING_DIALOG");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SafetyTimerCountdownFragment);
        assertTrue(settings.getBoolean("key_obrazo_service", false));
        assertNull(app.getNextStartedService());
    }

    @Test
    public void turnsSmsOnAfterTheWarningAndOff() {
        SettingsFragment fragment = (SettingsFragment) open(R.id.drawer_settings);
        CheckBoxPreference sms = fragment.findPreference("key_send_sms");

        // SMS is stored as on only after the warning is answered with the positive button. Turning
        // it off needs no confirmation.
        sms.performClick();
        confirm("SEND_SMS_WARNING_DIALOG");
        assertTrue(settings.getBoolean("key_send_sms", false));

        sms.performClick();
        assertFalse(settings.getBoolean("key_send_sms", true));
    }

    @Test
    public void turnsThePowerSaveWindowOnAndOff() {
        SettingsFragment fragment = (SettingsFragment) open(R.id.drawer_settings);
        CheckBoxPreference powerSave = fragment.findPreference("key_power_save");
        PowerSaveManager powerSaveManager = AppContext.getInstance().getPowerSaveManager();

        // Choosing index 2 enables the start-time preference; index 0 later turns power save off.
        choosePowerSaveMode(powerSave, 2);
        assertTrue(fragment.findPreference("key_power_save_start").isEnabled());
        // A window from two hours ago to two hours from now.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The start is (hour + 22) % 24, two hours ago, and the stop is (hour + 2) % 24, two hours
        // ahead, wrapping at midnight. At 23 h that gives 21:00 to 01:00. The current time lies
        // inside the window, so power save is on.
        setTime(fragment, "key_power_save_start", (hour + 22) % 24);
        setTime(fragment, "key_power_save_stop", (hour + 2) % 24);
        // The stop summary is the chosen hour padded to two digits followed by :00, such as 01:00.
        assertEquals(String.format("%02d:00", (hour + 2) % 24), fragment.findPreference("key_power_save_stop").getSummary());
        assertTrue(powerSaveManager.isPowerSaveMode());
        // The next switch is the window's end, within two hours.
        long untilSwitch = powerSaveSwitch().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(untilSwitch > 0 && untilSwitch <= 7200000);

        // Turning power save off clears the box, the preference and the mode, and cancels the
        // scheduled switch, so powerSaveSwitch finds none.
        choosePowerSaveMode(powerSave, 0);
        assertFalse(powerSave.isChecked());
        assertFalse(settings.getBoolean("key_power_save", true));
        assertFalse(powerSaveManager.isPowerSaveMode());
        assertNull(powerSaveSwitch());
    }

    @Test
    public void asksForLocationWhenItIsOffAndConnectsAChosenFlicButtonWhenItIsOn() throws Exception {
        // Bluetooth LE support and an enabled adapter are set up. With both location providers
        // off, the first click shows LOCATION_WARNING_DIALOG and the box stays unchecked.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SettingsFragment fragment = (SettingsFragment) open(R.id.drawer_settings);
        CheckBoxPreference safeClick = fragment.findPreference("key_safe_click");

        safeClick.performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LOCATION_WARNING_DIALOG"));
        assertFalse(safeClick.isChecked());

        // With the providers on, the click opens the button manager choice in the fragment's child
        // fragment manager, not the activity's.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        safeClick.performClick();
        idle();
        DialogFragment choice = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("BUTTON_MANAGER_SELECTION_DIALOG");
        RadioGroup options = choice.getDialog().findViewById(R.id.radioGroup);
        // The option is found by matching its text to the flicmanager string, not by its position
        // in the group.
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (option instanceof RadioButton && ((RadioButton) option).getText().toString().equals(activity.getString(R.string.flicmanager))) {
                option.performClick();
            }
        }
        // The button is added as nearby before the choice is confirmed. Once it connects, its
        // address is stored as the last connected safe-click button.
        Device button = new Device("80:E4:DA:70:00:02");
        Flic2Manager.getInstance().addNearbyButton(button);
        ((AlertDialog) choice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ButtonManager manager = AppContext.getInstance().getButtonManagerFactory().getCurrentManager();
        // waitFor polls until the current manager reports the button as connected.
        assertTrue(TestSupport.waitFor(manager::isButtonConnected));
        assertEquals(button.getBdAddr(), settings.getString("key_last_connected_safe_click"));
        assertTrue(safeClick.isChecked());

        // A server row hides the click pattern; the screen pauses and resumes twice with the button connected.
        AppContext.getInstance().getLocationRepository().saveSetting(new Setting(null, "BUTTON_CLICKPATTERN", "", "string", false, false));
        // setMaxLifecycle with commitNow applies each state change at once, so both pause and
        // resume cycles are complete before the assertions.
        for (int i = 0; i < 2; i++) {
            activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
            activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        }
        assertNull(fragment.findPreference("key_safe_click_pattern"));
        assertTrue(safeClick.isChecked());
    }

    @Test
    public void serverRowsHideThePowerSaveBoxAndTheLogoOption() {
        // Both rows are in the database before the screen opens. With them present, the two
        // preferences are absent from the screen.
        LocationRepository repository = AppContext.getInstance().getLocationRepository();
        repository.saveSetting(new Setting(null, "POWERSAVE", "false", "boolean", false, false));
        repository.saveSetting(new Setting(null, "HIDE_ALARM_LOGOS", "false", "boolean", false, false));

        SettingsFragment fragment = (SettingsFragment) open(R.id.drawer_settings);

        assertNull(fragment.findPreference("key_power_save"));
        assertNull(fragment.findPreference("key_hide_alarm_logos"));
    }

    @Test
    public void aReconnectedButtonWarnsAgainWhenItGoesOutOfRange() {
        SettingsFragment fragment = (SettingsFragment) open(R.id.drawer_settings);
        // The first out-of-range warning is dismissed with its positive button.
        fragment.buttonOutOfRange();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(first.isShowing());

        // After buttonConnected, a new out-of-range event must show a new dialog rather than the
        // dismissed one.
        fragment.buttonConnected(false);
        fragment.buttonOutOfRange();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }

    /**
     * Clicking the box opens a MaterialDialog list. The given index is selected and confirmed with
     * the positive action.
     */
    private static void choosePowerSaveMode(CheckBoxPreference powerSave, int position) {
        powerSave.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(position);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * The minutes are always set to 0, so the hour passed in fixes the time completely.
     */
    private static void setTime(SettingsFragment fragment, String key, int hour) {
        fragment.findPreference(key).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The scheduled alarm that switches power save at the window's next edge, or null. */
    private ShadowAlarmManager.ScheduledAlarm powerSaveSwitch() {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Scheduled alarms are matched by the action of the PendingIntent's saved intent, so other
        // alarms of the app are ignored. The first match is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (PowerSaveManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
