/*
 * Single-method callback that receives a raw byte payload along with the sender's address as an
 * int.
 */
package bluetooth;

public interface DataCallback {
    void onDataReceived(int deviceAddress, byte[] data);
}
