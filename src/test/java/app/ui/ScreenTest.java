package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import alarmcentre.AlarmCentreServer;
import app.storage.PreferenceStore;
import eu.obrazo.skygdandroid.R;

/**
 * Hosts the screens in the real MainActivity, logged in as the active client of the local
 * alarm-centre server, with every permission DeviceStatus asks for (and exact alarms) granted.
 */
public abstract class ScreenTest {
    protected AlarmCentreServer server;
    protected MainActivity activity;
    protected PreferenceStore settings;

    @Before
    public void startLoggedIn() throws Exception {
        server = TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        settings = TestSupport.logIn(true);
        // The start-up prompts (SMS warning, profile photo) are answered already.
        settings.putBoolean("send_sms_warning", true);
        settings.putBoolean("+4520000001", true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Picks the drawer item as a user does and returns the screen it shows. */
    protected Fragment open(int menuId) {
        NavigationView navigationView = activity.findViewById(R.id.navigationview);
        MenuItem item = navigationView.getMenu().findItem(menuId);
        activity.onNavigationItemSelected(item);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Answers the confirm dialog shown under the tag with its positive button. */
    protected void confirm(String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the code into the access-code dialog on screen and presses OK. */
    protected static MaterialDialog enterCode(String code) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
