/*
 * A confirmation dialog whose texts and button settings travel in the fragment's argument Bundle.
 * One of the static factories stores them, onCreate reads them back into fields, and
 * onCreateDialog builds an AlertDialog from those fields. Each button click, and each cancel of
 * the dialog, is logged and passed to the optional ConfirmListener together with the tag, so one
 * listener can tell several dialogs apart. The listener is held only in a field and not in the
 * arguments, so an instance the framework recreates from its arguments has none until setListener
 * is called again. The logger is created in onCreate, so the click and lifecycle methods depend on
 * onCreate having run first.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.logging.AppLogger;

public class ConfirmDialogFragment extends DialogFragment
{
    /**
     * Both methods receive the tag given to the factory; onCancelled serves both the negative
     * button and a cancel of the dialog, such as by the back key.
     */
    public interface ConfirmListener
    {
        public void onConfirm(String tag);
        public void onCancelled(String tag);
    }

    /**
     * Keys into the argument Bundle; each factory writes only some of them, and onCreate reads all
     * of them.
     */
    private final static String KEY_MESSAGE = "KEY_MESSAGE";
    private final static String KEY_TITLE = "KEY_TITLE";
    private final static String KEY_IS_OK_AND_CANCEL = "KEY_IS_OK_AND_CANCEL";
    private final static String KEY_OK_BUTTON = "KEY_OK_BUTTON";
    private final static String KEY_CANCEL_BUTTON = "KEY_CANCEL_BUTTON";
    private final static String KEY_TAG = "KEY_TAG";

    /**
     * Filled in onCreate from the arguments; a string stays null when the chosen factory did not
     * store it.
     */
    private String message;
    private String title;
    private String tag;
    private String okButton;
    private String cancelButton;
    private boolean isOkAndCancel;
    private ConfirmListener listener;
    private AppLogger log;

    /**
     * Wired to the positive button in onCreateDialog; without a listener the click is only logged.
     */
    private void onPositiveClick(DialogInterface dialog, int which)
    {
        log.write("positive click");
        if(listener != null)
            listener.onConfirm(tag);
    }

    private void onNegativeClick(DialogInterface dialog, int which)
    {
        log.write("negative click");
        if(listener != null)
            listener.onCancelled(tag);
    }

    /**
     * Stores every setting, so the dialog gets a title and custom labels; a null label still falls
     * back to the platform text.
     */
    public static ConfirmDialogFragment newInstance(String tag, String title, String message,
                                                    String ok, String cancel, boolean isOkAndCancel)
    {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_OK_BUTTON, ok);
        args.putString(KEY_CANCEL_BUTTON, cancel);
        args.putBoolean(KEY_IS_OK_AND_CANCEL, isOkAndCancel);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Leaves the title key unset, so title is null and onCreateDialog skips setTitle.
     */
    public static ConfirmDialogFragment newInstanceWithButtons(String tag, String message,
                                                    String ok, String cancel, boolean isOkAndCancel)
    {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_OK_BUTTON, ok);
        args.putString(KEY_CANCEL_BUTTON, cancel);
        args.putBoolean(KEY_IS_OK_AND_CANCEL, isOkAndCancel);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Leaves both label keys unset, so onCreateDialog uses the platform OK and Cancel strings.
     */
    public static ConfirmDialogFragment newInstanceWithTitle(String tag,
                                                               String title,
                                                               String message,
                                                               boolean isOkAndCancel)
    {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_IS_OK_AND_CANCEL, isOkAndCancel);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * With no title and no labels, the dialog shows only the message and the platform-labelled
     * buttons.
     */
    public static ConfirmDialogFragment newInstanceMessageOnly(String tag,
                                                               String message,
                                                               boolean isOkAndCancel)
    {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putString(KEY_MESSAGE, message);
        args.putBoolean(KEY_IS_OK_AND_CANCEL, isOkAndCancel);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here before anything else, because every other method of the class writes to
        // log.
        log = AppLogger.create(getClass().getName());
        log.write("onCreate");

        // Depends on the arguments set by a factory; a missing key reads as null, or as false for
        // the boolean.
        tag = getArguments().getString(KEY_TAG);
        title = getArguments().getString(KEY_TITLE);
        message = getArguments().getString(KEY_MESSAGE);
        isOkAndCancel = getArguments().getBoolean(KEY_IS_OK_AND_CANCEL);
        okButton = getArguments().getString(KEY_OK_BUTTON);
        cancelButton = getArguments().getString(KEY_CANCEL_BUTTON);
        log.write("tag:" + tag +
                ",message:" + message +
                ", title:" + title +
                ",isOkAndCancelButtons:" + isOkAndCancel +
                ",okButton:" + okButton +
                ",cancelButton:" + cancelButton);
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Both a null title and an empty title leave the dialog without a title bar.
        if(!TextUtils.isEmpty(title))
            builder.setTitle(title);
        builder.setMessage(message);

        // Only null falls back to the platform label; an empty string is used as given. For
        // example, newInstanceWithTitle leaves okButton null, so the button shows
        // android.R.string.ok.
        String ok = okButton;
        if(ok == null)
            ok = getString(android.R.string.ok);
        builder.setPositiveButton(ok, (dialogInterface, i) -> onPositiveClick(dialogInterface, i));

        // When false, the dialog has just the positive button and can only be closed with it or by
        // a cancel.
        if(isOkAndCancel)
        {
            String cancel = cancelButton;
            if(cancel == null)
                cancel = getString(android.R.string.cancel);
            builder.setNegativeButton(cancel, (dialogInterface, i) -> onNegativeClick(dialogInterface, i));
        }

        Dialog dialog = builder.create();
        // A touch outside does not cancel, so onCancel is reached only by the back key or a
        // programmatic cancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Reports the cancel to the listener as onCancelled, the same call the negative button
        // makes.
        super.onCancel(dialog);
        log.write("onCancel");
        if(listener != null)
            listener.onCancelled(tag);
    }

    /**
     * Replaces any earlier listener; passing null turns all callbacks off.
     */
    public void setListener(ConfirmListener listener)
    {
        this.listener = listener;
    }
}
