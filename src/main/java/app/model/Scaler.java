/*
 * Callback that maps an int index and a double to a double.
 */
package app.model;

public interface Scaler {
    double apply(int i, double v);
}
