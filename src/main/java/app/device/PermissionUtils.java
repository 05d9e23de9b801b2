/*
 * Checks the app's runtime permissions and special access, and opens the overlay settings screen.
 * A static map from permission to PermissionGroup is filled once when the class loads, depending
 * on API level. It defines which permissions getMissingPermissions and hasAllPermissions examine,
 * and only hasAllPermissions includes location entries. The other checks each query one
 * permission, app op or setting on their own.
 */
package app.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionUtils {



    /**
     * Keys are the permissions to check. HashMap iteration order is unspecified, so the order of
     * getMissingPermissions results is not stable.
     */
    private static final HashMap<String, PermissionGroup> permissionGroups;
    static {
        permissionGroups = new HashMap<>();
        permissionGroups.put(Manifest.permission.RECORD_AUDIO, PermissionGroup.MICROPHONE);
        permissionGroups.put(Manifest.permission.CALL_PHONE, PermissionGroup.PHONE);
        // ANSWER_PHONE_CALLS exists from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            permissionGroups.put(Manifest.permission.ANSWER_PHONE_CALLS, PermissionGroup.PHONE);
        }
        permissionGroups.put(Manifest.permission.CAMERA, PermissionGroup.CAMERA);
        permissionGroups.put(Manifest.permission.ACCESS_FINE_LOCATION, PermissionGroup.LOCATION);
        permissionGroups.put(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionGroup.LOCATION);
        // Background location enters the table only on API 29, so hasAllPermissions requires it
        // there; from API 30 hasBackgroundLocation checks it separately.
        if (Build.VERSION.SDK_INT == 29) {
            permissionGroups.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, PermissionGroup.LOCATION);
        }
        permissionGroups.put(Manifest.permission.READ_PHONE_STATE, PermissionGroup.PHONE);
        // Storage permissions are checked only below API 33 and notification permission only from
        // 33, so the table never holds both.
        if (Build.VERSION.SDK_INT < 33) {
            permissionGroups.put(Manifest.permission.READ_EXTERNAL_STORAGE, PermissionGroup.STORAGE);
            permissionGroups.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionGroup.STORAGE);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            permissionGroups.put(Manifest.permission.POST_NOTIFICATIONS, PermissionGroup.NOTIFICATIONS);
        }
        // The Bluetooth scan and connect permissions exist from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            permissionGroups.put(Manifest.permission.BLUETOOTH_SCAN, PermissionGroup.BLUETOOTH);
            permissionGroups.put(Manifest.permission.BLUETOOTH_CONNECT, PermissionGroup.BLUETOOTH);
        }
    }





    /**
     * Lists every mapped permission that is not granted, skipping location entries, which the
     * dedicated location checks cover. Example: on API 33 with only CAMERA denied, the result is a
     * list holding only CAMERA.
     */
    public static ArrayList<String> getMissingPermissions(final Context context) {
        final ArrayList<String> missingPermissions = new ArrayList<>();
        for(final Map.Entry<String, PermissionGroup> p : permissionGroups.entrySet()){
            if(p.getValue() != PermissionGroup.LOCATION){
                if(ContextCompat.checkSelfPermission(context, p.getKey())!= PackageManager.PERMISSION_GRANTED){
                    missingPermissions.add(p.getKey());
                }
            }
        }
        return missingPermissions;
    }

    /**
     * Below API 30 this returns true without any check, including on API 29 where the table covers
     * background location.
     */
    public static boolean hasBackgroundLocation(@NonNull final Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || ContextCompat.checkSelfPermission
                (context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * API 28 and below count as granted without a check. Otherwise Settings.canDrawOverlays
     * decides, and when it returns false the system_alert_window app op is read as well.
     */
    public static boolean hasOverlayPermission(@NonNull final Context context) {
        if (Build.VERSION.SDK_INT <= 28) return true;

        boolean canDrawOverlays = Settings.canDrawOverlays(context);
        if (!canDrawOverlays) {
            final AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            final int mode;
            // From API 29 unsafeCheckOpNoThrow takes the place of checkOpNoThrow; both return the
            // mode without throwing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mode = appOpsMgr.unsafeCheckOpNoThrow("android:system_alert_window",
                        Process.myUid(), context.getPackageName());
            } else {
                mode = appOpsMgr.checkOpNoThrow("android:system_alert_window",
                        Process.myUid(), context.getPackageName());
            }

            // an ignored op is also counted as granted
            if (mode == AppOpsManager.MODE_IGNORED)
                canDrawOverlays = true;
        }
        return canDrawOverlays;
    }

    /**
     * Can be true only on API 21 to 25, where it reports blocked when the package is absent from
     * the enabled notification listener packages. On every other level it returns false.
     */
    static boolean isNotificationBlocked(Context context) {
        boolean isBlocked = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            isBlocked = !NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
        }
        return isBlocked;
    }

    /**
     * Needs both coarse and fine location. On API 29 background location is required too, matching
     * the table; other levels ignore it here.
     */
    public static boolean hasLocationPermission(@NonNull final Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return false;
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission
                (context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false at the first mapped permission that is not granted, location included; an
     * empty table gives true.
     */
    static boolean hasAllPermissions(final Context context) {
        for(final Map.Entry<String, PermissionGroup> p : permissionGroups.entrySet()){
            if(ContextCompat.checkSelfPermission(context, p.getKey())
                    != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * No FLAG_ACTIVITY_NEW_TASK is added and ActivityNotFoundException is not caught, so the
     * context must be able to start activities directly, such as an Activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void openOverlaySettings(Context context) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * SEND_SMS is not in the table, so within this class it is checked only here.
     */
    public static boolean hasSmsPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Values of the permission table; getMissingPermissions filters out LOCATION.
     */
    public enum PermissionGroup {
        MICROPHONE,PHONE,LOCATION,CAMERA,SMS,STORAGE,CALL_LOG,
        BLUETOOTH, NOTIFICATIONS
    }

}
