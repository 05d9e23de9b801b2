package deviceid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

/**
 * Gives the device's name (maker and model) that AppContext.getDeviceId hands to error reports.
 * The callback always runs, on the calling thread, before requestDeviceId returns, because
 * AppContext waits for it without a timeout.
 */
public class DeviceIdProvider {

    private static DeviceIdProvider instance;

    public interface Listener {
        void onResult(DeviceIdResult result, Exception error);
    }

    public static class DeviceIdResult {
        private final String id;

        DeviceIdResult(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * The name comes from the platform's build fields, so the context is not needed.
     */
    public static synchronized DeviceIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdProvider();
        }
        return instance;
    }

    /**
     * The maker is left out when the model already starts with it, e.g. "Google Pixel 7".
     */
    public void requestDeviceId(Listener listener) {
        try {
            String manufacturer = capitalize(Build.MANUFACTURER);
            String model = capitalize(Build.MODEL);
            if (TextUtils.isEmpty(model)) {
                throw new IllegalStateException("no model name");
            }
            String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
            listener.onResult(new DeviceIdResult(name.trim()), null);
        } catch (Exception e) {
            listener.onResult(null, e);
        }
    }

    /**
     * The model as the platform reports it, or "unknown".
     */
    public static String getFallbackId() {
        return TextUtils.isEmpty(Build.MODEL) ? "unknown" : Build.MODEL;
    }

    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
