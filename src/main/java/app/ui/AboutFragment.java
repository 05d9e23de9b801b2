/*
 * Shows the about screen with the app version and lets the user send a problem report or turn on
 * developer mode. The report menu item opens a dialog whose Submit reaches onPositive. onPositive
 * starts an ErrorReportTask through the command manager, remembers its request id and shows a
 * progress dialog. reportListener gets the result, clears the id and hides the progress dialog on
 * the UI thread, showing an error dialog on failure. The id survives recreation through the saved
 * state, so onResume can clear a leftover progress dialog once the command is no longer pending.
 */
package app.ui;

import app.dialog.ErrorDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.ReportProblemDialogFragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obrazo.alarmnew.api.ObrazoApiClient;

import eu.obrazo.skygdandroid.R;

import app.alarm.task.ErrorReportTask;
import app.command.Command;
import app.core.AppContext;
import app.device.AppUtils;
import app.device.NetworkUtils;

import app.alarm.listener.CommandListener;

public class AboutFragment extends BaseFragment implements ReportProblemDialogFragment.ReportListener {

    /**
     * Taps on the version text since the last onCreate or onPause; onVersionClick counts down to
     * developer mode with it.
     */
    private int clickCount;
    /**
     * Request id of the report command in flight, or null when none. It is set in onPositive,
     * cleared by the listener or by onResume, and carried across recreation in the saved state.
     */
    private String reportCommandId = null;

