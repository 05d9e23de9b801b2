package app.ui;

import android.app.Activity;
import android.widget.TextView;

import app.layout.LineMode;

import eu.obrazo.skygdandroid.R;

/**
 * Shows one Snackbar at a time on an activity's content view. A new one replaces the one shown.
 */
public class SnackbarPresenter {

    private static com.google.android.material.snackbar.Snackbar current;

    public static void show(final Snackbar snackbar, Activity activity) {
        dismiss();
        current = com.google.android.material.snackbar.Snackbar.make(activity.findViewById(android.R.id.content),
                snackbar.text, snackbar.duration.millis);
        if (snackbar.actionText != null) {
            // The material snackbar closes itself after its action is clicked.
            current.setAction(snackbar.actionText, v -> {
                if (snackbar.actionListener != null) {
                    snackbar.actionListener.onActionClicked(snackbar);
                }
            });
        }
        if (snackbar.actionColor != null) {
            current.setActionTextColor(snackbar.actionColor);
        }
        TextView textView = current.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(snackbar.lineMode == LineMode.SINGLE_LINE ? 1 : Integer.MAX_VALUE);
        current.show();
    }

    public static void dismiss() {
        if (current != null) {
            current.dismiss();
            current = null;
        }
    }
}
