package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import eu.obrazo.skygdandroid.R;
import app.logging.AppLogger;

/**
 * Text prompt whose OK button is disabled while the trimmed text is empty. Results go to
 * InputListener along with the tag from newInstance.
 */
public class InputDialogFragment extends LoggingFragment {

    public interface InputListener {
        void onConfirmed(String text, String tag);

        void onCancelled(String tag);
    }

    private AppLogger log;
    private String title;
    private String okButton;
    private String cancelButton;
    private String existingValue;
    private String tag;
    private int theme;
    private InputListener listener;

    /**
     * The text is trimmed before it is handed over, so "  abc " arrives as "abc".
     */
    private void onPositiveClicked(final EditText editText, DialogInterface dialog, int which) {
        log.log("positive button");
        if (listener != null) {
            listener.onConfirmed(editText.getText().toString().trim(), tag);
        }
    }

    /**
     * The dialog is cancelled before the listener is notified.
     */
    private void onNegativeClicked(DialogInterface dialog, int which) {
        log.log("negative button,cancel");
        dialog.cancel();
        if (listener != null) {
            listener.onCancelled(tag);
        }
    }

    /**
     * The keyboard's Done action acts like OK only for non-blank text. Returning false leaves the
     * editor's default handling in place.
     */
    private static boolean onEditorAction(final EditText editText, final AlertDialog dialog, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE && !TextUtils.isEmpty(editText.getText().toString().trim())) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return false;
    }

    /**
     * Same blank check as the text watcher. It runs on show because buttons exist only once the
     * dialog is shown, so a blank existing value starts with OK disabled.
     */
    private static void updateOkEnabled(final EditText editText, final DialogInterface dialog) {
        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        } else {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * The theme resource is stored with the texts and used in onCreateDialog. The listener is not
     * saved and must be set again after recreation.
     */
    public static InputDialogFragment newInstance(
        final String title,
        final String okButton,
        final String cancelButton,
        final String existingValue,
        final String tag,
        final int theme
    ) {
        InputDialogFragment fragment = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("OK_BUTTON", okButton);
        args.putString("CANCEL_BUTTON", cancelButton);
        args.putString("EXISTING_VALUE", existingValue);
        args.putString("KEY_TAG", tag);
        args.putInt("KEY_THEME", theme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.log = AppLogger.getLogger(this.getClass().getName());
        this.log.log("onCreate");
        title = getArguments().getString("TITLE");
        okButton = getArguments().getString("OK_BUTTON");
        cancelButton = getArguments().getString("CANCEL_BUTTON");
        existingValue = getArguments().getString("EXISTING_VALUE");
        tag = getArguments().getString("KEY_TAG");
        theme = getArguments().getInt("KEY_THEME");
        log.log("title:" + title + " okButton:" + okButton + " cancelButton:" + cancelButton + " existingValue:" + existingValue + " tag:" + tag + " theme:" + theme);
    }

    @Override
    public void onDestroyView() {
        log.log("onDestroyView");
        if (this.getDialog() != null && getRetainInstance()) {
            this.getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log.log("onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), theme);
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_fragment_input, (ViewGroup) getView(), false);
        final EditText editText = view.findViewById(R.id.editText);
        builder.setView(view);

        editText.clearFocus();
        // The cursor goes to the end of the prefilled value. This is skipped for null or empty, so
        // setSelection always gets a valid index.
        editText.setText(existingValue);
        if (!TextUtils.isEmpty(existingValue)) {
            editText.setSelection(existingValue.length());
        }

        builder.setPositiveButton(okButton, (dialog, which) -> onPositiveClicked(editText, dialog, which));
        builder.setNegativeButton(cancelButton, (dialog, which) -> onNegativeClicked(dialog, which));

        final AlertDialog alertDialog = builder.create();
        // The keyboard opens together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The enabled state follows the trimmed text on every edit, so whitespace-only
                // input keeps OK disabled.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        editText.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(editText, alertDialog, textView, actionId, keyEvent));

        alertDialog.setOnShowListener(dialog -> updateOkEnabled(editText, dialog));
        return alertDialog;
    }

    public void setListener(final InputListener listener) {
        this.listener = listener;
    }
}
