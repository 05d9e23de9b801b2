// Stand-in for the manager of the Flic 2 button library (Flic2Manager), which is not served here;
// the project's own pieces of that library are in src/main/java/bluetooth. Written from what
// FlicManager calls. Its scan finds only the buttons a test adds with addNearbyButton.
package bluetooth;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Flic2Manager {

    public static final int SCAN_RESULT_SUCCESS = 0;

    public static final int SCAN_RESULT_NO_BUTTON_FOUND = 4;

    private static final long SCAN_TIMEOUT = 10000;

    private static Flic2Manager instance;

    /**
     * Every callback runs on the handler given at the last init.
     */
    volatile Dispatcher dispatcher;

    private final List<Device> buttons = new CopyOnWriteArrayList<>();

    private final List<Device> nearbyButtons = new CopyOnWriteArrayList<>();

    private Runnable scanTimeout;

    /**
     * The first call creates the manager; later calls return it, calling back on their handler.
     */
    public static synchronized Flic2Manager initAndGetInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new Flic2Manager();
        }
        instance.dispatcher = new HandlerDispatcher(handler);
        return instance;
    }

    public static synchronized Flic2Manager getInstance() {
        return instance;
    }

    public static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case SCAN_RESULT_SUCCESS:
                return "SUCCESS";
            case SCAN_RESULT_NO_BUTTON_FOUND:
                return "NO_BUTTON_FOUND";
            default:
                return "ERROR_" + errorCode;
        }
    }

    /**
     * Makes a button reachable by the scan, as a button in range would be.
     */
    public void addNearbyButton(Device button) {
        nearbyButtons.add(button);
    }

    /**
     * A paired button, or null.
     */
    public Device getButtonByBdAddr(String bdAddr) {
        for (Device button : buttons) {
            if (button.getBdAddr().equals(bdAddr)) {
                return button;
            }
        }
        return null;
    }

    /**
     * A copy of the paired buttons.
     */
    public List<Device> getButtons() {
        return new ArrayList<>(buttons);
    }

    /**
     * Paired buttons in range are reported. The first unpaired one in range is paired, one step
     * after another, and stays connected; with none, the scan ends after SCAN_TIMEOUT ms.
     */
    public void startScan(PairingCallback callback) {
        stopScan();
        Device newButton = null;
        for (Device button : nearbyButtons) {
            if (!button.isInRange()) {
                continue;
            }
            if (buttons.contains(button)) {
                dispatcher.post(() -> callback.onDiscoveredAlreadyPairedButton(button));
            } else if (newButton == null) {
                newButton = button;
            }
        }
        if (newButton == null) {
            scanTimeout = () -> callback.onComplete(SCAN_RESULT_NO_BUTTON_FOUND, 0, null);
            dispatcher.postDelayed(scanTimeout, SCAN_TIMEOUT);
            return;
        }
        Device found = newButton;
        dispatcher.post(() -> {
            callback.onDiscovered(found.getBdAddr());
            dispatcher.post(() -> {
                callback.onConnected();
                dispatcher.post(() -> {
                    buttons.add(found);
                    found.connectionState = Device.STATE_READY;
                    callback.onComplete(SCAN_RESULT_SUCCESS, 0, found);
                });
            });
        });
    }

    public void stopScan() {
        if (scanTimeout != null) {
            dispatcher.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
    }

    /**
     * Unpairs the button, which disconnects it.
     */
    public void forgetButton(Device button) {
        buttons.remove(button);
        button.connectionState = Device.STATE_DISCONNECTED;
    }
}
