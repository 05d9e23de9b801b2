// Stand-in for the button class of the Flic 2 library (Flic2Button), which is not served here;
// the project's own pieces of that library (DeviceCallbackAdapter, PairingCallback) call it
// Device. It only keeps the state FlicManager reads; a test plays the button with setInRange and
// click.
package bluetooth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Device {

    static final int STATE_DISCONNECTED = 0;

    static final int STATE_CONNECTING = 1;

    static final int STATE_READY = 3;

    private final String bdAddr;

    private final List<DeviceCallbackAdapter> listeners = new CopyOnWriteArrayList<>();

    volatile int connectionState = STATE_DISCONNECTED;

    private volatile boolean inRange = true;

    public Device(String bdAddr) {
        this.bdAddr = bdAddr;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    /**
     * 0 disconnected, 1 connecting, 3 ready.
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Connects now when in range, else as soon as the button comes into range.
     */
    public void connect() {
        if (connectionState == STATE_DISCONNECTED) {
            connectionState = STATE_CONNECTING;
            if (inRange) {
                onReady();
            }
        }
    }

    public void addListener(DeviceCallbackAdapter listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceCallbackAdapter listener) {
        listeners.remove(listener);
    }

    /**
     * The stand-in never disconnects by itself.
     */
    public void setAutoDisconnectTime(int autoDisconnectTime) {
    }

    /**
     * Null: the stand-in has no battery reading.
     */
    public VoltageSample getLastKnownBatteryLevel() {
        return null;
    }

    public boolean isInRange() {
        return inRange;
    }

    /**
     * Leaving range disconnects; coming back completes a pending connect.
     */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (inRange && connectionState == STATE_CONNECTING) {
            onReady();
        } else if (!inRange && connectionState != STATE_DISCONNECTED) {
            connectionState = STATE_DISCONNECTED;
            dispatch(listener -> listener.onDisconnect(this));
        }
    }

    /**
     * A click event of a ready button, in the argument order FlicManager reads:
     * (button, wasQueued, lastQueued, timestamp, isSingle, isDouble, isHold).
     */
    public void click(boolean isSingle, boolean isDouble, boolean isHold) {
        if (connectionState == STATE_READY) {
            long timestamp = System.currentTimeMillis();
            dispatch(listener -> listener.onButtonSingleOrDoubleClickOrHold(this, false, false, timestamp, isSingle, isDouble, isHold));
        }
    }

    private void onReady() {
        connectionState = STATE_READY;
        dispatch(listener -> {
            listener.onConnect(this);
            listener.onReady(this, System.currentTimeMillis());
        });
    }

    private interface ListenerCall {
        void call(DeviceCallbackAdapter listener);
    }

    /**
     * Runs on the manager's handler, for the listeners attached by then.
     */
    private void dispatch(ListenerCall call) {
        Flic2Manager.getInstance().dispatcher.post(() -> {
            for (DeviceCallbackAdapter listener : listeners) {
                call.call(listener);
            }
        });
    }
}
