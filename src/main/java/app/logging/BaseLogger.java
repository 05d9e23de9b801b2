/*
 * Shared formatter for the log sinks in this package.
 */
package app.logging;

abstract class BaseLogger implements LogSink {
    protected String format(String message, Object... args) {
        // Without arguments the message is returned unformatted, so a literal '%' in it cannot
        // make String.format throw.
        if (args.length == 0) {
            return message;
        } else {
            return String.format(message, args);
        }
    }
}
