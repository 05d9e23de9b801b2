package app.callback;

/**
 * Marker type of DefaultCallback; it declares no methods.
 */
public interface Callback {
}
