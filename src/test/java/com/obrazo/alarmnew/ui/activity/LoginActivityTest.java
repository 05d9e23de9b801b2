package com.obrazo.alarmnew.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.obrazo.alarmnew.core.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(activity.getString(R.string.accesscodetoshort), String.valueOf(codeLayout.getError()));
        assertTrue(codeLayout.isErrorEnabled());
        assertFalse(phoneLayout.isErrorEnabled());

        login("+4520000001", "1234");
        assertTrue(TestSupport.waitFor(() -> activity.isFinishing()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, server.received("T_Initialize_Client").size());
        assertEquals("+4520000001", AppContext.getInstance().getPushHelper().getString("phonenumber"));
        assertTrue(AppContext.getInstance().getUserRepository().isLoggedIn());
    }

    @Test
    public void aFailedLoginShowsTheErrorDialog() throws Exception {
        login("+4520000001", "9999");
        assertTrue(TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG") != null));
        ErrorDialogFragment error = (ErrorDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG");
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.WrongPin),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(!activity.isFinishing() && !AppContext.getInstance().getUserRepository().isLoggedIn());
        // The task's dismissible flag makes the dialog cancelable; it does not offer an error report.
        assertTrue(error.isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void onlyAStoredDeveloperLoginOpensTheDeveloperScreen() throws Exception {
        // No pair is built in: without the settings this is an ordinary login, refused by the server.
        login("+15555550100", "YOUR_DEV_ACCESS_CODE");
        assertTrue(TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG") != null));
        assertFalse(AppContext.getInstance().getPushHelper().getBoolean("key_developer_mode_enabled", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppContext.getInstance().getPushHelper().putString("key_developer_phone_number", "+15555550100");
        AppContext.getInstance().getPushHelper().putString("key_developer_access_code", "YOUR_DEV_ACCESS_CODE");
        login("+15555550100", "YOUR_DEV_ACCESS_CODE");
        assertTrue(AppContext.getInstance().getPushHelper().getBoolean("key_developer_mode_enabled", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeveloperActivity.class.getName(), next.getComponent().getClassName());
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class, next).setup().get();
        assertTrue(developer.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeveloperFragment);
        assertEquals(activity.getString(R.string.title_developer), developer.getSupportActionBar().getTitle().toString());
        assertEquals(1, server.received("T_Initialize_Client").size());
    }
}
