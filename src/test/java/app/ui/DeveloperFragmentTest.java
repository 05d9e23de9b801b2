/*
 * Drives the server URL choice on the developer screen against a second local alarm-centre server.
 * enterCustomUrl picks the custom entry from the server list and fills in the input dialog. An
 * invalid URL is refused with a toast and the stored URL stays as it was. A valid URL is stored,
 * logs the user out and opens LoginActivity, and the next login then reaches only the new server.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrazo.alarmnew.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import alarmcentre.AlarmCentreServer;
import app.core.AppContext;
import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class DeveloperFragmentTest extends ScreenTest {

    @Test
    public void setsACustomServerUrlAndLogsOut() throws Exception {
        // A second server for this test; it is stopped in the finally block even when an assertion
        // fails.
        AlarmCentreServer other = new AlarmCentreServer(new File("stubs/server/clients.xml"));
        other.start(0);
        try {
            settings.putBoolean("key_developer_mode_enabled", true);
            open(R.id.drawer_developer);
            // The custom entry starts from the URL in use.
            assertEquals(server.getUrl(), enterCustomUrl("http://localhost"));
            assertEquals(activity.getString(R.string.url_is_not_valid), ShadowToast.getTextOfLatestToast());
            assertEquals(server.getUrl(), settings.getString("key_server_url"));

            enterCustomUrl(other.getUrl());
            // The URL is stored without its trailing slash.
            assertEquals(other.getUrl().replaceAll("/$", ""), settings.getString("key_server_url"));
            // Changing the server ends the login, finishes this activity and starts LoginActivity.
            assertFalse(AppContext.getInstance().getLoginController().isLoggedIn());
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());

            // The next login goes to the new server.
            AppContext.getInstance().getLoginController().login("+4520000001", "1234");
            // Waits up to 10000 ms for one T_Initialize_Client request at the new server. The old
            // server must have received none.
            assertEquals(1, other.await("T_Initialize_Client", 1, 10000).size());
            assertTrue(server.received("T_Initialize_Client").isEmpty());
        } finally {
            other.stop();
        }
    }

    /** Picks the custom server entry and enters the URL; returns the text the input started with. */
    private String enterCustomUrl(String url) {
        // The positive button of the server list picks the custom entry. This opens the input
        // dialog under the tag INPUT_DIALOG_CUSTOM_SERVER_URL.
        activity.findViewById(R.id.buttonSelectServerUrl).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the dialog fragment is shown before it is looked up by tag.
        idle();
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("INPUT_DIALOG_CUSTOM_SERVER_URL");
        EditText text = input.getDialog().findViewById(R.id.editText);
        // The text is read before setText, so the returned value is what the input was prefilled
        // with.
        String prefilled = text.getText().toString();
        text.setText(url);
        ((AlertDialog) input.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return prefilled;
    }
}
