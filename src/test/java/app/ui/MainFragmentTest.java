/*
 * Presses the main screen's alarm button with synthetic touch events while the local server
 * listens. press() sends ACTION_DOWN, moves the main looper's clock on by the hold time so that
 * delayed callbacks run, then sends ACTION_UP. A short hold leaves AlarmController in None. A long
 * hold moves it out of None and sends one T_Alarm. With the service preference off, the screen
 * shows no status and a long hold raises nothing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import alarmcentre.AlarmCentreServer;
import alarm.controller.AlarmController;
import app.core.AppContext;
import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest extends ScreenTest {

    @Test
    public void holdingTheAlarmButtonRaisesAnInAppAlarm() throws Exception {
        // A press released before 1.7 s raises nothing.
        press(1000);
        assertEquals(AlarmController.AlarmState.None, AppContext.getInstance().getAlarmController().state);

        // 1800 ms is past the threshold. The server must then receive one T_Alarm whose flags
        // attribute is "20".
        press(1800);
        assertNotEquals(AlarmController.AlarmState.None, AppContext.getInstance().getAlarmController().state);
        List<AlarmCentreServer.Received> alarms = server.await("T_Alarm", 1, 10000);
        assertEquals(1, alarms.size());
        assertEquals("20", alarms.get(0).attributes.get("flags"));
    }

    @Test
    public void withTheServiceOffTheScreenIsBlankAndTheButtonRaisesNothing() throws Exception {
        // The test-alarm label is made visible first, so its hiding below is a real change.
        settings.putBoolean(activity.getString(R.string.key_test_alarm), true);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.testAlarmTextView).getVisibility());

        // The screen picks up the service preference change once the looper runs: the mode text
        // reads off, the alarm status is empty and the test label is gone.
        settings.putBoolean(activity.getString(R.string.key_obrazo_service), false);
        idle();
        assertEquals(activity.getString(R.string.off), ((TextView) activity.findViewById(R.id.textViewServiceModeText)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.textViewAlarmStatusText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.testAlarmTextView).getVisibility());

        press(1800);
        assertEquals(AlarmController.AlarmState.None, AppContext.getInstance().getAlarmController().state);
        assertTrue(server.received("T_Alarm").isEmpty());
    }

    /** Holds the alarm button down for the given time, then lets go. */
    private void press(long millis) {
        View button = activity.findViewById(R.id.buttonAlarm);
        // Both events use the same down time, and the up event's time is down plus the hold, so
        // the view sees the whole duration.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the looper clock by the hold, so any callback posted at ACTION_DOWN can run
        // before ACTION_UP arrives.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }
}
