/*
 * Exercises LoginActivity against the local centre: field validation, a successful and a refused
 * login, error dialogs raised by pushes, the in-app update dialog and the developer login. setUp
 * grants permissions, starts the server and builds a resumed activity, and tearDown stops the
 * server. login() only fills the two fields and clicks, so tests that need the network result wait
 * for it with TestSupport.waitFor. fragmentsTagged counts fragments by tag to prove that a dialog
 * is added only once.
 */
package com.obrazo.alarmnew.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.model.Push;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import alarmcentre.AlarmCentreServer;
import app.core.AppContext;
import app.dialog.ErrorDialogFragment;
import app.ui.DeveloperFragment;
import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private AlarmCentreServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantAllBut();
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(String phone, String code) {
        ((TextView) activity.findViewById(R.id.editPhoneNumber)).setText(phone);
        ((TextView) activity.findViewById(R.id.editAccessCode)).setText(code);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    @Test
    public void rejectsAnEmptyCodeOnTheCodeFieldThenLogsInAndOpensTheMainScreen() throws Exception {
        login("+4520000001", "");
        TextInputLayout phoneLayout = activity.findViewById(R.id.textInputLayoutUsername);
        TextInputLayout codeLayout = activity.findViewById(R.id.textInputLayoutPassword);
        // An empty code fails the check made on the click. The error appears on the code field
        // only, and the phone field stays without one.
        assertEquals(activity.getString(R.string.accesscodetoshort), String.valueOf(codeLayout.getError()));
        assertTrue(codeLayout.isErrorEnabled());
        assertFalse(phoneLayout.isErrorEnabled());

        login("+4520000001", "1234");
        // Finishing the activity signals success. After that, exactly one T_Initialize_Client must
        // have reached the centre, the phone number must be stored and the login controller must
        // report a login.
        assertTrue(TestSupport.waitFor(() -> activity.isFinishing()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, server.received("T_Initialize_Client").size());
        assertEquals("+4520000001", AppContext.getInstance().getPreferenceStore().getString("phonenumber"));
        assertTrue(AppContext.getInstance().getLoginController().isLoggedIn());
    }

    @Test
    public void aFailedLoginShowsTheErrorDialog() throws Exception {
        login("+4520000001", "9999");
        // A wrong code is refused by the centre. The activity answers by adding an
        // ErrorDialogFragment under ERROR_FRAGMENT_TAG, whose dialog carries the WrongPin text.
        assertTrue(TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG") != null));
        ErrorDialogFragment error = (ErrorDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG");
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.WrongPin),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(!activity.isFinishing() && !AppContext.getInstance().getLoginController().isLoggedIn());
        // The task's dismissible flag makes the dialog cancelable; it does not offer an error report.
        assertTrue(error.isCancelable());
        // The neutral button is present but hidden, so its visibility rather than its absence is
        // checked.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void twoPushesInQuickSuccessionLeaveOneErrorDialog() {
        Push other = new Push();
        other.setCommand("LoggedInOnOtherDevice");
        Push revoked = new Push();
        revoked.setCommand("AccountRevoked");
        // Both pushes are dispatched before the main looper is idled, so their work is handled
        // together. Exactly one ErrorDialogFragment must remain, carrying the text of the later
        // AccountRevoked push.
        AppContext.getInstance().dispatchPush(other);
        AppContext.getInstance().dispatchPush(revoked);
        ShadowLooper.idleMainLooper();
        assertEquals(1, fragmentsTagged(activity, "ERROR_FRAGMENT_TAG"));
        AlertDialog dialog = (AlertDialog) ((ErrorDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG")).getDialog();
        assertEquals(activity.getString(R.string.message_account_revoked),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theUpdateDialogWaitsForAStartedScreenAndIsShownOnce() throws Exception {
        FakeAppUpdateManager updates = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        updates.setUpdateAvailable(5, AppUpdateType.IMMEDIATE);
        // Reflection puts the fake manager into AppContext's private appUpdateManager field.
        // Activities built afterwards then see an immediate update with version code 5.
        Field field = AppContext.class.getDeclaredField("appUpdateManager");
        field.setAccessible(true);
        field.set(AppContext.getInstance(), updates);

        // The update info comes only after the screen has stopped and saved its state.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create().start().resume();
        // Committing a fragment transaction after saveInstanceState throws IllegalStateException.
        // The dialog must therefore not be added while the screen is stopped, and the count is
        // checked to be zero.
        controller.pause().stop().saveInstanceState(new Bundle());
        ShadowLooper.idleMainLooper();
        assertEquals(0, fragmentsTagged(controller.get(), "DIALOG_TAG_UPDATE_APP"));

        // Back in front it is shown, and leaving and coming back does not add another copy.
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, fragmentsTagged(controller.get(), "DIALOG_TAG_UPDATE_APP"));
    }

    private static long fragmentsTagged(FragmentActivity activity, String tag) {
        // Counts the fragments in the support manager whose tag equals tag. Calling equals on tag
        // keeps fragments with a null tag from throwing.
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> tag.equals(f.getTag())).count();
    }

    @Test
    public void onlyAStoredDeveloperLoginOpensTheDeveloperScreen() throws Exception {
        // No pair is built in: without the settings this is an ordinary login, refused by the server.
        login("+15555550100", "YOUR_DEV_ACCESS_CODE");
        // Without stored developer settings, the pair goes to the centre and is refused. The error
        // dialog appears, developer mode stays off and no activity is started.
        assertTrue(TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG") != null));
        assertFalse(AppContext.getInstance().getPreferenceStore().getBoolean("key_developer_mode_enabled", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppContext.getInstance().getPreferenceStore().putString("key_developer_phone_number", "+15555550100");
        AppContext.getInstance().getPreferenceStore().putString("key_developer_access_code", "YOUR_DEV_ACCESS_CODE");
        // With the pair stored, the same login turns developer mode on and starts
        // DeveloperActivity. The checks follow the click without waiting, so this path completes
        // on the click itself. The single T_Initialize_Client counted at the end shows that it
        // sends nothing to the centre.
        login("+15555550100", "YOUR_DEV_ACCESS_CODE");
        assertTrue(AppContext.getInstance().getPreferenceStore().getBoolean("key_developer_mode_enabled", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeveloperActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is replayed into a built DeveloperActivity. Its container must hold a
        // DeveloperFragment, and its action bar must show the developer title.
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class, next).setup().get();
        assertTrue(developer.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeveloperFragment);
        assertEquals(activity.getString(R.string.title_developer), developer.getSupportActionBar().getTitle().toString());
        assertEquals(1, server.received("T_Initialize_Client").size());
    }
}
