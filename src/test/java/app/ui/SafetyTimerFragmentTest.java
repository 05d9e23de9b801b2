/*
 * Drives the safety timer screens against the local server. The first test starts a timer with a
 * message and accepts the warning about a missing position. It waits until the
 * SAFETY_TIMER_SET_ON_SERVER preference is true and the countdown screen fills content_frame, then
 * checks the message and trigger time the server keeps for the client. It cancels through the
 * access-code dialog, trying a wrong code first. The second test turns the hours picker and checks
 * that the minutes picker keeps showing 59.
 */
package app.ui;

import static com.obrazo.alarmnew.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class SafetyTimerFragmentTest extends ScreenTest {

    @Test
    public void setsTheTimerOnTheServerCountsDownAndCancelsWithTheAccessCode() throws Exception {
        assertTrue(open(R.id.drawer_safety_timer) instanceof SafetyTimerFragment);
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("Walking home");
        activity.findViewById(R.id.buttonStartTimer).performClick();
        // No position is known yet, so the screen warns first; the user starts anyway.
        confirm("WARNING_LOCATION_DIALOG_TAG");

        // Both must hold together: the flag is stored and the countdown screen has replaced the
        // form.
        assertTrue(waitFor(() -> settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false)
                && activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SafetyTimerCountdownFragment));
        assertEquals("Walking home", server.clientValue("+4520000001", "textmessage"));
        // The server has a trigger time for the client while the timer runs, and it is cleared at
        // the end.
        assertTrue(server.clientValue("+4520000001", "triggertime") != null);
        String countdown = ((TextView) activity.findViewById(R.id.textViewCountDownTime)).getText().toString();
        // The pattern accepts 01:00:00 or any 00:59:ss, so a tick between the start and this read
        // does not fail the check.
        assertTrue(countdown, countdown.matches("00:59:\\d\\d|01:00:00"));

        activity.findViewById(R.id.buttonCancelTimer).performClick();
        // A wrong code keeps the dialog open and shows WrongPin inside it.
        MaterialDialog dialog = enterCode("4321");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.WrongPin), dialog.getContentView().getText().toString());

        // The right code cancels the timer: one T_Timer_Clear_Req reaches the server, the client's
        // trigger time is gone, the flag is false and the form returns.
        enterCode("1234");
        assertTrue(waitFor(() -> !settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", true)
                && activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SafetyTimerFragment));
        assertFalse(dialog.isShowing());
        assertEquals(1, server.received("T_Timer_Clear_Req").size());
        assertNull(server.clientValue("+4520000001", "triggertime"));
    }

    @Test
    public void changingTheHoursKeepsFiftyNineMinutes() {
        // The stored start value is 0 h 59 min, which the screen reads when it opens.
        settings.putInt("SAFETY_TIMER_HOURS", 0);
        settings.putInt("SAFETY_TIMER_MINUTES", 59);
        open(R.id.drawer_safety_timer);
        NumberPicker hours = activity.findViewById(R.id.numberPickerHours);
        NumberPicker minutes = activity.findViewById(R.id.numberPickerMinutes);
        // The minutes picker shows displayed strings, so its value is an index. Reading the string
        // checks the visible minute, not the index.
        assertEquals("59", minutes.getDisplayedValues()[minutes.getValue()]);

        // The hours go to 1, then 5, then back to 0, and after each change the visible minutes
        // must still read 59.
        turn(hours, 1);
        assertEquals("59", minutes.getDisplayedValues()[minutes.getValue()]);
        turn(hours, 5);
        turn(hours, 0);
        assertEquals("59", minutes.getDisplayedValues()[minutes.getValue()]);
    }

    /** Turns the picker to the value as a user does: the picker changes, then tells its listener. */
    private static void turn(NumberPicker picker, int value) {
        // NumberPicker.setValue does not notify the listener, so turn() keeps the old value and
        // calls the listener itself with the old and new values.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }
}
