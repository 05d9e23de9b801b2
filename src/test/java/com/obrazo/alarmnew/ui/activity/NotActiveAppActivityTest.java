/*
 * Robolectric tests of NotActiveAppActivity, the screen shown while the app is not ready to run.
 * The first test makes camera and SMS the only missing permissions and walks the wizard one step
 * at a time. After each grant it pauses and resumes the activity so that the screen re-checks,
 * until the activity finishes and opens LoginActivity. The second test grants everything and
 * follows the update step instead. It starts UpdateAppIntentService, feeds progress and completion
 * through the shared ApkDownloader, and checks the progress dialog and the install intent.
 */
package com.obrazo.alarmnew.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.service.UpdateAppIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.ApkDownloader;
import app.core.AppContext;

import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class NotActiveAppActivityTest {

    @Test
    public void theWizardAsksForWhatIsMissingAndMovesOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera and SMS are the only ungranted permissions, so the wizard shows only these two
        // steps, yet both captions count out of five.
        TestSupport.grantAllBut(Manifest.permission.CAMERA, Manifest.permission.SEND_SMS);
        ActivityController<NotActiveAppActivity> controller =
                Robolectric.buildActivity(NotActiveAppActivity.class, NotActiveAppActivity.createStartIntent(app)).setup();
        NotActiveAppActivity activity = controller.get();
        Button settings = activity.findViewById(R.id.permission_button_settings);
        TextView caption = activity.findViewById(R.id.permission_text_caption);

        // Step 1: the runtime permissions.
        assertEquals(activity.getString(R.string.permission_button_settings_text), settings.getText().toString());
        assertEquals(activity.getString(R.string.permission_or_battery_optimization_text_caption_welcome, activity.getString(R.string.app_name))
                + "\n" + activity.getString(R.string.step_n_of_m, 1, 5), caption.getText().toString());
        // On the first step the button asks only for the camera; SMS waits for its own step, as
        // the next request shows.
        settings.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // Step 2: sending SMS.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertEquals(activity.getString(R.string.send_sms_permission_button_settings_text), settings.getText().toString());
        // Only the step suffix is checked here, because the rest of the caption may differ from
        // the welcome text of step 1.
        assertTrue(caption.getText().toString().endsWith(activity.getString(R.string.step_n_of_m, 2, 5)));
        settings.performClick();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Nothing left: on to the login, as nobody is logged in.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // With every permission now granted and no session from TestSupport.logIn, resuming ends
        // the wizard: the activity finishes and LoginActivity is the next start.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUpdateDownloadShowsItsProgressAfterAPauseAndInstallsThroughTheFileProvider() {
        Application app = RuntimeEnvironment.getApplication();
        // Called with no arguments, it leaves no permission missing, so the button on the first
        // screen starts the update service rather than a permission request.
        TestSupport.grantAllBut();
        // The stored version 2230 comes back as the file name app2230.apk in the install URI
        // below.
        AppContext.getInstance().getPreferenceStore().putInt("APP_VERSION", 2230);
        ActivityController<NotActiveAppActivity> controller =
                Robolectric.buildActivity(NotActiveAppActivity.class, NotActiveAppActivity.createStartIntent(app)).setup();
        NotActiveAppActivity activity = controller.get();
        activity.findViewById(R.id.permission_button_settings).performClick();
        assertEquals(UpdateAppIntentService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Left and resumed before the download has written its temp file.
        controller.pause().resume();
        ApkDownloader downloader = AppContext.getInstance().getApkDownloader();
        // A float percentage of 40.0 shows as the integer 40 on the dialog.
        downloader.notifyProgress(40f);
        // The progress reaches the dialog only after the main looper runs, so the test idles it
        // before reading the dialog.
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(40, progress.getProgress());

        // Finishing with the downloader's own file path should dismiss the dialog and start the
        // installer for that file.
        downloader.notifyDownloadFinished(downloader.getApkFile().getAbsolutePath());
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is handed over as a content URI under the fileProvider authority, with path
        // downloads/app2230.apk, and not as a plain file path.
        assertEquals("content://eu.obrazo.skygdandroid.fileProvider/downloads/app2230.apk", install.getData().toString());
    }
}
