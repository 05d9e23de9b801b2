/*
 * Describes an Android device by manufacturer, model, build ID and OS release. current() reads
 * these from android.os.Build, and score() rates another description against this one.
 */
package app.model;

import android.os.Build;

import app.logging.AppLogger;

public class DeviceModel {
    String release;
    String id;
    String model;
    String manufacturer;

    public DeviceModel(String release, String id, String model, String manufacturer) {
        this.release = release;
        this.id = id;
        this.model = model;
        this.manufacturer = manufacturer;
    }

    /**
     * Counts a chain of matches. Manufacturer is compared ignoring case, then model, id and
     * release exactly, and each counts only if all earlier ones matched, giving 0 to 4. Same
     * manufacturer and model with a different id scores 2 even if release matches.
     */
    public int score(DeviceModel rhs) {
        int res = 0;

        if (manufacturer.equalsIgnoreCase(rhs.manufacturer)) {
            res++;
        }

        if (res == 1 && model.equals(rhs.model)) {
            res++;
        }

        if (res == 2 && id.equals(rhs.id)) {
            res++;
        }

        if (res == 3 && release.equals(rhs.release)) {
            res++;
        }

        AppLogger.debug("AndroidModel", "Score is %s for %s compared to %s", res, toString(), rhs);

        return res;
    }

    public static DeviceModel current() {
        return new DeviceModel(
                Build.VERSION.RELEASE,
                Build.ID,
                Build.MODEL,
                Build.MANUFACTURER);
    }

    public String getId() {
        return id;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return release;
    }

    @Override
    public String toString() {
        return manufacturer + ';' + model + ';' + id + ';' + release;
    }
}
