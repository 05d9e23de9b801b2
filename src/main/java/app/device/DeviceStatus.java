/*
 * Packs the app's permission and settings state into one int bit mask by querying PermissionUtils
 * and BatteryHelper; each set bit marks one condition.
 */
package app.device;

import android.content.Context;

import eu.obrazo.skygdandroid.R;

import app.core.AppContext;

public final class DeviceStatus {

    public static int getPermissionFlags(final Context context) {
        final int APP_VERSION = AppContext.getInstance().getPreferenceStore().getInt(
                context.getString(R.string.server_setting_app_version),
                2224);
        // Bit 1 is set only when the stored value exceeds 2224. When nothing is stored, the
        // default of 2224 leaves it clear.
        final boolean isOldVersion = 2224 < APP_VERSION;

        int flags = isOldVersion ? 1 : 0;

        // The remaining bits are 2 when a mapped permission is missing, 4 when battery
        // optimizations are not ignored, 8 when notifications are blocked, 16 without overlay, 32
        // without background location and 64 without SMS. Example: only overlay and SMS missing
        // gives 16 | 64 = 80.
        if (!PermissionUtils.hasAllPermissions(context)) {
            flags |= 2;
        }
        if (!BatteryHelper.isIgnoringBatteryOptimizations2(context)) {
            flags |= 4;
        }
        if (PermissionUtils.isNotificationBlocked(context)) {
            flags |= 8;
        }
        if (!PermissionUtils.hasOverlayPermission(context)) {
            flags |= 16;
        }
        if (!PermissionUtils.hasBackgroundLocation(context)) {
            flags |= 32;
        }
        if (!PermissionUtils.hasSmsPermission(context)) {
            flags |= 64;
        }

        return flags;
    }
}
