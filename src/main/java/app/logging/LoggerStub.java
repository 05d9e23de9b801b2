package app.logging;

/**
 * Log configuration placeholder held by LoggerFactory2; nothing reads it.
 */
final class LoggerStub {
}
