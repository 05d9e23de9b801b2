/*
 * Shows the login screen or forwards straight on, depending on a permission check, an intent extra
 * and the shared login controller's state. The controller's callback is attached only between
 * onResume and onPause, so a login that progressed while the screen was hidden is replayed from
 * the controller's stored status on resume. Success opens the main screen or, for a user switch,
 * tells the foreground service to change user and returns an OK result to the caller. App updates
 * run alongside: an install-state listener lives from onStart to onStop, and update info is
 * re-queried on each resume to show a snackbar or a non-cancellable update dialog.
 */
package com.obrazo.alarmnew.ui.activity;

import app.device.AppUtils;
import app.device.DeviceStatus;
import app.core.AppContext;
import app.dialog.ConfirmDialogFragment;
import app.ui.LoginFragment;

import alarm.controller.LoginController;
import alarm.controller.TaskListenerAdapter;
import alarm.controller.TaskStatus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import eu.obrazo.skygdandroid.R;

public class LoginActivity extends BaseActivity implements ConfirmDialogFragment.ConfirmListener {

    /**
     * Key built from the package name; it is set only by startForChangeUser and read once in
     * onCreate into changeUser.
     */
    private static final String EXTRA_CHANGE_USER = LoginActivity.class.getPackage().getName() + ".CHANGE_USER";

    private boolean changeUser = false;
    private LoginController loginSession;
    /**
     * Attached in onResume and removed in onPause; a failure passes the controller's dismissible
     * flag through to the error display, and a success leaves via goToMain.
     */
    private TaskListenerAdapter<LoginController, Object> loginCallback = new TaskListenerAdapter<LoginController, Object>() {
        @Override
        public void onStart(LoginController task) {
            super.onStart(task);
            hideKeyboard();
            showProgress();
        }

        @Override
        public void onFailure(LoginController task, String errorMessage, boolean dismissible) {
            super.onFailure(task, errorMessage, dismissible);
            hideProgress();
            showErrorMessage(errorMessage, dismissible);
        }

        @Override
        public void onSuccess(LoginController task) {
            super.onSuccess(task);
            hideProgress();
            goToMain();
        }
    };

