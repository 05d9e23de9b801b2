/*
 * Logging contract: each of the six methods takes a tag, a format string and its arguments, and
 * two of them also attach a Throwable.
 */
package app.logging;

public interface LogSink {

    void warn(String tag, String msg, Object... args);

    void warnThrowable(Throwable t, String tag, String msg, Object... args);

    void debug(String tag, String msg, Object... args);

    void error(String tag, String msg, Object... args);

    void info(String tag, String msg, Object... args);

    void errorThrowable(Throwable t, String tag, String msg, Object... args);
}
