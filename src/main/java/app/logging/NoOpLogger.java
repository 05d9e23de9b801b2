/*
 * Discards every call: no message is formatted and nothing is written to the Android log. Because
 * it skips formatting, it implements LogSink directly instead of extending the base class.
 */
package app.logging;

final class NoOpLogger implements LogSink {
    @Override
    public void warn(String tag, String msg, Object... args) {
        // Do nothing
    }

    @Override
    public void warnThrowable(Throwable t, String tag, String msg, Object... args) {
        // Do nothing
    }

    @Override
    public void debug(String tag, String msg, Object... args) {
        // Do nothing
    }

    @Override
    public void error(String tag, String msg, Object... args) {
        // Do nothing
    }

    @Override
    public void info(String tag, String msg, Object... args) {
        // Do nothing
    }

    @Override
    public void errorThrowable(Throwable t, String tag, String msg, Object... args) {
        // Do nothing
    }
}
