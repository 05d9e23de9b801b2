/*
 * Sends all six levels to the Android log at the matching priority, debug included, after the base
 * class formats the message. The throwable variants pass the exception along, so its stack trace
 * is printed too.
 */
package app.logging;

import android.util.Log;

final class DebugLogger extends BaseLogger {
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
        Log.d(tag, format(msg, args));
    }

    @Override
    public void error(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    @Override
    public void info(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    @Override
    public void errorThrowable(Throwable t, String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args), t);
    }
}
