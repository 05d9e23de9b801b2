/*
 * Builds and launches system intents: a list of activities that can place calls, a chooser
 * combining the gallery with every camera app, and the app's settings page. findCallActivities
 * uses isSignedWithPlatformKey to narrow several call handlers down to those signed like the
 * system package.
 */
package app.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import eu.obrazo.skygdandroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntentUtils {


    /**
     * The tel URI only makes ACTION_CALL resolvable for the query; no call is placed.
     */
    public static List<ResolveInfo> findCallActivities(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:0123456789"));
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        // A single or empty result is returned unfiltered. With two or more handlers, only those
        // whose first signature equals that of package "android" stay, which may leave the list
        // empty.
        if (list.size() > 1) {
            List<ResolveInfo> platformSigned = new ArrayList<>();
            for (ResolveInfo info : list) {
                if (isSignedWithPlatformKey(pm, info.activityInfo.packageName)) {
                    platformSigned.add(info);
                }
            }
            list = platformSigned;
        }
        return list;
    }

    public static boolean isSignedWithPlatformKey(final PackageManager pm, final String packageName) {
        try {
            // Only the first signature of each package is compared. A package that cannot be found
            // yields false through the catch.
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            final PackageInfo systemPackageInfo = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            return (packageInfo != null && packageInfo.signatures != null && systemPackageInfo.signatures[0].equals(packageInfo.signatures[0]));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Offers each camera app as an explicit initial intent next to a gallery picker. fileName is
     * the path the camera writes to. The result arrives in the activity's onActivityResult with
     * requestCode.
     */
    public static void startImageCaptureChooser(Activity activity, int requestCode, String fileName) {
        List<Intent> camIntents = new ArrayList<Intent>();
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = activity.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(cameraIntent, 0);
        Intent intent;
        for (final ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            // Copying cameraIntent for each handler gives one intent per camera app, each pinned
            // to its own component.
            intent = new Intent(cameraIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // A file URI is used only for paths under the Pictures directory below API 24, where
            // file URIs can still be passed to other apps. Every other case takes the FileProvider
            // branch.
            if (fileName.contains(Environment.DIRECTORY_PICTURES) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // 方式1
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
            } else {
                // 方式2
                Uri contentUri = FileProvider.getUriForFile(activity
                        , activity.getApplication().getPackageName() + ".fileProvider"
                        , new File(fileName));
                // The authority is the package name plus ".fileProvider"; it must match a
                // FileProvider declared for the app, or getUriForFile above throws.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                // 临时授予读取Uri的权限
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            camIntents.add(intent);
        }
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // The gallery GET_CONTENT intent is the chooser's main target. The camera intents join
        // through EXTRA_INITIAL_INTENTS, so both kinds appear in one list.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, activity.getString(R.string.select));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, camIntents.toArray(new Parcelable[camIntents.size()]));
        activity.startActivityForResult(chooserIntent, requestCode);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. If no activity handles
     * the details screen, startActivity throws and the exception is ignored, so the call does
     * nothing.
     */
    public static void openAppSettings(final Context context) {
        final String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        final String data = "package:" + context.getPackageName();
        final int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        final Intent intent = new Intent(action, Uri.parse(data));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(flags);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

}
