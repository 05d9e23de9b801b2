package app.ui;

import android.content.Context;

import app.layout.LineMode;

/**
 * Settings of one snackbar: text, action, colour, duration and line mode. SnackbarPresenter shows
 * it as a material Snackbar at the bottom of an activity.
 */
public class Snackbar {

    public enum Duration {
        LENGTH_INDEFINITE(com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE);

        final int millis;

        Duration(int millis) {
            this.millis = millis;
        }
    }

    public interface ActionListener {
        void onActionClicked(Snackbar snackbar);
    }

    LineMode lineMode = LineMode.SINGLE_LINE;
    String text;
    String actionText;
    Integer actionColor;
    Duration duration = Duration.LENGTH_INDEFINITE;
    ActionListener actionListener;

    /**
     * The view it is shown on comes from the activity given to SnackbarPresenter.show, so the
     * context is not kept.
     */
    public static Snackbar create(Context context) {
        return new Snackbar();
    }

    public Snackbar setLineMode(LineMode lineMode) {
        this.lineMode = lineMode;
        return this;
    }

    public Snackbar setText(String text) {
        this.text = text;
        return this;
    }

    public Snackbar setActionText(String actionText) {
        this.actionText = actionText;
        return this;
    }

    public Snackbar setActionColor(int actionColor) {
        this.actionColor = actionColor;
        return this;
    }

    public Snackbar setDuration(Duration duration) {
        this.duration = duration;
        return this;
    }

    public Snackbar setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
}
