/*
 * Final class holding one static method that accepts a PairingCallback for the Bluetooth package.
 */
package bluetooth;

public final class ConnectionUtils {
    public static void setPairingCallback(PairingCallback callback) {

    }
}