    /**
     * Receives the report command's result, possibly off the UI thread, so each outcome clears the
     * id first and then posts its dialog work to the UI thread.
     */
    private CommandListener reportListener = new CommandListener() {

        @Override
        public void postSuccess(String response) {
            super.postSuccess(response);
            // Clearing the id here keeps onResume from checking a command that has already
            // reported back.
            reportCommandId = null;
            // The callback can arrive after getActivity() has become null; then nothing is posted and the
            // progress dialog stays until onResume clears it.
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::handleReportSuccess);
            }
        }

        @Override
        public void postFailure(String error) {
            super.postFailure(error);
            reportCommandId = null;
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::handleReportError);
            }
        }

        private void handleReportSuccess() {
            hideProgress();
        }

        // The progress dialog is hidden first either way; the error dialog is shown only while the
        // activity is alive and not finishing.
        private void handleReportError() {
            hideProgress();

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // With a network connection the failure is shown as a reporting error with the
            // report-problem option on; without one it is shown as an unknown-host error with that
            // option off.
            if (NetworkUtils.isConnectedToAnyNetwork(getActivity())) {
                showError(getString(R.string.error_during_reporting_problem), true);
            } else {
                showError(getString(R.string.error_unknown_host), false);
            }
        }
    };

    public static AboutFragment newInstance() {

        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the report entry never appears.
        setHasOptionsMenu(true);

        clickCount = 0;

        // On recreation, the id of a report still running before is restored so onResume can check
        // whether it finished meanwhile.
        if (savedInstanceState != null) {
            reportCommandId = savedInstanceState.getString("reportProblemCommandId");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_about, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The dialog is tagged with its class name: onPositive matches that tag, and onResume
        // finds the dialog by it to reattach this fragment as listener.
        if (itemId == R.id.menu_report_problem) {

            ReportProblemDialogFragment fragment = ReportProblemDialogFragment.newInstance(
                    getString(R.string.send_error_report), getString(R.string.submit), getString(R.string.cancel),
                    ReportProblemDialogFragment.class.getName(), R.style.AppTheme_AlertDialogTheme);

            fragment.setListener(this);
            fragment.show(getParentFragmentManager(), ReportProblemDialogFragment.class.getName());

            return true;
        }

        // Other items are left to other handlers.
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView versionTextView = view.findViewById(R.id.textViewAboutText);
        // The version string resource is filled with the app version followed by a fixed number in
        // parentheses.
        String versionFullString = String.format(getString(R.string.version_formatter), AppUtils.getVersion() + " (" + String.valueOf(2224) + ")");
        versionTextView.setText(versionFullString);

        // The tap listener is attached only while developer mode is off; onVersionClick checks
        // again because the mode can be turned on while this view exists.
        if (!AppContext.getInstance().getPreferenceStore().getBoolean("key_developer_mode_enabled", false)) {
            versionTextView.setOnClickListener(this::onVersionClick);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting here means all seven taps must happen without the screen leaving the
        // foreground.
        clickCount = 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattaches this fragment to a report dialog that is still shown, such as one restored
        // after recreation, so its Submit still reaches onPositive.
        Fragment fragment = getParentFragmentManager().findFragmentByTag(ReportProblemDialogFragment.class.getName());
        if (fragment instanceof ReportProblemDialogFragment) {
            ((ReportProblemDialogFragment) fragment).setListener(this);
        }
        // If the tracked command finished while the fragment was not resumed, its callback may not
        // have hidden the progress dialog, so the id is dropped and the dialog removed here.
        if (reportCommandId != null && !AppContext.getInstance().getCommandManager().isPending(reportCommandId)) {
            reportCommandId = null;
            hideProgress();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a running report is saved; onCreate reads it back under the same key.
        if (reportCommandId != null) {
            outState.putString("reportProblemCommandId", reportCommandId);
        }
    }

    private void onVersionClick(View v) {

        // Ignores taps once developer mode is on, even if the listener was attached before it was
        // enabled.
        if (AppContext.getInstance().getPreferenceStore().getBoolean("key_developer_mode_enabled", false)) {
            return;
        }

        clickCount++;

        // Taps one and two give no feedback; taps three to six show how many remain, e.g. the
        // third shows 7 - 3 = 4; the seventh turns the modes on.
        if (clickCount >= 3) {

            if (clickCount == 7) {
                AppContext.getInstance().getPreferenceStore().putBoolean("key_developer_mode_enabled", true);
                // enable extended logging along with developer mode
                AppContext.getInstance().getPreferenceStore().putBoolean("key_extended_logs_enabled", true);

                // Flags the API client for rebuilding after the preference change.
                ObrazoApiClient.needRebuildApiClient();

                Toast.makeText(getContext(), getString(R.string.developer_mode_is_activated), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getContext(), getString(R.string.number_clicks_left_to_activate_developer_mode, (7 - clickCount)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPositive(String comment, String tag) {

        // Only submissions from the report dialog, matched by the tag given when it was shown,
        // start a report.
        if (TextUtils.equals(tag, ReportProblemDialogFragment.class.getName())) {

            Command<CommandListener> errorReportTask = new ErrorReportTask(AppContext.getInstance().getContext(), comment);
            // The id is taken and the listener set before the command starts, so even a fast
            // result finds both in place.
            reportCommandId = errorReportTask.getRequestId();

            errorReportTask.setListener(reportListener);

            AppContext.getInstance().getCommandManager().startCommand(errorReportTask);

            showProgress();

            log.debug("report problem," + "comment:" + comment);
        }
    }

    @Override
    public void onNegative(String tag) {
        // no-op
    }

    /**
     * Does nothing when an error dialog with the same message is already shown, so repeated
     * failures do not stack; otherwise any older error dialog is replaced.
     */
    private void showError(String message, boolean enableReportProblem) {

        ErrorDialogFragment fragment = (ErrorDialogFragment) getParentFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG");

        if (fragment != null && fragment.isSameArguments(null, null, message, null)) {
            return;
        }

        hideError();

        fragment = ErrorDialogFragment.newInstance(null, null, message, null, enableReportProblem);
        fragment.setListener(null);

        fragment.show(getParentFragmentManager(), "ERROR_FRAGMENT_TAG");
        // Runs the show transaction at once so a following findFragmentByTag sees the new dialog.
        getParentFragmentManager().executePendingTransactions();
    }

    private void hideError() {

        DialogFragment fragment = (ErrorDialogFragment) getParentFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG");
        if (fragment != null) {

            // dismissAllowingStateLoss lets this run even after the instance state has been saved,
            // as when a result arrives while the fragment is stopped.
            fragment.dismissAllowingStateLoss();
            getParentFragmentManager().executePendingTransactions();
        }
    }

    private void showProgress() {

        log.debug("showProgress");

        DialogFragment fragment = (ProgressDialogFragment) getParentFragmentManager().findFragmentByTag("PROGRESS_FRAGMENT_TAG");
        // At most one progress dialog exists under this tag; a second showProgress while one is
        // shown does nothing.
        if (fragment == null) {

            ProgressDialogFragment.newInstance().show(getParentFragmentManager(), "PROGRESS_FRAGMENT_TAG");
            getParentFragmentManager().executePendingTransactions();
        }
    }

    private void hideProgress() {

        log.debug("hideProgress");

        DialogFragment fragment = (ProgressDialogFragment) getParentFragmentManager().findFragmentByTag("PROGRESS_FRAGMENT_TAG");

        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
            getParentFragmentManager().executePendingTransactions();
        }
    }
}
