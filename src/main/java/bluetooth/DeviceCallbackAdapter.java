/*
 * Base class for device events. Every handler method has an empty body, so a subclass overrides
 * only the events it needs and inherits no-ops for the rest. The int constants name failure
 * values, and onFailure carries its code and subCode as plain ints.
 */
package bluetooth;

public class DeviceCallbackAdapter {
    /**
     * Subcode values run 0 to 3, below the 10 to 18 and 50 used by the other failure constants, so
     * the two groups never collide.
     */
    public static final int FAILURE_GENUINE_CHECK_FAILED_SUBCODE_UNEXPECTED_BD_ADDR = 0;
    public static final int FAILURE_GENUINE_CHECK_FAILED_SUBCODE_INVALID_CERTIFICATE = 1;
    public static final int FAILURE_GENUINE_CHECK_FAILED_SUBCODE_INVALID_VERIFIER = 2;
    public static final int FAILURE_GENUINE_CHECK_FAILED_SUBCODE_INVALID_CALCULATED_SIGNATURE = 3;

    /**
     * Each failure constant has a distinct value, so a received int matches at most one name; 50
     * stands apart from the consecutive 10 to 18 block.
     */
    public static final int FAILURE_APP_CREDENTIALS_NOT_MATCHING_DENIED_BY_BUTTON = 10;
    public static final int FAILURE_APP_CREDENTIALS_NOT_MATCHING_DENIED_BY_APP = 11;
    public static final int FAILURE_GENUINE_CHECK_FAILED = 12;
    public static final int FAILURE_QUICK_VERIFY_SIGNATURE_MISMATCH = 13;
    public static final int FAILURE_PACKET_SIGNATURE_MISMATCH = 14;
    public static final int FAILURE_TOO_MANY_APPS_CONNECTED = 15;
    public static final int FAILURE_SERVICE_DISCOVERY_UNEXPECTED_GATT_DB = 16;
    public static final int FAILURE_GATT_CONNECT_ANDROID_ERROR = 17;
    public static final int FAILURE_FULL_VERIFY_FAILED_WITH_UNKNOWN_RESULT_CODE = 18;
    public static final int FAILURE_BUTTON_NOT_IN_PAIRABLE_MODE = 50;

    public void onConnect(Device device) {
    }

    public void onReady(Device device, long timestamp) {
    }

    public void onAllQueuedButtonEventsProcessed(Device device) {
    }

    public void onBatteryLevelUpdated(Device device, VoltageSample voltageSample) {
    }

    public void onDisconnect(Device device) {
    }

    public void onButtonSingleOrDoubleClick(Device device, boolean wasSingleClick, boolean wasDoubleClick, long duration, boolean queued, boolean lastQueued) {
    }

    public void onButtonClickOrHold(Device device, boolean wasClick, boolean wasHold, long duration, boolean queued, boolean lastQueued) {
    }

    /**
     * The argument order differs from the sibling click methods: the two queue flags come first,
     * and a timestamp replaces the duration. An override must not copy its parameter order from
     * them.
     */
    public void onButtonSingleOrDoubleClickOrHold(Device device, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
    }

    public void onButtonUpOrDown(Device device, boolean wasUp, boolean wasDown, long duration, boolean queued, boolean lastQueued) {
    }

    public void onFailure(Device device, int code, int subCode) {
    }

    public void onFirmwareVersionCheckComplete(Device device, boolean result, boolean executed) {
    }

    public void onFirmwareVersionUpdated(Device device, int firmwareVersion) {
    }

    public void onNameUpdated(Device device, String deviceName) {
    }

    public void onUnpaired(Device device) {
    }
}
