/*
 * Blocking screen shown while the app cannot run normally. It reads a bit set of unmet conditions
 * from DeviceStatus.getPermissionFlags, takes the first set bit in a fixed priority order, and
 * shows one caption, message and action button for it. The button either requests the missing
 * runtime permission, opens the matching system settings screen, or starts an app update; update
 * progress arrives through the ApkDownloader listener and ends in the package installer. Each
 * onResume reads the flags again, so coming back from settings or a permission prompt moves on to
 * the next unmet condition, and once no flag is set the screen finishes and opens the main or
 * login screen. Dialogs are told apart by fragment tag and routed back through onConfirm, and
 * dialogs requested after onSaveInstanceState wait for the next onResume.
 */
package com.obrazo.alarmnew.ui.activity;

import app.dialog.ConfirmDialogFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.device.IntentUtils;
import app.device.DeviceStatus;
import app.device.PermissionUtils;

import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.service.UpdateAppIntentService;

import app.core.ApkDownloader;
import app.core.AppContext;

import eu.obrazo.skygdandroid.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the confirm listener for its tagged dialogs and as the download listener; it is
 * registered as the download listener only between onResume and onPause.
 */
public class NotActiveAppActivity extends BaseActivity
        implements ConfirmDialogFragment.ConfirmListener, ApkDownloader.DownloadListener {

    /**
     * Intent extras written by createStartIntent and read back in bindPermissionViews; a null
     * caption extra makes each branch fall back to its own default text.
     */
    private static final String EXTRA_CAPTION_TEXT = "EXTRA_CAPTION_TEXT";
    private static final String EXTRA_IS_WIZARD = "EXTRA_IS_WIZARD";

    /**
     * Shared downloader from AppContext; its temp file and its final apk file tell onResume
     * whether a started update is still downloading or is ready to install.
     */
    private ApkDownloader updateManager;
    private ProgressDialog progressDialog;

    /**
     * Set when the update button is pressed and carried across recreation under
     * KEY_UPDATE_APP_WAS_STARTED, so onResume only resumes or installs an update that this screen
     * started.
     */
    private boolean updateAppWasStarted = false;
    /**
     * True from onSaveInstanceState until onRestoreInstanceState; while it is set, permission
     * results record a pending dialog instead of committing a fragment transaction, which the
     * fragment manager rejects once state has been saved.
     */
    private boolean stateSaved;
    /**
     * Dialogs that a permission result wanted while state was saved; onResume shows each one and
     * clears its flag.
     */
    private boolean pendingPermanentDeniedDialog;
    private boolean pendingLocationDialog;

    private static final String KEY_UPDATE_APP_WAS_STARTED = "KEY_UPDATE_APP_WAS_STARTED";

    private static final String CONFIRM_FRAGMENT_TAG = "CONFIRM_FRAGMENT_TAG";
    private static final String PERMANENTLY_PERMISSIONS_DENIED_DIALOG = "PERMANENTLY_PERMISSIONS_DENIED_DIALOG";
    private static final String LOCATION_PERMISSION_DIALOG_TAG = "LOCATION_PERMISSION_DIALOG_TAG";

    /**
     * These request codes let onRequestPermissionsResult tell apart the first permission request,
     * the background location request, the request made from the location disclosure dialog and
     * the SMS request.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS_RESULT = 1;
    private static final int REQUEST_CODE_LOCATION_BACKGROUND_PERMISSIONS_RESULT = 2;
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS_SHOW_DIALOG = 3;
    private static final int REQUEST_CODE_SEND_SMS_PERMISSIONS_RESULT = 4;

    // flags returned by DeviceStatus.getPermissionFlags()
    private static final int APP_VERSION_EXPIRED_STATUS = 1;
    private static final int PERMISSION_STATUS = 2;
    private static final int BATTERY_OPTIMIZATION_STATUS = 4;
    private static final int NOTIFICATION_LISTENER_STATUS = 8;
    private static final int OVERDRAW_PERMISSION_STATUS = 0x10;
    private static final int BACKGROUND_LOCATION_STATUS = 0x20;
    private static final int SEND_SMS_STATUS = 0x40;

    /**
     * Builds the intent through createStartIntent, so the caption and wizard mode reflect the
     * flags at the moment of the call.
     */
    public static void start(Context context) {
        Intent intent = createStartIntent(context);
        context.startActivity(intent);
    }

    /**
     * The caption comes from the first set flag in the order bindPermissionViews uses: expired,
     * permission, SMS, background location, battery, notification listener, overdraw. It stays null
     * when a logged-in user has no flag set, and bindPermissionViews then uses its own default text.
     * A user who is not logged in always gets the welcome caption and wizard mode, whatever the flags.
     */
    public static Intent createStartIntent(Context context) {
        String caption = null;
        boolean isWizard = false;
        int status = DeviceStatus.getPermissionFlags(context);
        AppContext appContext = AppContext.getInstance();
        boolean userIsLoggedIn = appContext.getLoginController().isLoggedIn();
        if (!userIsLoggedIn) {
            caption = context.getString(R.string.permission_or_battery_optimization_text_caption_welcome);
            isWizard = true;
        } else {
            // Each test masks a single bit, so several conditions can be set at once. With status
            // 0x24, both background location (0x20) and battery optimization (4) are set, and the
            // background location caption wins because it is tested first.
            if ((status & APP_VERSION_EXPIRED_STATUS) == APP_VERSION_EXPIRED_STATUS) {
                caption = context.getString(R.string.app_version_expired_text_caption_error);
            } else if ((status & PERMISSION_STATUS) == PERMISSION_STATUS) {
                caption = context.getString(R.string.permission_text_caption_error);
            } else if ((status & SEND_SMS_STATUS) == SEND_SMS_STATUS) {
                caption = context.getString(R.string.send_sms_permission_text_caption_error);
            } else if ((status & BACKGROUND_LOCATION_STATUS) == BACKGROUND_LOCATION_STATUS) {
                caption = context.getString(R.string.background_location_permission_text_caption_error);
            } else if ((status & BATTERY_OPTIMIZATION_STATUS) == BATTERY_OPTIMIZATION_STATUS) {
                caption = context.getString(R.string.battery_optimization_text_caption_error);
            } else if ((status & NOTIFICATION_LISTENER_STATUS) == NOTIFICATION_LISTENER_STATUS) {
                caption = context.getString(R.string.notification_listener_text_caption_error);
            } else if ((status & OVERDRAW_PERMISSION_STATUS) == OVERDRAW_PERMISSION_STATUS) {
                caption = context.getString(R.string.overdraw_permission_text_caption_error);
            }
        }

        Intent intent = new Intent(context, NotActiveAppActivity.class);
        intent.putExtra(EXTRA_CAPTION_TEXT, caption);
        intent.putExtra(EXTRA_IS_WIZARD, isWizard);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched on every creation because onResume and onPause use it without a null check.
        updateManager = AppContext.getInstance().getApkDownloader();
        // Restores whether this screen had started an update before it was recreated.
        if (savedInstanceState != null) {
            updateAppWasStarted = savedInstanceState.getBoolean(KEY_UPDATE_APP_WAS_STARTED, false);
        }
        // also checking in onResume()
        if (DeviceStatus.getPermissionFlags(this) == 0)
            openMainOrLogin();
        else {
            // Only a screen with some unmet condition loads its layout; onResume reads the flags
            // again and binds the views.
            setContentView(R.layout.activity_not_active_app);
            AppContext appContext = AppContext.getInstance();
            boolean userIsLoggedIn = appContext.getLoginController().isLoggedIn();
            // The foreground service is started only for a logged-in user; a user who is not
            // logged in gets no service from this screen.
            if (userIsLoggedIn) {
                ObrazoForegroundService.startSelf(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops progress callbacks while the screen is not in front; onResume registers the
        // listener again.
        updateManager.removeListener(this);
        // Dropping the dialog reference here means onResume or the next onProgress builds a fresh
        // dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logger.info("onRequestPermissionsResult, permissions size:" + permissions.length +
                ", grantResults size:" + grantResults.length);
        // Every branch that wants a dialog checks stateSaved first: before state is saved it shows
        // the dialog at once, otherwise it sets a pending flag for onResume.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_PERMISSIONS_RESULT:
                // Handles the first request made from handleSettingsClick. If the first result is
                // granted but location is still missing, the location disclosure dialog follows.
                // Otherwise the code looks for a permission that is still denied and has no
                // rationale to show.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The else below belongs to the inner stateSaved check, not to this location
                    // check.
                    if (!PermissionUtils.hasLocationPermission(this))
                        if (!stateSaved)
                            showLocationPermissionDialog();
                        else
                            pendingLocationDialog = true;
                } else if (permissions.length > 0) {
                    // no rationale for a denied one means the user chose not to be asked again
                    for (String permission : permissions)
                        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            if (!stateSaved)
                                showPermanentlyDeniedDialog();
                            else
                                pendingPermanentDeniedDialog = true;
                            // One permanent denial is enough for the dialog, so the scan stops at
                            // the first match.
                            break;
                        }
                }
                break;
            // Each of these requests carries a single permission, so only the first entry is
            // checked. A denial, or an empty result as when the request is interrupted, with no
            // rationale to show sends the user toward app settings.
            case REQUEST_CODE_LOCATION_BACKGROUND_PERMISSIONS_RESULT:
            case REQUEST_CODE_SEND_SMS_PERMISSIONS_RESULT:
                if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        && permissions.length > 0
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    if (!stateSaved)
                        showPermanentlyDeniedDialog();
                    else
                        pendingPermanentDeniedDialog = true;
                }
                break;

            // Handles the request made after the disclosure dialog. A granted first entry ends
            // here; the next onResume reads the flags again and moves the screen on.
            case REQUEST_CODE_LOCATION_PERMISSIONS_SHOW_DIALOG:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    return;
                if (permissions.length <= 0)
                    return;
                // Any permission that is still denied and has no rationale leads to the settings
                // dialog, shown once.
                for (String permission : permissions) {
                    boolean result = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (result == false && ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

                        if (!stateSaved)
                            showPermanentlyDeniedDialog();
                        else
                            pendingPermanentDeniedDialog = true;
                        break;
                    }
                }
                break;

            // Request codes this screen did not issue go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A recreated instance can commit fragments again from here on, so deferred dialogs are no
        // longer needed.
        stateSaved = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered before the update checks below, so progress from a running download reaches
        // the dialog.
        updateManager.addListener(this);

        int status = DeviceStatus.getPermissionFlags(this);
        // needToUpdate holds only while the expired bit is set. An existing temp file means the
        // download is still running; an existing final apk means it can go straight to the
        // installer.
        boolean needToUpdate = (status & APP_VERSION_EXPIRED_STATUS) == APP_VERSION_EXPIRED_STATUS;

        // an update was started before: show its progress or install the downloaded file
        if (needToUpdate && updateAppWasStarted && updateManager.getTempApkFile().exists())
            showProgressDialog();
        else if (needToUpdate && updateAppWasStarted && updateManager.getApkFile().exists())
            installApk(updateManager.getApkFile().getAbsolutePath());

        // With no flags left the screen hands over and finishes; otherwise the views are rebound
        // for whichever condition now comes first.
        if (status == 0)
            openMainOrLogin();
        else {
            bindPermissionViews();
        }
        // Dialogs that the fragment manager restored after recreation are found by tag and pointed
        // at this instance, so their confirm clicks still reach onConfirm here.
        Fragment confirmFragment = getSupportFragmentManager().findFragmentByTag(CONFIRM_FRAGMENT_TAG);
        if (confirmFragment instanceof ConfirmDialogFragment)
            ((ConfirmDialogFragment) confirmFragment).setListener(this);
        Fragment permanentlyDeniedFragment = getSupportFragmentManager().findFragmentByTag(PERMANENTLY_PERMISSIONS_DENIED_DIALOG);
        if (permanentlyDeniedFragment instanceof ConfirmDialogFragment)
            ((ConfirmDialogFragment) permanentlyDeniedFragment).setListener(this);
        Fragment locationPermissionFragment = getSupportFragmentManager().findFragmentByTag(LOCATION_PERMISSION_DIALOG_TAG);
        if (locationPermissionFragment instanceof ConfirmDialogFragment)
            ((ConfirmDialogFragment) locationPermissionFragment).setListener(this);
        // Dialogs deferred by onRequestPermissionsResult while state was saved are shown now that
        // fragments can be committed.
        if (pendingPermanentDeniedDialog) {
            showPermanentlyDeniedDialog();
            pendingPermanentDeniedDialog = false;
        }
        if (pendingLocationDialog) {
            showLocationPermissionDialog();
            pendingLocationDialog = false;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the update marker across recreation; onCreate reads it back.
        outState.putBoolean(KEY_UPDATE_APP_WAS_STARTED, updateAppWasStarted);
        // From here on, fragment commits would be rejected, so permission results defer their
        // dialogs.
        stateSaved = true;
    }

    /**
     * Total wizard steps for the running Android version, shown as m in the "step n of m" line.
     * Examples: API 30 and later give 5, API 29 gives 4, API 26 to 28 give 3, API 23 to 25 give 4,
     * API 21 and 22 give 2, and older versions give 0.
     */
    private int getTotalSteps() {
        int totalSteps;
        if (Build.VERSION.SDK_INT > 29)
            totalSteps = 5;
        else if (Build.VERSION.SDK_INT > 28)
            totalSteps = 4;
        else if (Build.VERSION.SDK_INT >= 26)
            totalSteps = 3;
        else if (Build.VERSION.SDK_INT >= 23)
            totalSteps = 4;
        else if (Build.VERSION.SDK_INT >= 21)
            totalSteps = 2;
        else
            totalSteps = 0;
        return totalSteps;
    }


    /**
     * Step number of the condition on screen, tested in the same priority order as
     * bindPermissionViews; it is 0 when no tracked bit matches. Example: on API 30 with only the
     * battery bit set it returns 4, so the caption reads step 4 of 5; on API 29 the same bit gives
     * step 3 of 4.
     */
    private int getPermissionStep() {
        int status = DeviceStatus.getPermissionFlags(this);
        int step = 0;
        if ((status & PERMISSION_STATUS) == PERMISSION_STATUS)
            step = 1;
        else if ((status & SEND_SMS_STATUS) == SEND_SMS_STATUS)
            step = 2;
        else if ((status & BACKGROUND_LOCATION_STATUS) == BACKGROUND_LOCATION_STATUS)
            step = 3;
        else if ((status & BATTERY_OPTIMIZATION_STATUS) == BATTERY_OPTIMIZATION_STATUS) {
            step = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 4 : 3;
        } else if ((status & NOTIFICATION_LISTENER_STATUS) == NOTIFICATION_LISTENER_STATUS) {
            // The notification listener step is 4 from API 23, 2 on API 21 and 22, and 0 below
            // that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                step = 4;
            else
                step = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 2 : 0;
        } else if ((status & OVERDRAW_PERMISSION_STATUS) == OVERDRAW_PERMISSION_STATUS) {
            // The overdraw step is 5 from API 30 and 4 on earlier versions.
            step = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 5 : 4;
        }
        return step;
    }

    /**
     * Goes to the main screen for a logged-in user and to login otherwise, then finishes so this
     * screen does not stay in the back stack.
     */
    private void openMainOrLogin() {
        if (AppContext.getInstance().getLoginController().isLoggedIn())
            MainActivity.start(this);
        else
            LoginActivity.startLogin(this);
        finish();
    }

    private void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // From Android 7 another app may not be handed a file URI; the file goes through the
        // FileProvider declared in the manifest instead.
        Uri apkUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(filePath))
                : Uri.fromFile(new File(filePath));
        intent.setDataAndType(apkUri,"application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task, and the read grant lets it open the URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * The exit dialog's tag is also used by the lookup in onResume and the check in onConfirm, so
     * all three must match.
     */
    private void showExitConfirmDialog(View clickedButtonView) {
        String appName = getString(R.string.app_name);
        String message = String.format(getString(R.string.permission_or_battery_optimization_confirm_exit),
                appName);
        String confirmBtnText = getString(R.string.yes);
        String cancelBtnText = getString(R.string.cancel);
        ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstanceWithButtons(CONFIRM_FRAGMENT_TAG,
                message,
                confirmBtnText,
                cancelBtnText,
                true);
        newFragment.setListener(this);
        newFragment.show(getSupportFragmentManager(), CONFIRM_FRAGMENT_TAG);
        // Runs the show transaction at once, so the dialog is in the fragment manager before the
        // click handler returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onConfirm(String tag) {
        // Confirm clicks are routed by dialog tag. The exit dialog finishes this screen, the
        // permanently-denied dialog opens the app's system settings, and the location disclosure
        // starts a new location request.
        if (TextUtils.equals(tag, CONFIRM_FRAGMENT_TAG)) {
            finish();
        } else if (TextUtils.equals(tag, PERMANENTLY_PERMISSIONS_DENIED_DIALOG)) {
            IntentUtils.openAppSettings(this);
        } else if (TextUtils.equals(tag, LOCATION_PERMISSION_DIALOG_TAG)) {
            // Only on API 29 is background location requested together with foreground location.
            // Other versions ask for coarse and fine only, and background location is then
            // requested separately when its flag comes up in handleSettingsClick.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQUEST_CODE_LOCATION_PERMISSIONS_SHOW_DIALOG);
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_LOCATION_PERMISSIONS_SHOW_DIALOG);
        }
    }

    /**
     * Acts on the same highest-priority flag that bindPermissionViews labelled the button for,
     * because both test the bits in the same order.
     */
    private void handleSettingsClick(View clickedButtonView) {
        int status = DeviceStatus.getPermissionFlags(this);
        if ((status & APP_VERSION_EXPIRED_STATUS) == APP_VERSION_EXPIRED_STATUS) {
            // Marked before the service starts and the progress dialog shows at once, so a later
            // onResume, even after recreation, knows to show progress or install the file.
            updateAppWasStarted = true;
            showProgressDialog();
            UpdateAppIntentService.startSelf(this);
        } else if ((status & PERMISSION_STATUS) == PERMISSION_STATUS) {
            logger.info("requestPermissions");
            ArrayList<String> permissions = PermissionUtils.getMissingPermissions(this);
            // If no permission is reported missing but location is still not held, the disclosure
            // dialog comes first, and its confirm makes the request.
            if (!permissions.isEmpty())
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[0]),
                        REQUEST_CODE_LOCATION_PERMISSIONS_RESULT);
            else if (!PermissionUtils.hasLocationPermission(this))
                showLocationPermissionDialog();
        } else if ((status & SEND_SMS_STATUS) == SEND_SMS_STATUS) {
            logger.info("sendSMSPermissions");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    REQUEST_CODE_SEND_SMS_PERMISSIONS_RESULT);
        } else if ((status & BACKGROUND_LOCATION_STATUS) == BACKGROUND_LOCATION_STATUS) {
            logger.info("requestLocationBackgroundPermissions");
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_CODE_LOCATION_BACKGROUND_PERMISSIONS_RESULT);
        } else if ((status & BATTERY_OPTIMIZATION_STATUS) == BATTERY_OPTIMIZATION_STATUS) {
            openBatterySettings();
        } else if ((status & NOTIFICATION_LISTENER_STATUS) == NOTIFICATION_LISTENER_STATUS) {
            openNotificationListenerSettings();
        } else if ((status & OVERDRAW_PERMISSION_STATUS) == OVERDRAW_PERMISSION_STATUS) {
            PermissionUtils.openOverlaySettings(this);
        }
    }

    private void openNotificationListenerSettings() {
        // From API 22 the settings constant is used; earlier versions build the intent from a
        // literal action string.
        Intent intent = Build.VERSION.SDK_INT >= 22
                ? new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                : new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        startActivity(intent);
    }

    /**
     * Asks the system to exempt this package from battery optimization. If no activity handles
     * that request, the error is logged and a message dialog tells the user to do it by hand in
     * settings.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("BatteryLife")
    private void openBatterySettings() {
        Intent powerIntent = new Intent();
        String packageName = getPackageName();
        try {
            powerIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            powerIntent.setData(Uri.parse("package:" + packageName));
            startActivity(powerIntent);
        } catch (ActivityNotFoundException e) {
            logger.error("openBatterySettings exception: ", e);
            // This fallback dialog gets no listener and is not looked up again in onResume.
            ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstanceMessageOnly(
                    "IGNORING_BATTERY_OPTIMIZATION_IN_SETTINGS_DIALOG_TAG",
                    getString(R.string.ignoring_battery_optimization_message_manually),
                    false);
            fragment.show(getSupportFragmentManager(), "IGNORING_BATTERY_OPTIMIZATION_IN_SETTINGS_DIALOG_TAG");
        }
    }

    /**
     * Disclosure shown before a location request. Its allow button reaches onConfirm under
     * LOCATION_PERMISSION_DIALOG_TAG, which makes the request with
     * REQUEST_CODE_LOCATION_PERMISSIONS_SHOW_DIALOG.
     */
    private void showLocationPermissionDialog() {
        ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(
                LOCATION_PERMISSION_DIALOG_TAG,
                getString(R.string.location_permission_disclosure_title, getString(R.string.app_name)),
                getString(R.string.location_permission_disclosure_desc, getString(R.string.app_name)),
                getString(R.string.button_allow),
                getString(R.string.button_deny),
                true);
        fragment.setListener(this);
        fragment.show(getSupportFragmentManager(), LOCATION_PERMISSION_DIALOG_TAG);
    }

    /**
     * Message-only dialog whose confirm opens app settings, where a permanently denied permission
     * can still be granted.
     */
    private void showPermanentlyDeniedDialog() {
        String message = getString(R.string.permissions_permanently_denied_message);
        ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstanceMessageOnly(PERMANENTLY_PERMISSIONS_DENIED_DIALOG, message, false);
        fragment.setListener(this);
        fragment.show(getSupportFragmentManager(), PERMANENTLY_PERMISSIONS_DENIED_DIALOG);
    }

    /**
     * Creates a new horizontal dialog on each call and keeps it in progressDialog for onProgress
     * and onPause.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    /**
     * Fills the screen for the first set flag, tested in the same order as createStartIntent. Each
     * caption is a format string filled with the app name, and a branch uses its own default when
     * the intent carries no caption. In wizard mode the caption gets a second line, "step n of m",
     * from getPermissionStep and getTotalSteps.
     */
    private void bindPermissionViews() {
        View.OnClickListener onSettingsButtonListener = this::handleSettingsClick;
        View.OnClickListener onExitButtonListener = this::showExitConfirmDialog;
        int status = DeviceStatus.getPermissionFlags(this);
        boolean needToUpdate = (status & APP_VERSION_EXPIRED_STATUS) == APP_VERSION_EXPIRED_STATUS;

        Button buttonExit = findViewById(R.id.permission_button_exit);
        buttonExit.setOnClickListener(onExitButtonListener);
        Button buttonSettings = findViewById(R.id.permission_button_settings);
        buttonSettings.setOnClickListener(onSettingsButtonListener);
        TextView captionTextView = findViewById(R.id.permission_text_caption);
        TextView sureTextView = findViewById(R.id.permission_text_make_sure);
        TextView pleaseClickTextView = findViewById(R.id.permission_text_please_click);
        TextView descriptionTextView = findViewById(R.id.permission_text_description);

        // Null when the screen was started for a logged-in user with no flag set at that moment;
        // the branches below then use their defaults.
        String captionText = getIntent().getStringExtra(EXTRA_CAPTION_TEXT);
        boolean isWizard = getIntent().getBooleanExtra(EXTRA_IS_WIZARD, false);
        // The update branch hides the explanation views, clears the second message and relabels
        // the button; it never adds a step line.
        if (needToUpdate) {
            buttonSettings.setText(R.string.update);

            pleaseClickTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);

            captionTextView.setText(String.format(TextUtils.isEmpty(captionText)
                            ? getString(R.string.app_version_expired_text_caption_error)
                            : captionText,
                    getString(R.string.app_name)));
            sureTextView.setText(null);
        } else if ((status & PERMISSION_STATUS) == PERMISSION_STATUS) {
            buttonSettings.setText(R.string.permission_button_settings_text);

            pleaseClickTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.VISIBLE);

            String captionString = String.format(TextUtils.isEmpty(captionText)
                            ? getString(R.string.permission_text_caption_error)
                            : captionText,
                    getString(R.string.app_name));
            if (isWizard)
                captionString += "\n" + getString(R.string.step_n_of_m,
                        getPermissionStep(),
                        getTotalSteps());

            captionTextView.setText(captionString);
            sureTextView.setText(String.format(getString(R.string.permission_text_make_sure),
                    getString(R.string.app_name)));

            // Users flagged in settings as migrating from the old app get a different instruction
            // text.
            if (settings.getBoolean(getString(R.string.key_migration_from_old_app_needed), false))
                pleaseClickTextView.setText(R.string.permission_text_please_click_old_users);
            else
                pleaseClickTextView.setText(R.string.permission_text_please_click);
        } else if ((status & SEND_SMS_STATUS) == SEND_SMS_STATUS) {
            buttonSettings.setText(R.string.send_sms_permission_button_settings_text);

            pleaseClickTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);

            String captionString = String.format(TextUtils.isEmpty(captionText)
                            ? getString(R.string.send_sms_permission_text_caption_error)
                            : captionText,
                    getString(R.string.app_name));
            if (isWizard) {
                captionString += "\n" + getString(R.string.step_n_of_m,
                        getPermissionStep(),
                        getTotalSteps());
            }
            captionTextView.setText(captionString);
            sureTextView.setText(getString(R.string.send_sms_permission_message));

        } else if ((status & BACKGROUND_LOCATION_STATUS) == BACKGROUND_LOCATION_STATUS) {
            buttonSettings.setText(R.string.background_location_permission_button_settings_text);

            pleaseClickTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);

            String captionString = String.format(TextUtils.isEmpty(captionText)
                            ? getString(R.string.background_location_permission_text_caption_error)
                            : captionText,
                    getString(R.string.app_name));
            if (isWizard) {
                captionString += "\n" + getString(R.string.step_n_of_m,
                        getPermissionStep(),
                        getTotalSteps());
            }
            captionTextView.setText(captionString);
            // The message includes the system's own label for the background location option,
            // which getBackgroundPermissionOptionLabel provides from API 30.
            sureTextView.setText(getString(R.string.background_location_permission_message, getPackageManager().getBackgroundPermissionOptionLabel()));

        } else if ((status & BATTERY_OPTIMIZATION_STATUS) == BATTERY_OPTIMIZATION_STATUS) {
            buttonSettings.setText(R.string.battery_optimization_button_settings_text);

            pleaseClickTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);

            String captionString = String.format(TextUtils.isEmpty(captionText)
                            ? getString(R.string.battery_optimization_text_caption_error)
                            : captionText,
                    getString(R.string.app_name));
            if (isWizard) {
                captionString += "\n" + getString(R.string.step_n_of_m,
                        getPermissionStep(),
                        getTotalSteps());
            }
            captionTextView.setText(captionString);
            sureTextView.setText(R.string.ignoring_battery_optimization_message);

        } else if ((status & NOTIFICATION_LISTENER_STATUS) == NOTIFICATION_LISTENER_STATUS) {
            buttonSettings.setText(R.string.notification_listener_button_settings_text);

            pleaseClickTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);

            String captionString = String.format(TextUtils.isEmpty(captionText)
                            ? getString(R.string.notification_listener_text_caption_error)
                            : captionText,
                    getString(R.string.app_name));
            if (isWizard) {
                captionString += "\n" + getString(R.string.step_n_of_m,
                        getPermissionStep(),
                        getTotalSteps());
            }
            captionTextView.setText(captionString);
            sureTextView.setText(R.string.notification_listener_message);

        } else if ((status & OVERDRAW_PERMISSION_STATUS) == OVERDRAW_PERMISSION_STATUS) {
            buttonSettings.setText(R.string.overdraw_permission_button_settings_text);

            pleaseClickTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);

            String captionString = String.format(TextUtils.isEmpty(captionText)
                            ? getString(R.string.overdraw_permission_text_caption_error)
                            : captionText,
                    getString(R.string.app_name));
            if (isWizard) {
                captionString += "\n" + getString(R.string.step_n_of_m,
                        getPermissionStep(),
                        getTotalSteps());
            }
            captionTextView.setText(captionString);
            sureTextView.setText(R.string.overdraw_permission_message);

        }
    }

    @Override
    public void onProgress(float progress) {
        // A resume before the temp file existed showed no dialog, so the first progress shows it.
        if (progressDialog == null)
            showProgressDialog();
        // The float progress is truncated for the dialog; for example, 42.7 becomes 42.
        progressDialog.setProgress((int) progress);
    }

    @Override
    public void onDownloadFinished(String filePath) {
        // A null path ends the download without an install; only a real path goes to the
        // installer.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (filePath != null)
            installApk(filePath);
    }

    /**
     * Cancelling any of the confirm dialogs needs no action here.
     */
    @Override
    public void onCancelled(String tag) {
    }
}
