/*
 * Listener for the steps of a pairing attempt, through to a final result code and device.
 */
package bluetooth;

public interface PairingCallback {
    void onDiscovered(String address);
    void onConnected();
    void onComplete(int resultCode, int detail, Device device);

    void onDiscoveredAlreadyPairedButton(Device device);

    /**
     * The empty default lets implementers skip this method.
     */
    default void onAskToAcceptPairRequest() {
    }
}
