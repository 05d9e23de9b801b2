/*
 * Gives Callback an empty body, adding no members or overrides.
 */
package app.callback;

public class DefaultCallback implements Callback
{
}
