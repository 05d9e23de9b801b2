/*
 * Registers the client with the local server in three cases: with the logged-in number, with a
 * number the server answers as a cancelled subscription, and with an unreachable port. Success
 * stores a push token that the server keeps as devicetoken. Cancellation logs out and schedules no
 * retry. A connection failure schedules a retry alarm a minute out and leaves the number alone.
 */
package alarm.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.AppContext;

import alarmcentre.AlarmCentreServer;

import eu.obrazo.skygdandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterClientControllerTest extends ControllerServerTest {

    @Test
    public void registersTheDeviceWithItsPushToken() throws Exception {
        RegisterClientController register = AppContext.getInstance().getRegisterClientController();
        Recorder recorder = new Recorder();
        register.addListener(recorder);

        register.registerClient();
        // the token flag is stored right after the success is posted
        waitFor(() -> recorder.failure != null || prefs.getBoolean("IS_PUSH_TOKEN_SENT", false));

        assertTrue(recorder.succeeded);
        AlarmCentreServer.Received request = server.received("T_Register_Client").get(0);
        assertEquals("452000000100000", request.attributes.get("simid"));
        assertEquals("Android_2", request.attributes.get("productid"));
        assertNotNull(prefs.getString("PUSH_TOKEN"));
        assertEquals(prefs.getString("PUSH_TOKEN"), server.clientValue(PHONE, "devicetoken"));
        assertEquals(TaskStatus.Phase.COMPLETED_SUCCESS, register.getStatus().getStatus());
    }

    @Test
    public void cancelledSubscriptionLogsOutAndAnUnreachableServerIsRetriedInAMinute() throws Exception {
        RegisterClientController register = AppContext.getInstance().getRegisterClientController();
        Recorder recorder = new Recorder();
        register.addListener(recorder);
        // The server answers this number with a cancelled subscription.
        prefs.putString("phonenumber", "+4520000002");

        register.registerClient();
        waitFor(recorder::done);

        assertEquals(context.getString(R.string.error_subscription_canceled), recorder.failure);
        // A cancelled subscription replaces the stored number with NOTVALID, which logs the user
        // out.
        assertEquals("NOTVALID", prefs.getString("phonenumber"));
        // No retry alarm is scheduled after a cancellation.
        assertNull(alarmTime(RegisterClientController.EXTRA_ACTION_REGISTER_CLIENT_CALLS));

        // The stored number must be valid again before the second attempt, since NOTVALID was left
        // by the cancellation.
        prefs.putString("phonenumber", PHONE);
        useUnreachableServer();
        long before = System.currentTimeMillis();
        register.registerClient();
        waitFor(() -> alarmTime(RegisterClientController.EXTRA_ACTION_REGISTER_CLIENT_CALLS) != null);

        long retry = alarmTime(RegisterClientController.EXTRA_ACTION_REGISTER_CLIENT_CALLS);
        // The window is one minute after the attempt: with before = 0 the retry must fall between
        // 60,000 and the assert time plus 60,000.
        assertTrue(retry >= before + 60_000 && retry <= System.currentTimeMillis() + 60_000);
        assertEquals(TaskStatus.Phase.COMPLETED_WITH_ERROR, register.getStatus().getStatus());
        // Unlike a cancellation, a connection failure keeps the stored number.
        assertEquals(PHONE, prefs.getString("phonenumber"));
    }
}
