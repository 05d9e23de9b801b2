/*
 * Runs the app's main screen: a navigation drawer whose selection swaps one fragment into the
 * content frame, plus dialogs that react to controller events, BLE button events, incoming intents
 * and in-app update state. The controllers come from the app-wide context in onCreate; listeners
 * are attached in onResume and detached in onPause, so callbacks reach this screen only between
 * those two calls. The field selectedMenuId is the shared state: showFragmentForMenuId writes it,
 * while the drawer rebuild, back handling and listeners read it, and it survives recreation
 * through the saved state. Startup prompts (SMS warning, profile photo) pass through a small queue
 * so that only one is on screen at a time.
 */
package com.obrazo.alarmnew.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.AboutFragment;
import app.ui.DeveloperFragment;
import app.ui.MainFragment;
import app.ui.PersonalDataFragment;
import app.ui.RecordFragment;
import app.ui.SafetyTimerFragment;
import app.ui.SafetyTimerCountdownFragment;
import app.ui.SettingsFragment;
import app.ui.Snackbar;
import app.ui.SnackbarPresenter;
import app.layout.LineMode;

import app.core.AppContext;
import app.dialog.ConfirmDialogFragment;
import app.dialog.OptionsDialogFragment;
import app.device.AppUtils;
import app.device.DeviceStatus;
import app.device.ImageHelper;
import app.device.IntentUtils;
import app.alarm.task.ClientSettingsCommand;

import alarm.controller.AlarmController;
import alarm.controller.BeaconUpdateTask;
import alarm.controller.ProfilePhotoController;
import alarm.controller.RegisterClientController;
import alarm.controller.SafetyTimerController;
import alarm.controller.TaskListenerAdapter;
import alarm.controller.TaskStatus;

import app.storage.PreferenceStore;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.obrazo.alarmnew.bluetooth.BleButtonListener;
import com.obrazo.alarmnew.bluetooth.BleFailedReason;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.safeclick.SafeClickManager;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;

