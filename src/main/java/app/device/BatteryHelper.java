package app.device;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public final class BatteryHelper {

    /**
     * True when the system leaves this app out of battery optimisation (Doze), and always below
     * Android M, which has none.
     */
    public static boolean isIgnoringBatteryOptimizations2(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