    /**
     * Builds but does not start the intent; REORDER_TO_FRONT reuses an existing instance, and
     * SINGLE_TOP sends the intent to onNewIntent when that instance is already on top.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Both branches finish this activity; in change-user mode the main screen is not opened, and
     * the caller from startForChangeUser receives RESULT_OK for request 200.
     */
    private void goToMain() {
        if (!changeUser) {
            MainActivity.start(this);
        } else {
            ObrazoForegroundService.startSelf(this, ObrazoForegroundService.ACTION_CHANGE_USER);
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before the permission check, so loginSession is assigned on every path through
        // onCreate.
        loginSession = AppContext.getInstance().getLoginController();
        // Any nonzero flag value hands off to the not-active screen and returns before a layout is
        // set.
        if (DeviceStatus.getPermissionFlags(this) != 0) {
            openNotActiveApp(this);
            return;
        }

        if (getIntent() != null) {
            changeUser = getIntent().getBooleanExtra(EXTRA_CHANGE_USER, false);
        }

        // A logged-in user skips the form unless the change-user extra is set; then goToMain runs
        // at once.
        if (changeUser || !loginSession.isLoggedIn()) {
            AppUtils.hasSoftNavigationBar(this);
            getWindow().setBackgroundDrawableResource(R.drawable.background_login);
            setContentView(R.layout.activity_login);

            Toolbar toolbar = findViewById(R.id.toolbar);
            // Change-user mode shows an up arrow on a transparent toolbar, which
            // onOptionsItemSelected maps to back; a plain login hides the toolbar.
            if (changeUser) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setBackgroundColor(Color.TRANSPARENT);
            } else {
                toolbar.setVisibility(View.GONE);
            }

            // Looked up by tag first so that after recreation the fragment the manager restored is
            // reused instead of a second one being added.
            LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT_TAG");
            if (loginFragment == null) {
                loginFragment = LoginFragment.newInstance();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, loginFragment, "LOGIN_FRAGMENT_TAG")
                        .commit();
            }
            // The check starts only while no manager exists; the lifecycle methods below skip all
            // update work while it is null.
            if (AppContext.getInstance().getAppUpdateManager() == null) {
                AppContext.getInstance().checkAppUpdate();
            }
        } else {
            goToMain();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.debug("onNewIntent");

        // A reused instance re-runs only the permission check here; the change-user extra of the
        // new intent is not read.
        if (DeviceStatus.getPermissionFlags(this) != 0) {
            openNotActiveApp(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // While paused, callback events are not delivered; onResume reads the stored status
        // instead.
        loginSession.removeListener(loginCallback);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginSession.addListener(loginCallback);

        // Replays state: progress stays only if the login is still running, and a stored error is
        // shown once then reset to IDLE. Example: a login fails while paused, the status is
        // COMPLETED_WITH_ERROR, the next resume shows the message and sets IDLE, so a later resume
        // shows nothing.
        if (loginSession.getStatus().getStatus() != TaskStatus.Phase.IN_PROGRESS) {
            hideProgress();
        }
        if (loginSession.getStatus().getStatus() == TaskStatus.Phase.COMPLETED_WITH_ERROR) {
            showErrorMessage(loginSession.getStatus().getErrorMessage(), loginSession.getStatus().isDismissible());
            loginSession.getStatus().setStatus(TaskStatus.Phase.IDLE);
        }
        AppUpdateManager appUpdateManager = AppContext.getInstance().getAppUpdateManager();
        if (appUpdateManager != null) {
            // Queried on every resume so a download finished in the background, or a still-pending
            // immediate update, is surfaced again. The listener is tied to this activity, so an
            // answer that comes after onStop is dropped and asked for again on the next resume.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this, (appUpdateInfo) -> handleAppUpdateState(appUpdateInfo));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUpdateManager appUpdateManager = AppContext.getInstance().getAppUpdateManager();
        if (appUpdateManager != null) {
            // Paired with the unregister in onStop so the listener never outlives the started
            // state.
            appUpdateManager.registerListener(updateStateListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppUpdateManager appUpdateManager = AppContext.getInstance().getAppUpdateManager();
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(updateStateListener);
        }
    }

    InstallStateUpdatedListener updateStateListener = state -> handleInstallState(state);

    private void handleInstallState(InstallState state) {
        // Only the DOWNLOADED state reacts; every other install state is ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            AppUtils.showUpdateSnackbar(this);
        }
    }

    private void handleAppUpdateState(AppUpdateInfo appUpdateInfo) {
        // Downloaded shows the snackbar, installed does nothing; otherwise a dialog appears only
        // when an update is available, the immediate type is allowed and the available version
        // code is at least 4. Example: version code 3 with an immediate update allowed shows
        // nothing.
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            AppUtils.showUpdateSnackbar(this);
        } else if (appUpdateInfo.installStatus() != InstallStatus.INSTALLED) {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // A dialog already shown under the tag is kept, so resumes do not stack copies.
                    if (appUpdateInfo.availableVersionCode() >= 4 && getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_UPDATE_APP) == null) {
                        // The empty third argument leaves only the confirm action;
                        // setCancelable(false) keeps back presses and outside taps from dismissing
                        // it.
                        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstanceWithButtons(LoginActivity.DIALOG_TAG_UPDATE_APP,
                                getString(R.string.app_update_popup),
                                getString(R.string.app_update_popup_action),
                                "",
                                false);
                        confirmDialog.setListener(this);
                        confirmDialog.setCancelable(false);
                        confirmDialog.show(getSupportFragmentManager(), LoginActivity.DIALOG_TAG_UPDATE_APP);
                    }
                }
            }
        }
    }

    private static final String DIALOG_TAG_UPDATE_APP = "DIALOG_TAG_UPDATE_APP";

    @Override
    public void onConfirm(String tag) {
        // Only the update dialog's tag reacts, opening the store page for this package.
        if (TextUtils.equals(tag, DIALOG_TAG_UPDATE_APP)) {
            AppUtils.openPlayStore(this, getPackageName());
        }
    }
    @Override
    public void onReport(String tag, String content, ErrorResponse errorResponse) {
        // Any report, whatever its tag, resets the login status to IDLE so the stored error is not
        // replayed on the next resume.
        loginSession.getStatus().setStatus(TaskStatus.Phase.IDLE);
    }

    @Override
    public void onCancelled(String tag) {

    }
    /**
     * Used by onCreate and onNewIntent; starting the next screen before finishing keeps the given
     * activity from closing with nothing shown.
     */
    public static void openNotActiveApp(Activity activity) {
        NotActiveAppActivity.start(activity);
        activity.finish();
    }

    /**
     * Same flags as createIntent, but started directly from the given context.
     */
    public static void startLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * The only entry that sets the change-user extra; request code 200 is the code the caller's
     * result arrives under after goToMain.
     */
    public static void startForChangeUser(Activity context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_CHANGE_USER, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivityForResult(intent, 200);
    }
}
