/*
 * Drives the login controller against the local server with the right PIN, a wrong PIN and an
 * unreachable port. For each it checks the listener's outcome, the requests the server recorded,
 * the stored preferences and the controller's final phase. The first two tests log out first,
 * because the base class logs in before every test; the third logs in over the existing session.
 */
package alarm.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.AppContext;

import eu.obrazo.skygdandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest extends ControllerServerTest {

    @Test
    public void rightCodeStoresThePhoneNumberAndTheServersSettings() throws Exception {
        LoginController login = AppContext.getInstance().getLoginController();
        // Without this the controller would start from the session the base class created.
        login.logout();
        Recorder recorder = new Recorder();
        login.addListener(recorder);

        login.login(PHONE, "1234");
        waitFor(recorder::done);

        assertTrue(recorder.succeeded);
        // The PIN travels in the pin attribute of T_Initialize_Client.
        assertEquals("1234", server.received("T_Initialize_Client").get(0).attributes.get("pin"));
        // A successful initialize is followed by exactly one settings request.
        assertEquals(1, server.received("T_Client_Settings_Req").size());
        assertTrue(login.isLoggedIn());
        assertEquals(PHONE, prefs.getString("phonenumber"));
        assertEquals("1234", prefs.getString("accesscode"));
        assertEquals("Local alarm centre", prefs.getString("EC_DISPLAYNAME"));
        // Read with a default of -1, so 0 proves the server's value was stored rather than absent.
        assertEquals(0L, prefs.getLong("BEACON_SCAN_INTERVAL", -1));
        assertEquals(TaskStatus.Phase.COMPLETED_SUCCESS, login.getStatus().getStatus());
    }

    @Test
    public void wrongCodeGivesTheWrongPinText() throws Exception {
        LoginController login = AppContext.getInstance().getLoginController();
        login.logout();
        Recorder recorder = new Recorder();
        login.addListener(recorder);

        login.login(PHONE, "9999");
        waitFor(recorder::done);

        // The failure text is the app's localized WrongPin string.
        assertEquals(context.getString(R.string.WrongPin), recorder.failure);
        assertFalse(login.isLoggedIn());
        // A rejected PIN leads to no settings request.
        assertTrue(server.received("T_Client_Settings_Req").isEmpty());
    }

    @Test
    public void unreachableServerGivesTheUnknownHostText() throws Exception {
        useUnreachableServer();
        LoginController login = AppContext.getInstance().getLoginController();
        Recorder recorder = new Recorder();
        login.addListener(recorder);

        login.login(PHONE, "1234");
        waitFor(recorder::done);

        assertEquals(context.getString(R.string.error_unknown_host), recorder.failure);
        // A connection failure at login is reported as not dismissible.
        assertFalse(recorder.dismissible);
        assertEquals(TaskStatus.Phase.COMPLETED_WITH_ERROR, login.getStatus().getStatus());
    }
}
