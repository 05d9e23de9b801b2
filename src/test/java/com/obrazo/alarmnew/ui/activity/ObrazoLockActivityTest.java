/*
 * Tests the hold-to-alarm button of ObrazoLockActivity against a local AlarmCentreServer, which is
 * started before each test and stopped after it. Setup runs in a fixed order: grant permissions,
 * log in, start the server, set the hold time, create the alarm controller, and only then build
 * the activity. Holding the button must send a T_Alarm, leave the controller's None state and open
 * MainActivity. Releasing early must finish the screen with no alarm and no next activity.
 */
package com.obrazo.alarmnew.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import com.obrazo.alarmnew.core.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import alarm.controller.AlarmController;
import alarmcentre.AlarmCentreServer;
import app.core.AppContext;
import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class ObrazoLockActivityTest {

    private AlarmCentreServer server;
    private ObrazoLockActivity activity;
    private View button;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantAllBut();
        TestSupport.logIn(false);
        server = TestSupport.startServer();
        // Sets the hold time to 500 ms; the early-release test sleeps 700 ms, longer than this, so
        // an alarm that was not cancelled would have fired by then.
        AppContext.getInstance().getPreferenceStore().putLong("LOCKSCREEN_ALARMTIME", 500L);
        // The running service, which opens this screen, has made the alarm controller.
        AppContext.getInstance().getAlarmController();
        activity = Robolectric.buildActivity(ObrazoLockActivity.class).setup().get();
        button = activity.findViewById(R.id.screenactivatorbutton);
    }

    @After
    public void tearDown() {
        // Stops the server so that the next test can start a fresh one.
        server.stop();
    }

    /**
     * Times, coordinates and meta state are all zero; the tests vary only the action.
     */
    private void touch(int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void holdingTheButtonRaisesAnAlarm() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // The alarm reaches the server asynchronously, so waitFor polls until at least one T_Alarm
        // has been recorded.
        assertTrue(TestSupport.waitFor(() -> !server.received("T_Alarm").isEmpty()));
        assertEquals("452000000100000", server.received("T_Alarm").get(0).attributes.get("simid"));
        assertTrue(AppContext.getInstance().getAlarmController().state != AlarmController.AlarmState.None);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void releasingEarlyClosesWithoutAlarm() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertTrue(activity.isFinishing());
        // 700 ms is past the 500 ms hold time, so the null and None checks below also cover a
        // delayed alarm.
        Thread.sleep(700);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(AlarmController.AlarmState.None, AppContext.getInstance().getAlarmController().state);
    }
}
