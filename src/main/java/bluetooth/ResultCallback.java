/*
 * Callback reporting a command's string result, keyed by a device UUID string and the command
 * name.
 */
package bluetooth;

public interface ResultCallback {
    void onResult(String deviceUUID, String commandName, String result);
}
