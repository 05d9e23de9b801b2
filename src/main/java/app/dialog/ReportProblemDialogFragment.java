/*
 * Asks for a free-text problem description in an AlertDialog that holds an EditText. When the
 * positive button is pressed, the trimmed text and the tag go to the optional ReportListener. The
 * title, button labels, tag and theme travel in the argument Bundle from newInstance and are read
 * into fields in onCreate, which also creates the logger that the other methods need. The negative
 * button cancels the dialog and then reports onNegative. The soft keyboard is asked to show and
 * the text field takes focus as soon as the dialog is built.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import eu.obrazo.skygdandroid.R;
import app.logging.AppLogger;

public class ReportProblemDialogFragment extends LoggingFragment
{
    public interface ReportListener
    {
        /**
         * body is the trimmed text of the field and may be empty; tag is the value given to
         * newInstance.
         */
        void onPositive(String body, String tag);
        void onNegative(String tag);
    }

    private final static String TITLE = "TITLE";
    private final static String OK_BUTTON = "OK_BUTTON";
    private final static String CANCEL_BUTTON = "CANCEL_BUTTON";
    private final static String KEY_TAG = "KEY_TAG";
    private final static String KEY_THEME = "KEY_THEME";

    private String title;
    private String okButton;
    private String cancelButton;
    private String tag;
    private int theme;
    private ReportListener listener;
    private AppLogger log;

    /**
     * editComment is the field captured in onCreateDialog. For example, input "  crash \n" is
     * passed as "crash", and blank input is passed as "".
     */
    private void onPositiveClick(EditText editComment, DialogInterface dialog, int which)
    {
        log.write("positive button click");
        if(listener != null)
            listener.onPositive(editComment.getText().toString().trim(), tag);
    }

    /**
     * The dialog is cancelled first, so the listener is called after the cancel has already
     * started.
     */
    private void onNegativeClick(DialogInterface dialog, int which)
    {
        log.write("negative button click");
        dialog.cancel();
        if(listener != null)
            listener.onNegative(tag);
    }

    /**
     * theme is a style resource id for AlertDialog.Builder, where 0 selects the context's default
     * dialog theme.
     */
    public static ReportProblemDialogFragment newInstance(
            String title,
            String okButton,
            String cancelButton,
            String tag,
            int theme)
    {
        ReportProblemDialogFragment dialogFragment = new ReportProblemDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(OK_BUTTON, okButton);
        args.putString(CANCEL_BUTTON, cancelButton);
        args.putString(KEY_TAG, tag);
        args.putInt(KEY_THEME, theme);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log = AppLogger.create(getClass().getName());
        log.write("onCreate");

        // Missing keys read as null, or as 0 for the theme.
        title = getArguments().getString(TITLE);
        okButton = getArguments().getString(OK_BUTTON);
        cancelButton = getArguments().getString(CANCEL_BUTTON);
        tag = getArguments().getString(KEY_TAG);
        theme = getArguments().getInt(KEY_THEME);
        log.write("title:" + title + "," +
                "okButton:" + okButton + "," +
                "cancelButton:" + cancelButton + "," +
                "tag:" + tag + "," +
                "theme:" + theme);
    }

    @Override
    public void onDestroyView()
    {
        log.write("onDestroyView");
        // Clear the dialog's dismiss message before the view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        log.write("onCreateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), theme);
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_fragment_report_problem, (ViewGroup) getView(), false);

        // Captured by the positive-button lambda below, so the text is read at click time, not
        // when the dialog is built.
        EditText editComment = dialogView.findViewById(R.id.editComment);
        builder.setView(dialogView);

        builder.setPositiveButton(okButton, (dialog, id) -> onPositiveClick(editComment, dialog, id));
        builder.setNegativeButton(cancelButton, (dialog, id) -> onNegativeClick(dialog, id));

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard open while the dialog has focus, so the user can type right
        // away; getWindow() is available once create() has run.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Puts input focus on the comment field, which the keyboard mode above then serves.
        editComment.requestFocus();
        return dialog;
    }

    public void setListener(ReportListener listener)
    {
        this.listener = listener;
    }
}
