/*
 * Sets, queries and clears the safety timer against the local server. startTimer stores the values
 * first, as the screen does, and then sends them. The tests check the server's triggertime and
 * textmessage, the SAFETY_TIMER_SET_ON_SERVER flag, and three alarms: expiry at the trigger time
 * plus warnings one and five minutes earlier. The recorder's succeeded flag is reset after setup
 * so each later waitFor waits for its own operation.
 */
package alarm.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.AppContext;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafetyTimerControllerTest extends ControllerServerTest {
    /**
     * One minute in milliseconds, the unit of the warning offsets.
     */
    private static final long MINUTE = 60_000;

    /**
     * One hour ahead, cut to whole seconds: now = 1,700,000,123,456 gives 1,700,000,123 + 3600 =
     * 1,700,003,723, times 1000 = 1,700,003,723,000. Whole seconds matter because the server's
     * time format keeps no milliseconds, so the value read back by a query can only equal trigger
     * if its milliseconds are zero.
     */
    private final long trigger = (System.currentTimeMillis() / 1000 + 3600) * 1000;
    private SafetyTimerController timer;
    private Recorder recorder;

    /** Starts the timer as the screen does: the values are stored first. */
    private void startTimer() throws Exception {
        timer = AppContext.getInstance().getSafetyTimerController();
        recorder = new Recorder();
        timer.addListener(recorder);
        prefs.putLong("SAFETY_TIMER_TIMESTAMP", trigger);
        prefs.putString("SAFETY_TIMER_MESSAGE", "Walking home");
        timer.startTimer(trigger, "Walking home");
        waitFor(recorder::done);
        assertTrue(recorder.succeeded);
        // Reset so the next waitFor in a test waits for that operation rather than returning at
        // once.
        recorder.succeeded = false;
    }

    @Test
    public void setSendsTheTimerAndSchedulesExpiryAndReminders() throws Exception {
        startTimer();

        // The server holds the trigger time in UTC with an offset and seconds precision.
        assertEquals(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(trigger)), server.clientValue(PHONE, "triggertime"));
        assertEquals("Walking home", server.clientValue(PHONE, "textmessage"));
        assertTrue(prefs.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false));
        assertEquals(trigger, (long) alarmTime(SafetyTimerController.ACTION_SAFETY_TIMER_EXPIRED));
        // Two warning alarms sit one and five minutes before the expiry alarm.
        assertEquals(trigger - MINUTE, (long) alarmTime(SafetyTimerController.ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1));
        assertEquals(trigger - 5 * MINUTE, (long) alarmTime(SafetyTimerController.ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5));
    }

    @Test
    public void queryTakesTheServersTimer() throws Exception {
        startTimer();
        // Removing the local values means anything found after the query must have come from the
        // server.
        prefs.remove("SAFETY_TIMER_TIMESTAMP");
        prefs.remove("SAFETY_TIMER_MESSAGE");
        prefs.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);

        timer.queryTimer();
        waitFor(recorder::done);

        assertTrue(recorder.succeeded);
        // Setting the timer sends no T_Timer_Req, so the single one counted is the query.
        assertEquals(1, server.received("T_Timer_Req").size());
        assertEquals(trigger, prefs.getLong("SAFETY_TIMER_TIMESTAMP"));
        assertEquals("Walking home", prefs.getString("SAFETY_TIMER_MESSAGE"));
        assertTrue(prefs.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false));
        assertEquals(trigger, (long) alarmTime(SafetyTimerController.ACTION_SAFETY_TIMER_EXPIRED));
    }

    @Test
    public void clearRemovesTheTimerOnTheServerAndItsAlarms() throws Exception {
        startTimer();

        timer.cancelTimer();
        waitFor(recorder::done);

        assertTrue(recorder.succeeded);
        assertNull(server.clientValue(PHONE, "triggertime"));
        // Read with a default of true, so the assert passes only if false was actually stored.
        assertFalse(prefs.getBoolean("SAFETY_TIMER_SET_ON_SERVER", true));
        assertNull(alarmTime(SafetyTimerController.ACTION_SAFETY_TIMER_EXPIRED));
        assertNull(alarmTime(SafetyTimerController.ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_1));
        assertNull(alarmTime(SafetyTimerController.ACTION_SAFETY_TIMER_PRELIMINARY_WARNING_5));
    }
}
