/*
 * Keeps only warnings and errors on the Android log, with stack traces for the throwable variants.
 * Debug and info calls return before any formatting, so their arguments are never turned into
 * text.
 */
package app.logging;

import android.util.Log;

final class WarningLogger extends BaseLogger {
    @Override
    public void warn(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    @Override
    public void warnThrowable(Throwable t, String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args), t);
    }

    @Override
    public void debug(String tag, String msg, Object... args) {
        // Do nothing
    }

    @Override
    public void error(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    @Override
    public void info(String tag, String msg, Object... args) {
        // Do nothing
    }

    @Override
    public void errorThrowable(Throwable t, String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args), t);
    }
}
