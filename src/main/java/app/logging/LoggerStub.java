package app.logging;

/**
 * Log configuration placeholder held by LogSinkFactory; nothing reads it.
 */
final class LoggerStub {
}