import eu.obrazo.skygdandroid.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivity
    implements NavigationView.OnNavigationItemSelectedListener, ConfirmDialogFragment.ConfirmListener, SettingsFragment.SettingsListener, BleButtonListener, OptionsDialogFragment.OptionListener {
    /**
     * Preference keys under which onOptionSelected stores the package and activity name of the
     * dialer the user picked.
     */
    private static final String KEY_DEFAULT_CALL_DIALLER_ACTIVITY_INFO_NAME = "DEFAULT_CALL_DIALLER_ACTIVITY_INFO_NAME";
    private static final String KEY_DEFAULT_CALL_DIALLER_PACKAGE_NAME = "DEFAULT_CALL_DIALLER_PACKAGE_NAME";
    /**
     * Used as the fragment tag, the queue entry and the action id passed back to onConfirm and
     * onCancelled for the profile photo prompt.
     */
    private static final String DIALOG_TAG_PROFILE_PHOTO = "DIALOG_TAG_PROFILE_PHOTO";
    /**
     * Path of the image file created in onPhotoClick. It is kept in the saved state so that a
     * capture result arriving after recreation can still fall back to this file.
     */
    private String photoFilePath;
    /**
     * Dialers behind the options dialog. onOptionSelected indexes this list by the chosen
     * position, so it must match the label order the dialog was built from.
     */
    private List<ResolveInfo> dialerApps;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Id of the drawer item whose screen is showing; R.id.drawer_alarm is the home value used on a
     * fresh start and by back handling.
     */
    private int selectedMenuId;
    private PreferenceStore settingsStorage;
    private AlarmController alarmController;
    private SafetyTimerController safetyTimerController;
    private ButtonManagerFactory buttonManagerFactory;
    /**
     * Feeds dialer and client-setting events to defaultDialerListener; onResume also calls
     * setupDialerApps on it, and onOptionSelected calls cancelDialerNotification.
     */
    private BeaconUpdateTask defaultDialerManager;
    private RegisterClientController registerClientController;
    private ProfilePhotoController profilePhotoController;
    private TextView titleView;
    private final String selectedMenuIdKey = "selected_menu_id";
    /**
     * Tags of startup prompts waiting to be shown, in order. The first entry is the prompt on
     * screen; removeDialogTag drops a finished one and shows the next.
     */
    private final ArrayList<String> pendingDialogTags = new ArrayList<>();
    /**
     * The out-of-range dialog currently or last shown; buttonConnected and onDestroy dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Created with the no-argument constructor when the activity is constructed, so it posts to
     * that thread's looper, the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted with a 10-minute delay by showSafeClickOutOfRange and removed when a new dialog
     * replaces it, when the button connects, or in onDestroy.
     */
    private Runnable dismissDialogRunnable = () -> dismissDialog();
    /**
     * Down time of the key press that last triggered the alarm, 0 before any. Repeated key events
     * of one press share a down time, so one long press triggers only once.
     */
    private long alarmTriggerDownTime;
    /**
     * Mirrors the profile photo upload in the progress indicator and shows its errors while the
     * screen is in the foreground.
     */
    private TaskListenerAdapter<ProfilePhotoController, Object> profilePhotoListener =
        new TaskListenerAdapter<ProfilePhotoController, Object>(){

            @Override
            public void onFailure(ProfilePhotoController task, String errorMessage, boolean dismissible)
            {
                hideProgress();
                // Setting IDLE marks the error as handled, so the COMPLETED_WITH_ERROR check in
                // onResume won't show it a second time.
                profilePhotoController.getStatus().setStatus(TaskStatus.Phase.IDLE);
                if(!TextUtils.isEmpty(errorMessage))
                    showDialogFragment(errorMessage, task.getClass().getSimpleName(), dismissible);
            }

            @Override
            public void onStart(ProfilePhotoController task)
            {
                showProgress();
            }

            @Override
            public void onSuccess(ProfilePhotoController task)
            {
                hideProgress();
            }
        };

    /**
     * Reacts to progress types from the dialer task: prompt for a default dialer, close the dialer
     * prompts, or rebuild the drawer after a setting change.
     */
    private TaskListenerAdapter<BeaconUpdateTask, HashMap<String, String>> defaultDialerListener = new TaskListenerAdapter<BeaconUpdateTask, HashMap<String, String>>(){

        @Override
        public void onFailure( BeaconUpdateTask task, String errorMessage, boolean dismissible)
        {
            super.onFailure(task, errorMessage, dismissible);
            if(!TextUtils.isEmpty(errorMessage))
            {
                String taskName = task.getClass().getSimpleName();
                showDialogFragment(errorMessage, taskName, dismissible);
            }
        }

        @Override
        public void onProgress(BeaconUpdateTask task, String progressType, HashMap<String, String> params)
        {
            super.onProgress(task, progressType, params);
            // The same action arriving by intent goes through handleIntent to this same method.
            if(TextUtils.equals(BeaconUpdateTask.SET_DEFAULT_DIALER_ACTION, progressType))
                showDefaultDialerDialog();
            else
            if(TextUtils.equals(BeaconUpdateTask.NO_NEED_SET_DEFAULT_DIALER_ACTION, progressType))
            {
                // When the default dialer changes, both dialer prompts are looked up by tag and
                // each one that is present is dismissed.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_SET_DEFAULT_DIALER");
                if(fragment != null && (fragment instanceof ConfirmDialogFragment))
                    ((ConfirmDialogFragment)fragment).dismissAllowingStateLoss();
                fragment = getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_SET_DEFAULT_DIALER_OPTIONS");
                if(fragment != null && (fragment instanceof OptionsDialogFragment))
                    ((OptionsDialogFragment)fragment).dismissAllowingStateLoss();
            } else
            if(TextUtils.equals(ClientSettingsCommand.ACTION_SETTING_CHANGED, progressType) && (params.containsKey("ALARMAPP_URL") || params.containsKey("HIDE_SAFETY_TIMER")))
                updateDrawerMenu();
        }
    };
    /**
     * Registered in onResume so alarm state changes update the drawer and can pull the user off
     * restricted screens.
     */
    private TaskListenerAdapter<AlarmController, Alarm> alarmListener = new TaskListenerAdapter<AlarmController, Alarm>() {
        @Override
        public void onFailure(AlarmController task, String errorMessage, boolean dismissible) {
            super.onFailure(task, errorMessage, dismissible);
            if (!TextUtils.isEmpty(errorMessage)) {
                String taskName = task.getClass().getSimpleName();
                showDialogFragment(errorMessage, taskName, dismissible);
            }
        }

        @Override
        public void onProgress(AlarmController task, String actionID, Alarm result) {
            super.onProgress(task, actionID, result);
            // Each progress event first leaves a restricted screen if an alarm is active, then
            // rebuilds the drawer so the enabled items match the new alarm state.
            resetMenuIfAlarmActive();
            updateDrawerMenu();
            // For the action id 16 a message-only confirmation with the test-alarm success text is
            // shown, tagged with the action id.
            if (TextUtils.equals(actionID, String.valueOf(16))) {
                ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstanceMessageOnly(actionID,
                    getString(R.string.test_alarm_success), false);
                fragment.show(getSupportFragmentManager(), actionID);
            }
        }
    };
    private TaskListenerAdapter<RegisterClientController, Object> registerClientListener =
        new TaskListenerAdapter<RegisterClientController, Object>(){

            @Override
            public void onFailure( RegisterClientController task, String errorMessage, boolean dismissible)
            {
                super.onFailure(task, errorMessage, dismissible);
                if(!TextUtils.isEmpty(errorMessage))
                {
                    String taskName = task.getClass().getSimpleName();
                    showDialogFragment(errorMessage, taskName, dismissible);
                }
            }
        };
    /**
     * Mirrors the safety timer request in the progress indicator and re-renders the timer screen
     * when its state changes.
     */
    private TaskListenerAdapter<SafetyTimerController, Object> safetyTimerListener =
        new TaskListenerAdapter<SafetyTimerController, Object>(){

            @Override
            public void onFailure(SafetyTimerController task, String errorMessage, boolean dismissible)
            {
                hideProgress();
                safetyTimerController.getStatus().setStatus(TaskStatus.Phase.IDLE);
                if(!TextUtils.isEmpty(errorMessage))
                    showDialogFragment(errorMessage, task.getClass().getSimpleName(), dismissible);
            }

            @Override
            public void onProgress(SafetyTimerController task, String actionID, Object result) {
                super.onProgress(task, actionID, result);
                // Re-showing the timer screen lets showFragmentForMenuId choose again between the
                // countdown and the setup fragment. That happens only for the action id 5, while
                // the timer screen is open and no alarm is active.
                if (selectedMenuId == R.id.drawer_safety_timer
                    && TextUtils.equals(String.valueOf(5), actionID)) {
                    if (alarmController.state == AlarmController.AlarmState.None) {
                        showFragmentForMenuId(R.id.drawer_safety_timer);
                    }
                }
            }

            @Override
            public void onSuccess(SafetyTimerController task) {
                hideProgress();
                // After a successful request the timer screen is rebuilt so it reflects the stored
                // SAFETY_TIMER_SET_ON_SERVER flag.
                if (selectedMenuId == R.id.drawer_safety_timer) {
                    showFragmentForMenuId(R.id.drawer_safety_timer);
                }
            }

            @Override
            public void onStart(SafetyTimerController task)
            {
                showProgress();
            }
        };

    // Create a listener to track request state updates.
    InstallStateUpdatedListener installStateListener = state -> onInstallStateChanged(state);

    /**
     * The beep starts only when the current manager's button is connected. The indefinite
     * snackbar's action stops it through cancelBeep, and buttonDismissBeep can also close the
     * snackbar.
     */
    private void beepFindSafeClick()
    {
        logger.debug("beepSafeClick");
        if(buttonManagerFactory != null && buttonManagerFactory.getCurrentManager().isButtonConnected())
        {
            logger.debug("beepSafeClick mObrazoService != null && safe click is connected");
            buttonManagerFactory.getCurrentManager().beepButtonOn(true);
            SnackbarPresenter.show(Snackbar.create(getApplicationContext()).setLineMode(LineMode.MULTI_LINE).setText(getString(R.string.info_find_safeclick)).setActionText(getString(R.string.cancel_beep)).setDuration(Snackbar.Duration.LENGTH_INDEFINITE).setActionListener(snackbar-> {
                cancelBeep(snackbar);
            }) , this);
        }
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings a running instance forward so it receives the intent
     * in onNewIntent instead of a second instance being created. The optional message is read and
     * removed by handleIntent.
     */
    public static Intent newIntent(Context context, String action, String message) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(action);
        if (message != null)
            intent.putExtra("message", message);
        return intent;
    }

    /**
     * Checks in order: a message extra, the two button failure actions, then the dialer and safety
     * timer actions. Only the message case returns true. Removing the extra means a later pass
     * over the same Intent object shows no message again.
     */
    private boolean handleIntent(Intent intent)
    {
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("message"))
        {
            String message = intent.getExtras().getString("message");
            logger.debug("handleIntent,message:" + message);
            showMessageDialog(message);
            intent.removeExtra("message");
            return true;
        }

        if ( intent != null && buttonManagerFactory != null) {
            String intentAction = intent.getAction();
            // The action strings are read from the manager the factory currently returns, so which
            // actions match depends on the active button type.
            String safeClickEvent = buttonManagerFactory.getCurrentManager().BLE_BUTTON_CONNECTION_FAILED_NEED_RESET;
            if (TextUtils.equals(intentAction, safeClickEvent)) {
                new MaterialDialog.Builder(this)
                    .content(R.string.safeclick_cannot_connect_reset_instructions)
                    .positiveText(android.R.string.ok)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                        }

                    })
                    .show();
                return false;
            }
        }
        if ( intent != null && buttonManagerFactory != null) {
            String intentAction = intent.getAction();
            // Unlike the reset case, the text here comes from the current manager's own
            // instruction.
            String safeClickEvent = buttonManagerFactory.getCurrentManager().BLE_BUTTON_NOT_FOUND_TO_CONNECT;
            if (TextUtils.equals(intentAction, safeClickEvent)) {
                new MaterialDialog.Builder(this)
                    .content(buttonManagerFactory.getCurrentManager().getNotFoundConnectInstruction())
                    .positiveText(android.R.string.ok)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                        }

                    })
                    .show();
                return false;
            }
        }

        // The dialer action opens or refreshes the dialer prompt; the timer action switches to the
        // safety timer screen.
        if(intent != null && TextUtils.equals(intent.getAction(), BeaconUpdateTask.SET_DEFAULT_DIALER_ACTION))
            showDefaultDialerDialog();
        else
        if(intent != null
            && TextUtils.equals(intent.getAction(), SafetyTimerController.ACTION_SHOW_TIMER))
            showFragmentForMenuId(R.id.drawer_safety_timer);
        return false;
    }

    /**
     * Acts only while the button is still connected; otherwise the snackbar is left as it is.
     */
    private void cancelBeep(Snackbar snackbar) {
        if (buttonManagerFactory != null && buttonManagerFactory.getCurrentManager().isButtonConnected()) {
            buttonManagerFactory.getCurrentManager().beepButtonOff();
            SnackbarPresenter.dismiss();
        }
    }

    /**
     * Run by the handler when the 10-minute timer of the out-of-range dialog expires.
     */
    private void dismissDialog(){
        if(alertDialog.isShowing())
            alertDialog.dismiss();
    }

    /**
     * A flexible update that has finished downloading is announced with the install snackbar.
     */
    private void onInstallStateChanged(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            AppUtils.showUpdateSnackbar(this);
        }
    }

    /**
     * Posted from onActivityResult; the isFinishing guard keeps it from starting a fragment
     * transaction on an activity that is closing.
     */
    private void showAlarmMenu()
    {
        if(!isFinishing())
            showFragmentForMenuId(R.id.drawer_alarm);
    }

    /**
     * An already downloaded update gets the install snackbar. An available update that allows the
     * immediate type and has priority 4 or more gets a non-cancelable prompt; priority 3, for
     * example, gets nothing. The tag lookup stops a second prompt when the update check answers
     * again on a later resume.
     */
    private void checkAppUpdate(final AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            AppUtils.showUpdateSnackbar(this);
        } else
            if(appUpdateInfo.installStatus() != InstallStatus.INSTALLED
                && appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && appUpdateInfo.updatePriority() >= 4
                    && getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_UPDATE_APP") == null)
                {
                    // Confirming this prompt reaches onConfirm, which opens this package's store
                    // page.
                    ConfirmDialogFragment confirmFragment = ConfirmDialogFragment.newInstanceWithButtons("DIALOG_TAG_UPDATE_APP",
                        getString(R.string.app_update_popup),
                        getString(R.string.app_update_popup_action),
                        "",
                        false);
                    confirmFragment.setListener(this);
                    confirmFragment.setCancelable(false);
                    confirmFragment.show(getSupportFragmentManager(), "DIALOG_TAG_UPDATE_APP");
                }
            }
    }

    /**
     * Every branch returns true, so the click is consumed by this item listener and the drawer's
     * onNavigationItemSelected is not called for these link items.
     */
    private boolean handleMenuItemClick(AppUtils.LinkEntry le, MenuItem menuItem) {
        String url;
        switch (le.getType()) {
            case InternalBrowser:
                url = le.getUrl();
                if (!le.getUrl().startsWith("http://") && !le.getUrl().startsWith("https://"))
                    url = "http://" + le.getUrl();
                logger.debug("open internal browser link:" + url);
                if (!TextUtils.isEmpty(url)) {
                    BrowserActivity.start(this, le.getUrl(), url);
                }
                return true;

            case ExternalBrowser:
                url = le.getUrl();
                if (!le.getUrl().startsWith("http://") && !le.getUrl().startsWith("https://"))
                    url = "http://" + le.getUrl();
                logger.debug("open external browser link:" + url);
                {
                    if (!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Without an app that handles the URL the click does nothing, instead of
                        // startActivity throwing ActivityNotFoundException.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }

            case AndroidApp:
                logger.debug("open response center menu item android app:" + le.getUrl());

                // An optional "DIAL:" prefix and "package/activity" form select a specific dialer activity
                String packageName = le.getUrl().trim();
                Intent intent = null;
                boolean dial = false;
                if (packageName.startsWith("DIAL:")) {
                    dial = true;
                    packageName = packageName.replace("DIAL:", "");
                }
                if (!packageName.contains("/")) {
                    intent = getPackageManager().getLaunchIntentForPackage(packageName);
                } else {
                    String[] split = packageName.split("/");
                    intent = getPackageManager().getLaunchIntentForPackage(split[0]);
                    if (intent != null && !TextUtils.isEmpty(split[1])) {
                        // Replaces the launcher activity of the package with the named one;
                        // ACTION_DIAL is applied only in this branch, so "DIAL:" without a slash
                        // changes nothing.
                        intent.setClassName(split[0], split[1]);
                        if (dial) {
                            intent.setAction(Intent.ACTION_DIAL);
                        }
                    }
                    // For the store fallback only the package part is kept, not the "pkg/Cls"
                    // form.
                    if(intent == null) packageName = split[0];
                }
                // No launch intent means the package has none or isn't installed, so the user is
                // sent to its store page.
                if (intent == null) {
                    logger.debug("launch intent is equals null, open app in google play");
                    AppUtils.openPlayStore(this, packageName);
                } else {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException exp) {
                        exp.printStackTrace();
                        logger.error("open android app in google play", exp);
                        AppUtils.openPlayStore(this, packageName);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Reads the alarm state from the app-wide controller. On the record, settings or safety timer
     * screens, the same three items updateDrawerMenu disables during an alarm, open dialog
     * fragments are closed and the alarm screen is shown.
     */
    private void resetMenuIfAlarmActive() {
        if (AppContext.getInstance().getAlarmController().state != AlarmController.AlarmState.None) {
            if (selectedMenuId == R.id.drawer_record
                || selectedMenuId == R.id.drawer_settings
                || selectedMenuId == R.id.drawer_safety_timer) {
                AppUtils.dismissDialogFragments(getSupportFragmentManager());
                showFragmentForMenuId(R.id.drawer_alarm);
            }
        }
    }

    /**
     * For example, with the queue [SMS, PHOTO], finishing SMS leaves [PHOTO] and the photo prompt
     * appears. An empty queue returns early.
     */
    private void removeDialogTag(String actionID) {
        if(pendingDialogTags == null || pendingDialogTags.size() <= 0)
            return;
        pendingDialogTags.remove(actionID);
        if(!pendingDialogTags.isEmpty())
            showDialogForTag(pendingDialogTags.get(0));
    }

    /**
     * The resource id is resolved through the action bar, copied into the toolbar's own title
     * view, and the built-in title is hidden again, so only the custom view shows text. onCreate
     * sets the action bar and titleView before the first call.
     */
    private void setToolbarTitle(int stringResID)
    {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(stringResID);
        titleView.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * A new dialog is built only while no earlier one is showing. It dismisses itself after
     * 10 * 60 * 1000 = 600,000 ms, which is 10 minutes; a timer left from an earlier dialog is
     * removed first.
     */
    private void showSafeClickOutOfRange(String title, String message)
    {
        // While the dialog is showing, later out-of-range events are ignored and the running timer
        // is kept.
        if(alertDialog == null || !alertDialog.isShowing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> cancelDialog(dialogInterface, i));
            // The field is replaced with the new dialog, so buttonConnected and onDestroy act on
            // the latest one.
            alertDialog = builder.create();
            alertDialog.show();
            handler.removeCallbacks(dismissDialogRunnable);
            handler.postDelayed(dismissDialogRunnable, 10 * 60 * 1000);
        }
    }

    /**
     * Builds the prompt for a queued tag. Both prompts use the tag as their action id and fragment
     * tag, which lets onResume and onPause find them again. Tags not listed here show nothing.
     */
    private void showDialogForTag(String actionID)
    {
        switch(actionID)
        {
            case DIALOG_TAG_PROFILE_PHOTO:
                ConfirmDialogFragment profilePhotoConfirm = ConfirmDialogFragment.newInstanceWithTitle(
                    DIALOG_TAG_PROFILE_PHOTO,
                    getString(R.string.do_you_want_to_set_up_profile_photo),
                    null,
                    true);
                profilePhotoConfirm.setListener(this);
                profilePhotoConfirm.show(getSupportFragmentManager(), actionID);
                break;
            // Confirm and cancel of this prompt are handled in onConfirm and onCancelled, which
            // both set send_sms_warning.
            case "DIALOG_SEND_SMS_WARNING":
                ConfirmDialogFragment sendSmsConfirm = ConfirmDialogFragment.newInstance(
                    "DIALOG_SEND_SMS_WARNING",
                    getString(R.string.send_sms_setting),
                    getString(R.string.send_sms_setting_message),
                    getString(R.string.ok),
                    getString(R.string.no_button_text), true);
                sendSmsConfirm.setListener(this);
                sendSmsConfirm.show(getSupportFragmentManager(), actionID);
                break;
        }
    }

    /**
     * Records the id first, reuses a fragment already held by the fragment manager under that
     * screen's tag (for example after a restore), replaces the content frame and sets the title.
     * An id with no case leaves the frame unchanged but still becomes selectedMenuId.
     */
    private void showFragmentForMenuId(final int selectedMenuId) {
        logger.debug("onCreate,menuId:" + selectedMenuId);
        this.selectedMenuId = selectedMenuId;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        switch (selectedMenuId) {
            case R.id.drawer_record:
                fragment = getSupportFragmentManager().findFragmentByTag("RECORD_FRAGMENT_TAG");
                if (fragment == null) {
                    fragment = RecordFragment.newInstance();
                }
                fragmentTransaction.replace(R.id.content_frame, fragment, "RECORD_FRAGMENT_TAG");
                setToolbarTitle(R.string.title_record);
                break;

            case R.id.drawer_safety_timer:
                // This runs before the SAFETY_TIMER_SET_ON_SERVER flag is read. When the flag is
                // true the countdown fragment is shown, otherwise the setup fragment; their tags
                // differ, so each is reused separately.
                AppUtils.clearExpiredSafetyTimer();
                if(settingsStorage.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false)) {
                    fragment = getSupportFragmentManager().findFragmentByTag("SAFETY_TIMER_FRAGMENT_TAG");
                    if (fragment == null) {
                        fragment = SafetyTimerCountdownFragment.newInstance();
                    }
                    fragmentTransaction.replace(R.id.content_frame, fragment, "SAFETY_TIMER_FRAGMENT_TAG");
                } else {
                    fragment = getSupportFragmentManager().findFragmentByTag("SAFETY_SET_TIMER_FRAGMENT_TAG");
                    if (fragment == null) {
                        fragment = SafetyTimerFragment.newInstance();
                    }
                    fragmentTransaction.replace(R.id.content_frame, fragment, "SAFETY_SET_TIMER_FRAGMENT_TAG");
                }
                setToolbarTitle(R.string.safety_timer);
                break;

            case R.id.drawer_settings:
                SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT_TAG");
                if (settingsFragment == null) {
                    settingsFragment = SettingsFragment.newInstance();
                }
                // The listener is set on reused fragments too, because a fragment restored after
                // recreation would otherwise have no reference to this activity.
                settingsFragment.setListener(this);
                fragmentTransaction.replace(R.id.content_frame, settingsFragment, "SETTINGS_FRAGMENT_TAG");
                setToolbarTitle(R.string.title_settings);
                break;

            case R.id.drawer_about:
                fragment = getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT_TAG");
                if (fragment == null) {
                    fragment = AboutFragment.newInstance();
                }
                fragmentTransaction.replace(R.id.content_frame, fragment, "ABOUT_FRAGMENT_TAG");
                setToolbarTitle(R.string.title_about);
                break;

            case R.id.drawer_developer:
                fragment = getSupportFragmentManager().findFragmentByTag("DEVELOPER_FRAGMENT_TAG");
                if (fragment == null) {
                    fragment = DeveloperFragment.newInstance(true);
                }
                fragmentTransaction.replace(R.id.content_frame, fragment, "DEVELOPER_FRAGMENT_TAG");
                setToolbarTitle(R.string.title_developer);
                break;

            case R.id.drawer_personal_data_collection:
                fragment = getSupportFragmentManager().findFragmentByTag("PERSONAL_DATA_FRAGMENT_TAG");
                if (fragment == null) {
                    fragment = PersonalDataFragment.newInstance();
                }
                fragmentTransaction.replace(R.id.content_frame, fragment, "PERSONAL_DATA_FRAGMENT_TAG");
                setToolbarTitle(R.string.personal_data_collection_title);
                break;

            case R.id.drawer_alarm:
                fragment = getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT_TAG");
                if (fragment == null) {
                    fragment = MainFragment.newInstance();
                }
                fragmentTransaction.replace(R.id.content_frame, fragment, "MAIN_FRAGMENT_TAG");
                setToolbarTitle(R.string.title_main);
                break;
        }

        fragmentTransaction.commit();
        getFragmentManager().executePendingTransactions();

        // The loop checks the drawer item matching the new selection and stops at the first match;
        // items already checked are left as they are.
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem menuItem = navigationView.getMenu().getItem(i);
            if (menuItem.getItemId() == this.selectedMenuId && !menuItem.isChecked()) {
                menuItem.setChecked(true);
                break;
            }
        }
    }

    /**
     * The prompt appears at once only when nothing is queued; the tag is added either way. With an
     * empty queue, SMS is shown and the queue becomes [SMS]; queueing PHOTO next gives [SMS,
     * PHOTO] and PHOTO waits.
     */
    private void queueDialog(String actionID)
    {
        if(pendingDialogTags.isEmpty())
            showDialogForTag(actionID);
        pendingDialogTags.add(actionID);
    }

    /**
     * The OK button only closes it, and it can't be dismissed by back or an outside touch.
     */
    private void showMessageDialog(String message)
    {
        new MaterialDialog.Builder(this)
            .content(message)
            .positiveText(android.R.string.ok)
            .cancelable(false)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                }

            })
            .show();
    }

    /**
     * If the options dialog is already open, its current labels are passed on so it is replaced
     * only when the dialer list changed. Otherwise the confirm prompt is shown once; confirming it
     * reaches onConfirm, which opens the options with no old list.
     */
    private void showDefaultDialerDialog()
    {
        ArrayList<String> last_apps = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_SET_DEFAULT_DIALER_OPTIONS");
        if(fragment != null)
        {
            OptionsDialogFragment alertFragment = (OptionsDialogFragment)fragment;
            last_apps = alertFragment.getOptions();
            showDialerOptionsDialog(last_apps);
        } else
        {
            fragment = getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_SET_DEFAULT_DIALER");
            if(fragment == null)
            {
                ConfirmDialogFragment alertFragment = ConfirmDialogFragment.newInstanceWithTitle("DIALOG_TAG_SET_DEFAULT_DIALER", getString(R.string.dialers_being_changed), getString(R.string.please_set_default_dialer), true);
                alertFragment.setCancelable(false);
                alertFragment.setListener(this);
                alertFragment.show(getSupportFragmentManager(), "DIALOG_TAG_SET_DEFAULT_DIALER");
            }
        }
    }

    /**
     * The dialer list is refreshed on each call. The comparison is by label and by order: an old
     * [A, B] and a new [A, B] show nothing, while [B, A] or [A, B, C] show a new dialog. A null
     * old list always shows it.
     */
    private void showDialerOptionsDialog(ArrayList<String> old_apps)
    {
        dialerApps = IntentUtils.findCallActivities(this);
        ArrayList<String> result = new ArrayList<String>();
        for(ResolveInfo ri : dialerApps)
            result.add(ri.loadLabel(getPackageManager()).toString());

        // The dialog is only skipped when the list of dialer apps is unchanged
        boolean show_dialog = true;
        if(old_apps != null && result.size() == old_apps.size())
        {
            show_dialog = false;
            for(int idx = 0; idx < result.size(); idx++)
            {
                String app = result.get(idx);
                String old_app = old_apps.get(idx);
                if(!TextUtils.equals(app, old_app))
                {
                    show_dialog = true;
                    break;
                }
            }
        }

        if(show_dialog) {
            OptionsDialogFragment optionsDialogFragment =
                OptionsDialogFragment.newInstance(getString(R.string.please_set_default_dialer), result, R.style.AppTheme_AlertDialogTheme, "DIALOG_TAG_SET_DEFAULT_DIALER_OPTIONS");
            optionsDialogFragment.setListener(this);
            optionsDialogFragment.show(getSupportFragmentManager(), "DIALOG_TAG_SET_DEFAULT_DIALER_OPTIONS");
            logger.debug("showSetDialerOptionsDialog, dialerApps size:" + dialerApps.size());
        }
    }

    /**
     * Uses the same flags as newIntent, but without an action or a message.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * The menu is re-inflated from its resource, then every dynamic state is applied again:
     * find-button visibility, the three alarm-dependent items, developer visibility, safety timer
     * visibility and the link group. Skipping any step would leave the resource default.
     */
    private void updateDrawerMenu()
    {
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.menu_drawer);
        // Called after inflating because inflating resets the find item to its resource
        // visibility.
        onButtonStateChanged();
        if(alarmController.state != AlarmController.AlarmState.None)
        {
            navigationView.getMenu().findItem(R.id.drawer_record).setEnabled(false);
            navigationView.getMenu().findItem(R.id.drawer_settings).setEnabled(false);
            navigationView.getMenu().findItem(R.id.drawer_safety_timer).setEnabled(false);
        } else
        {
            navigationView.getMenu().findItem(R.id.drawer_record).setEnabled(true);
            navigationView.getMenu().findItem(R.id.drawer_settings).setEnabled(true);
            navigationView.getMenu().findItem(R.id.drawer_safety_timer).setEnabled(true);
        }
        if(settingsStorage.getBoolean("key_developer_mode_enabled", false))
            navigationView.getMenu().findItem(R.id.drawer_developer).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.drawer_developer).setVisible(false);
        // When HIDE_SAFETY_TIMER has never been stored, the boolean resource supplies the default.
        if(settingsStorage.getBoolean("HIDE_SAFETY_TIMER",
            getResources().getBoolean(R.bool.hide_safety_timer_default)))
            navigationView.getMenu().findItem(R.id.drawer_safety_timer).setVisible(false);
        else
            navigationView.getMenu().findItem(R.id.drawer_safety_timer).setVisible(true);
        // An empty value, or one that parses to no entries, removes the whole link group from the
        // drawer.
        String alarmapp_url = settingsStorage.getString("ALARMAPP_URL");
        if(TextUtils.isEmpty(alarmapp_url))
            navigationView.getMenu().removeGroup(R.id.group2);
        else
        {
            List<AppUtils.LinkEntry> link_entries = AppUtils.parseLinks(alarmapp_url);
            if(link_entries == null || link_entries.isEmpty())
                navigationView.getMenu().removeGroup(R.id.group2);
            else
            {
                // Ids and order both count up from 1, so the links appear in parsed order. Each
                // lambda captures its own entry, so every item opens its own link.
                int itemId = 1;
                for (final AppUtils.LinkEntry le : link_entries)
                {
                    MenuItem menuItem = navigationView.getMenu().add(R.id.group2, itemId, itemId, le.getTitle());
                    itemId++;
                    menuItem.setIcon(R.drawable.ic_open_in_browser);
                    menuItem.setOnMenuItemClickListener((menuItem1)-> handleMenuItemClick(le, menuItem1));
                }
            }
        }
        Log.d("MainActivity", "selectedMenuId:" + selectedMenuId);

        // The selected item is checked and every other item is unchecked, so the fresh menu shows
        // the current screen.
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem menuItem = navigationView.getMenu().getItem(i);
            if (menuItem.getItemId() == selectedMenuId && !menuItem.isChecked()) {
                menuItem.setChecked(true);
            } else {
                if (menuItem.getItemId() != selectedMenuId)
                    menuItem.setChecked(false);
            }
        }
        navigationView.setCheckedItem(selectedMenuId);
    }

    /**
     * Profile photo errors reported through the base class also reset the task to IDLE, so
     * onResume won't show them again.
     */
    @Override
    public void onReport( String reporter, String error, ErrorResponse errorResponse)
    {
        super.onReport(reporter, error, errorResponse);
        if(TextUtils.equals(reporter, ProfilePhotoController.class.getSimpleName()))
            profilePhotoController.getStatus().setStatus(TaskStatus.Phase.IDLE);
    }

    /**
     * Only the dialer options dialog is handled. The index maps to dialerApps in the label order
     * used in showDialerOptionsDialog; the chosen package and activity are stored, and the dialer
     * notification is cleared.
     */
    @Override
    public void onOptionSelected(int optionIndex, String actionID) {
        logger.debug("onSelectionOption:" + optionIndex + " tag:" + actionID);
        if(TextUtils.equals(actionID, "DIALOG_TAG_SET_DEFAULT_DIALER_OPTIONS")) {
            ResolveInfo ri = dialerApps.get(optionIndex);
            settingsStorage.putString(KEY_DEFAULT_CALL_DIALLER_PACKAGE_NAME, ri.activityInfo.packageName);
            settingsStorage.putString(KEY_DEFAULT_CALL_DIALLER_ACTIVITY_INFO_NAME, ri.activityInfo.name);
            defaultDialerManager.cancelDialerNotification();
            logger.debug("onSelectionOption:" + ri.activityInfo.packageName);
        }
    }

    /**
     * A confirmed photo prompt starts capture and advances the queue. The dialer prompt opens the
     * options list. The SMS warning turns SMS sending on and advances the queue. The update prompt
     * opens the store page.
     */
    @Override
    public void onConfirm(String actionID) {
        if(TextUtils.equals(actionID, DIALOG_TAG_PROFILE_PHOTO))
        {
            onPhotoClick();
            removeDialogTag(actionID);
        } else
            if(TextUtils.equals(actionID, "DIALOG_TAG_SET_DEFAULT_DIALER"))
                showDialerOptionsDialog(null);
        else
            if(TextUtils.equals(actionID, "DIALOG_SEND_SMS_WARNING")) {
                // With both flags set, the check in onResume no longer queues the warning.
                settingsStorage.putBoolean("key_send_sms", true);
                settingsStorage.putBoolean("send_sms_warning", true);
                removeDialogTag(actionID);
            } else
            if(TextUtils.equals(actionID, "DIALOG_TAG_UPDATE_APP")) {
                AppUtils.openPlayStore(this, getPackageName());
            }
    }

    /**
     * Refreshes the drawer only when the current manager is the SafeClickManager.
     */
    @Override
    public void buttonCanNotFindAny(boolean addNewButton) {
        if (buttonManagerFactory.getCurrentManager() instanceof SafeClickManager) {
            onButtonStateChanged();
        }
    }

    /**
     * The out-of-range dialog and its timer are removed, and the field is cleared so the next
     * out-of-range event builds a new dialog.
     */
    @Override
    public void buttonConnected(boolean addNewButton) {
        if(alertDialog != null && alertDialog.isShowing()) {
            handler.removeCallbacks(dismissDialogRunnable);
            alertDialog.dismiss();
            alertDialog = null;
        }
        onButtonStateChanged();
    }

    /**
     * The drawer item is refreshed in every case. No dialog is shown for NoNeedReset, without a
     * factory, or when the manager has already tried the previously connected button. Otherwise
     * NeedReset shows reset instructions, CanNotFoundToConnect the manager's own instruction, and
     * any other reason the too-far text.
     */
    @Override
    public void buttonConnectionFailed(boolean addNewButton, BleFailedReason bleFailedReason) {
        onButtonStateChanged();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        if (bleFailedReason == BleFailedReason.NoNeedReset) return;
        if (buttonManagerFactory == null || buttonManagerFactory.getCurrentManager().haveWeTriedWorkWithPreviousConnectedButton())
            return;

        if (bleFailedReason == BleFailedReason.NeedReset)
            builder.content(R.string.safeclick_cannot_connect_reset_instructions);
        else if (bleFailedReason == BleFailedReason.CanNotFoundToConnect)
            builder.content(buttonManagerFactory.getCurrentManager().getNotFoundConnectInstruction());
        else
            builder.content(R.string.safeclick_is_too_far);

        builder
            .positiveText(android.R.string.ok)
            .cancelable(false)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                }
            })
            .show();
    }

    /**
     * Closes the beep snackbar opened by beepFindSafeClick.
     */
    @Override
    public void buttonDismissBeep() {
        logger.debug("IN ObrazoUI BroadCastReceiver!!!! received action DISMISS_BEEP_SNACK_BAR!");
        SnackbarPresenter.dismiss();
    }

    /**
     * Declining the photo prompt stores the same flag as accepting it, so it isn't offered again.
     * Declining the SMS warning only sets send_sms_warning, leaving key_send_sms off. The dialer
     * prompt has no cancel handling here.
     */
    @Override
    public void onCancelled(String actionID) {
        if(TextUtils.equals(actionID, DIALOG_TAG_PROFILE_PHOTO))
        {
            // The key is the stored phone number itself, so the asked-already flag belongs to that
            // number; after the number changes, onResume offers the prompt again.
            settingsStorage.putBoolean(settingsStorage.getString("phonenumber"), true);
            removeDialogTag(actionID);
        } else
            if(!TextUtils.equals(actionID, "DIALOG_TAG_SET_DEFAULT_DIALER")
                && TextUtils.equals(actionID, "DIALOG_SEND_SMS_WARNING")) {
                settingsStorage.putBoolean("send_sms_warning", true);
                removeDialogTag(actionID);
            }
    }

    /**
     * Push texts use the same non-cancelable message dialog as intent messages.
     */
    @Override
    public void onPushText(String text) {
        logger.debug("onPushMessageReceived,message:" + text);
        showMessageDialog(text);
    }

    /**
     * The find-button item only starts the beep, keeping the drawer open and its check state
     * unchanged. Any other item switches screens, checks itself and closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == R.id.drawer_find_safe_click) {
            beepFindSafeClick();
            return true;
        }
        showFragmentForMenuId(menuItem.getItemId());
        menuItem.setChecked(true);
        drawerLayout.closeDrawers();
        return true;
    }

    /**
     * The find item is visible only when a factory exists, its current manager's button is
     * connected and that manager supports the find feature.
     */
    @Override
    public void onButtonStateChanged() {
        if(buttonManagerFactory != null) {
            boolean safeClickConnected = buttonManagerFactory.getCurrentManager().isButtonConnected();
            logger.debug("updateFindButtonMenuItem safeClickConnected:" + safeClickConnected);
            Log.v(this.getClass().getSimpleName(), "updateFindButtonMenuItem safeClickConnected:" + safeClickConnected);
            if (safeClickConnected && buttonManagerFactory.getCurrentManager().isFindButtonSupported())
                navigationView.getMenu().findItem(R.id.drawer_find_safe_click).setVisible(true);
            else
                navigationView.getMenu().findItem(R.id.drawer_find_safe_click).setVisible(false);
        } else {
            Log.v(this.getClass().getSimpleName(), "updateFindButtonMenuItem mObrazoService == null");
            logger.debug("updateFindButtonMenuItem mObrazoService == null");
            navigationView.getMenu().findItem(R.id.drawer_find_safe_click).setVisible(false);
        }
    }

    /**
     * Request code 100 is the profile photo capture. For request code 200, RESULT_OK returns to
     * the alarm screen when another screen is showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code passed to startImageCaptureChooser in onPhotoClick. A result
        // without a URI falls back to the file at photoFilePath.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // A null data Intent is handled here, so a result without data reaches the file
                // fallback rather than failing.
                Uri photoUri = data == null ? null : data.getData();
                if(photoUri != null)
                    Log.d(getClass().getSimpleName(), photoUri.toString());
                logger.debug("onActivityResult photo profile,photoUri:" + photoUri + ",photoFile:" + photoFilePath);
                if (photoUri != null) {
                    profilePhotoController.uploadProfilePhoto(photoUri);
                } else {
                    profilePhotoController.uploadProfilePhoto(photoFilePath);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                logger.debug("onActivityResult photo profile,result canceled");
            } else {
                logger.debug("onActivityResult photo profile,failure capture");
            }
        } else if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                if (selectedMenuId != R.id.drawer_alarm) {
                    runOnUiThread(() -> showAlarmMenu());
                }
            }
        }
    }

    /**
     * An open drawer is closed first. On the alarm screen back takes the default path; on any
     * other screen it returns to the alarm screen and checks the drawer's first item.
     */
    @Override
    public void onBackPressed() {
        logger.debug("onBackPressed");
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            if(selectedMenuId == R.id.drawer_alarm)
                super.onBackPressed();
            else
            {
                navigationView.getMenu().getItem(0).setChecked(true);
                showFragmentForMenuId(R.id.drawer_alarm);
            }
        }
    }

    /**
     * The controllers are fetched before the early returns, because onPause uses several of them
     * without null checks even when the layout was never set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmTriggerDownTime = 0;
        settingsStorage = AppContext.getInstance().getPreferenceStore();
        profilePhotoController = AppContext.getInstance().getProfilePhotoController();
        buttonManagerFactory = AppContext.getInstance().getButtonManagerFactory();
        defaultDialerManager = AppContext.getInstance().getBeaconUpdateTask();
        alarmController = AppContext.getInstance().getAlarmController();
        registerClientController = AppContext.getInstance().getRegisterClientController();
        safetyTimerController = AppContext.getInstance().getSafetyTimerController();
        int pendingPermissionFlags = DeviceStatus.getPermissionFlags(this);
        // When permissions are missing, the not-active screen is opened and this activity is
        // finished, so it is not resumed with its views unset.
        if (pendingPermissionFlags != 0) {
            LoginActivity.openNotActiveApp(this);
            return;
        }
        // A user who is not logged in is sent to login and this activity finishes before any view
        // is built.
        if( !AppContext.getInstance().getLoginController().isLoggedIn() ) {
            LoginActivity.startLogin(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Only the opened callback is used: the drawer is rebuilt each time it opens, so links,
        // alarm state and button state are current.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                updateDrawerMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        navigationView = findViewById(R.id.navigationview);
        navigationView.setNavigationItemSelectedListener(this);
        // The header is added by hand; onResume writes the phone number into its textUsername
        // view.
        View headerLayout = getLayoutInflater().inflate(R.layout.drawer_header, navigationView, false);
        navigationView.addHeaderView(headerLayout);
        // The parameter holds the saved state. On restore, the fragment manager brings the
        // fragment back; showing its id again reuses it by tag and sets the toolbar title. On a
        // fresh start, the alarm screen is shown.
        if(savedInstanceState != null) {
            showFragmentForMenuId(savedInstanceState.getInt(selectedMenuIdKey, R.id.drawer_alarm));
            photoFilePath = savedInstanceState.getString("photoFilePath");
        } else {
            selectedMenuId = R.id.drawer_alarm;
            showFragmentForMenuId(R.id.drawer_alarm);
        }
        // The launch intent is handled here; later intents arrive through onNewIntent.
        handleIntent(getIntent());
        // While this screen is in front, the volume keys adjust the voice call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // An update check is started only when the app-wide update manager does not exist yet;
        // onResume registers on it once it does.
        if (AppContext.getInstance().getAppUpdateManager() == null) {
            AppContext.getInstance().checkAppUpdate();
        }
    }

    /**
     * For a press that went down at 1000 ms and an event at 2800 ms, the hold is 1800 ms, which is
     * at least 1700, so the alarm fires and 1000 is stored. Later repeats carry the same down time
     * and are skipped. The event always goes on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       logger.debug("Key event -->" + event + ",keyDownTimeWhenAlarmWasTriggered:" + alarmTriggerDownTime);
        // Device-specific external key; a long press of it triggers the alarm once per press
        final int trigger_safetyguard_alarm = 1015;
        if(keyCode == trigger_safetyguard_alarm && event.getDownTime() != alarmTriggerDownTime && event.getEventTime() - event.getDownTime() >= 1700) {
            alarmTriggerDownTime = event.getDownTime();
            AppContext.getInstance().getAlarmController().triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceSamsungXcover3ExternalKey);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        logger.debug("onNewIntent");
        super.onNewIntent(intent);
        // The same permission check as onCreate; with permissions missing, the intent is not
        // handled.
        int pendingPermissionFlags = DeviceStatus.getPermissionFlags(this);
        if (pendingPermissionFlags != 0) {
            LoginActivity.openNotActiveApp(this);
            return;
        }
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home button, shown with the menu icon in onCreate, opens the drawer.
        if (menuItem.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Undoes the registrations made in onResume. The retained SMS and photo prompts lose their
     * listener so their callbacks don't reach a paused activity; onResume sets it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        registerClientController.removeListener(registerClientListener);
        profilePhotoController.removeListener(profilePhotoListener);
        if (buttonManagerFactory != null) {
            buttonManagerFactory.removeListener(this);
        }
        defaultDialerManager.removeListener(defaultDialerListener);
        alarmController.removeListener(alarmListener);
        safetyTimerController.removeListener(safetyTimerListener);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("DIALOG_SEND_SMS_WARNING");
        if(fragment != null)
            ((ConfirmDialogFragment)fragment).setListener(null);
        fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_PROFILE_PHOTO);
        if(fragment != null)
            ((ConfirmDialogFragment)fragment).setListener(null);

        AppUpdateManager appUpdateManager = AppContext.getInstance().getAppUpdateManager();
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    /**
     * After the permission and login checks, the order is: start the foreground service, attach
     * listeners, reattach or queue prompts, sync progress and stored errors, refresh dialers,
     * header and drawer, and finally register for app update state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int pendingPermissionFlags = DeviceStatus.getPermissionFlags(this);
        if (!isFinishing() && pendingPermissionFlags != 0) {
            LoginActivity.openNotActiveApp(this);
            return;
        }
        if( !AppContext.getInstance().getLoginController().isLoggedIn() ) {
            LoginActivity.startLogin(this);
            finish();
            return;
        }
        ObrazoForegroundService.startSelf(this);
        if (!isFinishing()) {
            profilePhotoController.addListener(profilePhotoListener);
            if (buttonManagerFactory != null) {
                buttonManagerFactory.addListener(this);
            }
            defaultDialerManager.addListener(defaultDialerListener);
            registerClientController.addListener(registerClientListener);
            alarmController.addListener(alarmListener); // to receive state changes (call menu update)
            safetyTimerController.addListener(safetyTimerListener);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("DIALOG_SEND_SMS_WARNING");
            if(fragment != null && (fragment instanceof ConfirmDialogFragment))
                ((ConfirmDialogFragment)fragment).setListener(this);
            else
                if(!settingsStorage.getBoolean("key_send_sms", false) && !settingsStorage.getBoolean("send_sms_warning", false))
                    queueDialog("DIALOG_SEND_SMS_WARNING");
            fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_PROFILE_PHOTO);
            if(fragment != null && (fragment instanceof ConfirmDialogFragment))
                ((ConfirmDialogFragment)fragment).setListener(this);
            else
            if(!settingsStorage.contains(settingsStorage.getString("phonenumber"))
                && !pendingDialogTags.contains(DIALOG_TAG_PROFILE_PHOTO))
                queueDialog(DIALOG_TAG_PROFILE_PHOTO);
            fragment = getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_SET_DEFAULT_DIALER");
            if(fragment != null && (fragment instanceof ConfirmDialogFragment))
                ((ConfirmDialogFragment)fragment).setListener(this);
            fragment = getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_SET_DEFAULT_DIALER_OPTIONS");
            if(fragment != null && (fragment instanceof OptionsDialogFragment))
                ((OptionsDialogFragment)fragment).setListener(this);
            // The indicator stays on while either task is in progress, since its onStart call
            // showed it while this screen may have been paused.
            if(profilePhotoController.getStatus().getStatus() != TaskStatus.Phase.IN_PROGRESS && safetyTimerController.getStatus().getStatus() != TaskStatus.Phase.IN_PROGRESS)
                hideProgress();
            // An error that came while no listener was attached is kept in the task status; it is
            // shown here once and the status is reset to IDLE.
            if(profilePhotoController.getStatus().getStatus() == TaskStatus.Phase.COMPLETED_WITH_ERROR)
            {
                showErrorMessage(profilePhotoController.getStatus().getErrorMessage(), profilePhotoController.getStatus().isDismissible());
                profilePhotoController.getStatus().setStatus(TaskStatus.Phase.IDLE);
            }
            if(safetyTimerController.getStatus().getStatus() == TaskStatus.Phase.COMPLETED_WITH_ERROR && !TextUtils.isEmpty(safetyTimerController.getStatus().getErrorMessage()))
            {
                showErrorMessage(safetyTimerController.getStatus().getErrorMessage(), safetyTimerController.getStatus().isDismissible());
                safetyTimerController.getStatus().setStatus(TaskStatus.Phase.IDLE);
            }
            fragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT_TAG");
            if(fragment != null && (fragment instanceof SettingsFragment))
                ((SettingsFragment)fragment).setListener(this);
            // Refreshes the dialer check, whose results arrive through defaultDialerListener
            // registered above.
            defaultDialerManager.setupDialerApps();
            ((TextView)navigationView.getHeaderView(0).findViewById(R.id.textUsername)).setText(settingsStorage.getString("phonenumber"));
            updateDrawerMenu();
            // Runs after the drawer rebuild, so an alarm that started while paused also moves the
            // user off a restricted screen.
            resetMenuIfAlarmActive();

            AppUpdateManager appUpdateManager = AppContext.getInstance().getAppUpdateManager();
            if (appUpdateManager != null) {
                appUpdateManager.registerListener(installStateListener);
                // Tied to this activity, so an answer that comes after onStop shows nothing.
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this, appUpdateInfo -> checkAppUpdate(appUpdateInfo));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog here keeps it from outliving its window.
        super.onDestroy();
        // The out-of-range dialog and its 10-minute timer go with this screen.
        handler.removeCallbacks(dismissDialogRunnable);
        if(alertDialog != null)
            alertDialog.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate when savedInstanceState is not null.
        super.onSaveInstanceState(outState);
        outState.putString("photoFilePath", photoFilePath);
        outState.putInt(selectedMenuIdKey, selectedMenuId);
    }

    @Override
    public void onPhotoClick() {
        // Starting capture also marks the prompt as answered for this phone number, whether it
        // came from the prompt or from settings.
        settingsStorage.putBoolean(settingsStorage.getString("phonenumber"), true);
        try {
            // The path is assigned inside the call, before the chooser starts, so onActivityResult
            // can fall back to it. If creating the file throws IOException, nothing is launched
            // and the previous path stays.
            IntentUtils.startImageCaptureChooser(this, 100, photoFilePath = ImageHelper.createImageFile(this).getAbsolutePath());
        } catch (IOException exception) {
            logger.debug("Error getting profile photo - " + exception.getMessage());
        }
    }

    private void onNavigationClick(View view)
    {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Cancelling also closes the dialog; the handler's later dismiss finds it no longer showing.
     */
    private static void cancelDialog(DialogInterface dialogInterface, int which)
    {
        dialogInterface.cancel();
    }

    @Override
    public void buttonNotConnection(boolean addNewButton) {
        onButtonStateChanged();
    }

    /**
     * Ignored while an out-of-range dialog is already showing, as showSafeClickOutOfRange checks.
     */
    @Override
    public void buttonOutOfRange()
    {
        showSafeClickOutOfRange(getString(R.string.safe_click), getString(R.string.safeclick_out_of_range));
    }

    @Override
    public void buttonUpdateUI() {
        onButtonStateChanged();
    }

    /**
     * Called by the settings fragment, which gets this activity as its listener in
     * showFragmentForMenuId and onResume.
     */
    @Override
    public void navigateTo(int menuId)
    {
        showFragmentForMenuId(menuId);
    }
}
