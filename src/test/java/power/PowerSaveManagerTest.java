/*
 * Checks that a power-save window stored in preferences is switched on and off by alarms that
 * ObrazoForegroundService schedules. The window starts at the next whole minute and lasts 90
 * minutes. For each boundary the test finds the scheduled ACTION_POWER_SAVE_MODE_CHANGED alarm and
 * checks its time. It then moves the clock to that time and hands the alarm's intent to the
 * service. After draining the worker and main loopers, it checks the mode and the listener's
 * record of changes.
 */
package power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.service.AlarmTriggerTest;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import alarmcentre.AlarmCentreServer;
import app.core.AppContext;
import app.storage.PreferenceStore;
import eu.obrazo.skygdandroid.R;

/** The package is instrumented so that PowerSaveManager reads Robolectric's clock, which the test moves. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "power")
public class PowerSaveManagerTest {

    @Test
    public void windowSwitchesOnAndOffAtItsTimes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Calendar start = Calendar.getInstance();
        // Seconds and milliseconds are zeroed because only the hour and minute are stored; for
        // example, a clock at 10:23:45.300 gives a start of 10:24:00.000 and a stop of
        // 11:54:00.000, so triggerAtTime can equal them exactly.
        start.setTimeInMillis(ShadowSystem.currentTimeMillis());
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.MINUTE, 1);
        Calendar stop = (Calendar) start.clone();
        stop.add(Calendar.MINUTE, 90);
        PreferenceStore prefs = AppContext.getInstance().getPreferenceStore();
        prefs.putBoolean(app.getString(R.string.key_power_save), true);
        prefs.putInt(app.getString(R.string.key_power_save_enabled_list_position), 2);
        prefs.putInt(app.getString(R.string.key_power_save_start_hour), start.get(Calendar.HOUR_OF_DAY));
        prefs.putInt(app.getString(R.string.key_power_save_start_minute), start.get(Calendar.MINUTE));
        prefs.putInt(app.getString(R.string.key_power_save_stop_hour), stop.get(Calendar.HOUR_OF_DAY));
        prefs.putInt(app.getString(R.string.key_power_save_stop_minute), stop.get(Calendar.MINUTE));
        PowerSaveManager manager = AppContext.getInstance().getPowerSaveManager();
        List<Boolean> changes = new ArrayList<>();
        // Each mode change is appended here; the test finally expects exactly one switch on and
        // one switch off, in that order.
        manager.addPowerSaveListener(changes::add);

        AlarmCentreServer server = TestSupport.startServer();
        try {
            // the service works the window out when it starts, and again at each switch time
            ServiceController<ObrazoForegroundService> service = AlarmTriggerTest.startService();
            // The window opens one minute after now, so the service starts outside it.
            assertFalse(manager.isPowerSaveMode());
            for (Calendar at : new Calendar[]{start, stop}) {
                Intent due = null;
                // Every scheduled alarm with the mode-change action must be set for the current
                // boundary; the one found becomes the intent to deliver.
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                    Intent intent = shadowOf(alarm.operation).getSavedIntent();
                    if (PowerSaveManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
                        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
                        due = intent;
                    }
                }
                // Advances the clock by exactly the time left, so the current time equals the
                // boundary when the intent arrives.
                shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(at.getTimeInMillis() - ShadowSystem.currentTimeMillis()));
                // The shadow alarm manager does not fire the PendingIntent itself, so its saved
                // intent is delivered to the service as a start command.
                service.withIntent(due).startCommand(0, 2);
                // The worker looper is drained first and then the main one, so that the handling
                // and any work it posts have run before the mode is read.
                shadowOf(AppContext.getInstance().getWorkerLooper()).idle();
                ShadowLooper.idleMainLooper();
                // The reference comparison is true only for the start boundary, so power save must
                // be on after the start and off after the stop.
                assertEquals(at == start, manager.isPowerSaveMode());
            }
            assertEquals(List.of(true, false), changes);
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }
}
