/*
 * Base activity that gives subclasses tag-keyed error and progress dialog fragments, keyboard
 * hiding and lifecycle logging. While resumed, it is registered with AppContext as a push
 * listener. onPushReceived turns a logged-in-elsewhere or account-revoked command into an error
 * dialog through showErrorMessage. Each dialog gets this activity as its listener, and onReport
 * finishes the activity and opens login when the reported text matches one of four account
 * messages. The logger is assigned only in onCreate, so the logging helpers must not run before
 * it.
 */
package com.obrazo.alarmnew.ui.activity;

import app.core.AppContext;
import app.dialog.ErrorDialogFragment;
import app.dialog.ProgressDialogFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.obrazo.alarmnew.gcm.ObrazoGcmListenerService;
import com.obrazo.alarmnew.model.Push;
import com.obrazo.alarmnew.model.response.ErrorResponse;

import eu.obrazo.skygdandroid.R;

import app.logging.AppLogger;

import app.storage.PreferenceStore;

public class BaseActivity extends AppCompatActivity implements ErrorDialogFragment.ErrorDialogListener, ObrazoGcmListenerService.PushListener {

    /**
     * Looked up from the AppContext singleton when the object is constructed, so subclasses can
     * use it even before onCreate.
     */
    protected final PreferenceStore settings = AppContext.getInstance().getPreferenceStore();

    protected AppLogger logger;

    /**
     * The fragment under tagName is cast to ErrorDialogFragment, so the tag must be used only for
     * such dialogs; an absent tag does nothing.
     */
    protected void dismissFragment(String tagName) {
        ErrorDialogFragment currentFrag = (ErrorDialogFragment) getSupportFragmentManager().findFragmentByTag(tagName);
        if (currentFrag != null) {
            currentFrag.dismiss();
            // Runs the dismissal now rather than later, so a findFragmentByTag right after this
            // call no longer returns the old dialog.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void hideProgress() {
        logger.info("hideProgress");
        try {
            if (!isFinishing()) {
                ProgressDialogFragment frag;
                frag = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("PROGRESS_FRAGMENT_TAG");
                if (frag != null) {
                    frag.dismiss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        }catch(Exception ex) {
            // Any exception from the fragment manager is logged and swallowed, so callers need not
            // guard the call.
            logger.error("exception in during of hiding progress, ex:",ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onReport(String title, String data, ErrorResponse errorResponse) {
        // If the reported text equals one of four account-ending messages, such as
        // message_account_revoked, the activity finishes and LoginActivity is started. Any other
        // text is ignored.
        if (TextUtils.equals(data, getString(R.string.UserNotRegistered))
                || TextUtils.equals(data, getString(R.string.error_subscription_canceled))
                || TextUtils.equals(data, getString(R.string.message_logged_in_on_other_device))
                || TextUtils.equals(data, getString(R.string.message_account_revoked))) {
            finish();
            LoginActivity.startLogin(this);
        }
    }

    protected void showDialogFragment(String message, String tagName, boolean setCancelable) {
        ErrorDialogFragment currentFrag = (ErrorDialogFragment) getSupportFragmentManager().findFragmentByTag(tagName);
        // Showing is skipped when a dialog under the tag already has the same message, so repeated
        // errors do not stack. The four-argument comparison mirrors the nulls passed to
        // newInstance below.
        boolean needShowNewFragment;
        if (currentFrag != null) {
            needShowNewFragment = !currentFrag.isSameArguments(null, null, message, null);
        } else {
            needShowNewFragment = true;
        }

        if (needShowNewFragment) {
            // A dialog with a different message under the same tag is removed first, so at most
            // one dialog per tag is shown.
            dismissFragment(tagName);

            ErrorDialogFragment f = ErrorDialogFragment.newInstance(null, null, message, null, false);
            f.setCancelable(setCancelable);
            f.setListener(this);
            f.show(getSupportFragmentManager(), tagName);
            // Executing the show now lets the next lookup by tag find this dialog, so a second
            // call with the same message is skipped.
            getSupportFragmentManager().executePendingTransactions();
        }
    }
    protected void showErrorMessage(String message, boolean setCancelable) {
        showDialogFragment(message, "ERROR_FRAGMENT_TAG", setCancelable);
    }

    protected void showProgress() {
        logger.info("showProgress");
        try {
            if (!isFinishing()) {
                // The tag lookup keeps a single progress dialog. Because the show below is
                // executed at once, two quick calls add only one.
                if (getSupportFragmentManager().findFragmentByTag("PROGRESS_FRAGMENT_TAG") == null) {
                    ProgressDialogFragment progress = ProgressDialogFragment.newInstance();
                    progress.show(getSupportFragmentManager(), "PROGRESS_FRAGMENT_TAG");
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        } catch (Exception ex) {
            logger.error("exception in during of showing progress, ex:", ex);
            ex.printStackTrace();
        }
    }
    @Override
    public void onPushText(String text) {

    }

    @Override
    public void onPushReceived(Push push) {
        // Commands are compared case-insensitively, so "AccountRevoked" and "accountrevoked" both
        // match. Unknown commands are ignored.
        if (TextUtils.equals(push.getCommand().toLowerCase(), "loggedinonotherdevice".toLowerCase())) {
            showErrorMessage(getString(R.string.message_logged_in_on_other_device), true);
        } else if (TextUtils.equals(push.getCommand().toLowerCase(), "accountrevoked".toLowerCase())) {
            showErrorMessage(getString(R.string.message_account_revoked), true);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        logger.info("onResumeFragments");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keyed by the runtime subclass, so log lines name the concrete activity.
        logger = AppLogger.getLogger(getClass());
        logger.info("onCreate");

    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.info("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.info("onStop");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        logger.info("onPostResume");
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.info("onLowMemory");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        logger.info("onNewIntent");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.info("onSaveInstanceState");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        logger.info("onBackPressed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.info("onPause");
        // Paired with the registration in onResume, so pushes reach this activity only while it is
        // resumed.
        AppContext.getInstance().removePushListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.info("onResume");
        AppContext.getInstance().addPushListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.info("onDestroy");
    }

}
