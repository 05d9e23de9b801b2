package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.command.Command;
import app.core.AppContext;
import app.device.NetworkUtils;
import com.obrazo.alarmnew.model.response.ErrorResponse;

import eu.obrazo.skygdandroid.R;
import app.logging.AppLogger;
import app.alarm.listener.CommandListener;
import app.alarm.task.ErrorReportTask;

/**
 * Error dialog whose state comes only from its arguments. It can send a problem report as a
 * background command and keeps the pending command id across recreation.
 */
public class ErrorDialogFragment extends LoggingFragment implements ReportProblemDialogFragment.ReportListener {

    public interface ErrorDialogListener {
        void onReport(String tag, String message, ErrorResponse error);
    }

    private AppLogger log;
    private String title;
    private String message;
    private String tag;
    private ErrorResponse error;
    private boolean enableReportProblem;
    private ErrorDialogListener listener;
    private String reportCommandId = null;
    /**
     * Results may arrive off the UI thread, so both paths post to runOnUiThread and do nothing
     * while getActivity() is null.
     */
    private CommandListener commandListener = new CommandListener() {
        @Override
        public void postFailure(String error) {
            super.postFailure(error);
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showReportFailure());
            }
        }

        private void showReportFailure() {
            hideProgress();
            // Checked again inside the posted work because the host may be finishing by the time
            // it runs.
            if (getActivity() != null && !getActivity().isFinishing()) {
                // With no network the unknown-host text is shown without the report option;
                // otherwise the generic reporting error allows another attempt.
                boolean connectedToAnyNetwork = NetworkUtils.isConnectedToAnyNetwork(AppContext.getInstance().getContext());
                if (connectedToAnyNetwork) {
                    showError(ErrorDialogFragment.this.getString(R.string.error_during_reporting_problem), true);
                } else {
                    showError(ErrorDialogFragment.this.getString(R.string.error_unknown_host), false);
                }
            }
        }

        @Override
        public void postSuccess(String reason) {
            super.postSuccess(reason);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorDialogFragment.this.dismissAllowingStateLoss();
                        ErrorDialogFragment.this.hideProgress();
                        // The listener gets the original tag, message and error, the same as after
                        // OK or cancel.
                        if (listener != null) {
                            listener.onReport(tag, message, error);
                        }
                    }
                });
            }
        }
    };


    /**
     * All values travel in the arguments bundle and are read back in onCreate, so they are rebuilt
     * after recreation. The listener is not saved and must be set again.
     */
    public static ErrorDialogFragment newInstance(
        final String tag,
        final String title,
        final String message,
        final ErrorResponse error,
        final boolean enableReportProblem
    ) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("KEY_TITLE", title);
        args.putString("KEY_TAG", tag);
        args.putString("KEY_MESSAGE", message);
        args.putParcelable("KEY_ERROR", error);
        args.putBoolean("KEY_ENABLE_REPORT_PROBLEM", enableReportProblem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Skips when an error fragment under the shared tag already shows this text with null tag,
     * title and error, so repeated failures do not stack dialogs. New error fragments get no
     * listener.
     */
    private void showError(String text, boolean enableReportProblem) {
        ErrorDialogFragment fragment = (ErrorDialogFragment) getParentFragmentManager().findFragmentByTag("ERROR_FRAGMENT_TAG");
        if (fragment != null && fragment.isSameArguments(null, null, text, null)) {
            return;
        }
        fragment = ErrorDialogFragment.newInstance(null, null, text, null, enableReportProblem);
        fragment.setListener(null);

        final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.add(fragment, "ERROR_FRAGMENT_TAG");
        ft.commitNow();
    }

    /**
     * Keyed by PROGRESS_FRAGMENT_TAG, so a second call while one is present adds nothing.
     */
    private void showProgress() {
        log.log("showProgress");
        final FragmentManager fragmentManager = this.getParentFragmentManager();
        if (fragmentManager != null) {
            ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag("PROGRESS_FRAGMENT_TAG");
            if (fragment == null) {
                fragment = ProgressDialogFragment.newInstance();
                fragment.show(fragmentManager, "PROGRESS_FRAGMENT_TAG");
                fragmentManager.executePendingTransactions();
            }
        }
    }

    /**
     * Does nothing when no progress fragment is found, so repeated calls from callbacks and
     * onResume are harmless.
     */
    private void hideProgress() {
        log.log("hideProgress");
        final FragmentManager fragmentManager = this.getParentFragmentManager();
        if (fragmentManager != null) {
            ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag("PROGRESS_FRAGMENT_TAG");
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.log = AppLogger.getLogger(this.getClass().getName());
        this.log.log("onCreate");
        title = this.getArguments().getString("KEY_TITLE");
        tag = this.getArguments().getString("KEY_TAG");
        message = this.getArguments().getString("KEY_MESSAGE");
        error = this.getArguments().getParcelable("KEY_ERROR");
        enableReportProblem = this.getArguments().getBoolean("KEY_ENABLE_REPORT_PROBLEM");
        log.log("title:" + title + ",tag:" + tag + ",message:" + message + ",error:" + error);
        // The pending command id is restored so onResume can tell whether the report ended while
        // this instance was gone.
        if (savedInstanceState != null) {
            reportCommandId = savedInstanceState.getString("reportProblemCommandId");
        }
    }

    @Override
    public void onDestroyView() {
        if (this.getDialog() != null && getRetainInstance()) {
            this.getDialog().setDismissMessage(null);
        }
        log.log("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the command stopped being pending while the fragment was away, no callback will hide
        // the progress here. Clearing the id makes this run only once.
        if (reportCommandId != null) {
            if (!AppContext.getInstance().getCommandManager().isPending(reportCommandId)) {
                reportCommandId = null;
                hideProgress();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a report is outstanding; a missing key restores as null.
        if (reportCommandId != null) {
            outState.putString("reportProblemCommandId", reportCommandId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The neutral button's listener is replaced so tapping it opens the report dialog on top.
        // Its result comes back through onPositive.
        AlertDialog alertDialog = (AlertDialog) this.getDialog();
        if (alertDialog != null) {
            final Button button = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ReportProblemDialogFragment reportProblemDialogFragment =
                        ReportProblemDialogFragment.newInstance(
                            ErrorDialogFragment.this.getString(R.string.send_error_report),
                            ErrorDialogFragment.this.getString(R.string.submit),
                            ErrorDialogFragment.this.getString(R.string.cancel),
                            ReportProblemDialogFragment.class.getName(),
                            R.style.AppTheme_AlertDialogTheme
                        );
                    reportProblemDialogFragment.setListener(ErrorDialogFragment.this);
                    reportProblemDialogFragment.show(ErrorDialogFragment.this.getParentFragmentManager(), ReportProblemDialogFragment.class.getName());
                }
            });
            final int color = ContextCompat.getColor(this.getContext(), R.color.error_color);
            button.setTextColor(color);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log.log("onCreateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // OK, cancel and a successful report all give the listener the same tag, message and
        // error.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                log.log("click positive button");
                if (listener != null) {
                    listener.onReport(tag, message, error);
                }
            }
        });
        if (enableReportProblem) {
            // The real click handler is set in onStart so the dialog stays open
            builder.setNeutralButton(R.string.send_error_report, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        Dialog dialog = builder.create();
        // Outside taps do not close the dialog, so the listener hears only about OK, cancel or a
        // successful report.
        dialog.setCanceledOnTouchOutside(false) ;
        return dialog;
    }

    @Override
    public void onPositive(final String text, final String tag) {
        // Only results from the report dialog, matched by the tag given in onStart, start a
        // report.
        if (TextUtils.equals(tag, ReportProblemDialogFragment.class.getName())) {
            Command<CommandListener> command = new ErrorReportTask(AppContext.getInstance().getContext(), text, message);
            // The id is kept before the command starts so onResume and saved state can track it.
            // Progress stays up until a callback or onResume hides it.
            reportCommandId = command.getRequestId();
            command.setListener(commandListener);
            AppContext.getInstance().getCommandManager().startCommand(command);
            showProgress();
        }
    }

    @Override
    public void onNegative(final String tag) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        log.log("onCancel");
        if (listener != null) {
            listener.onReport(tag, message, error);
        }
    }

    /**
     * Null-tolerant comparison of all four values. Errors compare only by message, so two
     * different errors with equal messages count as the same.
     */
    public boolean isSameArguments(
        final String tag,
        final String title,
        final String message,
        final ErrorResponse error
    ) {
        boolean sameTag = TextUtils.equals(tag, this.tag);
        boolean sameTitle = TextUtils.equals(title, this.title);
        boolean sameMessage = TextUtils.equals(message, this.message);
        boolean sameError =
            (null == error && null == this.error) ||
                (null != error && null != this.error && TextUtils.equals(error.getMessage(), this.error.getMessage()));
        boolean equal = sameTag && sameTitle && sameMessage && sameError;
        log.log("equalArguments:" + equal);
        return equal;
    }

    public void setListener(final ErrorDialogListener listener) {
        this.listener = listener;
    }

}
