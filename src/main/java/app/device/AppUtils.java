/*
 * Static helpers for device and storage queries, link-list parsing, store navigation, fragment
 * cleanup, time and color formatting, update prompts and debug dumps of intents. Every storage
 * reader turns a byte count into text through formatSize, and the external variants check the
 * mount state first and return "ERROR" when storage is not mounted. parseLinks turns one
 * semicolon-delimited string into LinkEntry values whose LinkType tells callers how each link
 * should be opened. intentToString relies on bundleToString, which recurses into nested bundles.
 * The safety-timer and update helpers reach the preference store and update manager through
 * AppContext.getInstance().
 */
package app.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import eu.obrazo.skygdandroid.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.core.AppContext;
import app.layout.LineMode;
import app.storage.PreferenceStore;
import app.ui.Snackbar;
import app.ui.SnackbarPresenter;

public class AppUtils {

    /**
     * True only for the plain mounted state; read-only, removed or unmounted media all count as
     * not mounted.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Turns a byte count into text scaled to KB or MB by integer division, with thousands
     * separators and the unit appended directly. Values below 1024 are returned as bare bytes with
     * no unit, e.g. 512 gives "512".
     */
    public static String formatSize(long size) {
        String suffix = null;

        // Each division truncates: 5,000,000 bytes gives 4882 KB and then 4 MB. Scaling stops at
        // MB, so 1,500,000,000 bytes becomes 1430 MB.
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuilder = new StringBuilder(Long.toString(size));

        // Commas go in every three digits from the right; inserting at the highest offset first
        // keeps the lower offsets valid. For 1430 the only offset is 1, giving "1,430", and then
        // "MB" is appended with no space.
        int commaOffset = resultBuilder.length() - 3;
        while (commaOffset > 0) {
            resultBuilder.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) {
            resultBuilder.append(suffix);
        }

        return resultBuilder.toString();
    }

    /**
     * Space available to the app on primary external storage, computed as available blocks times
     * block size in long arithmetic.
     */
    public static String getExternalFreeSpace() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return formatSize(availableBlocks * blockSize);
        } else {
            return "ERROR";
        }
    }

    /**
     * Same calculation as getExternalFreeSpace, but for the internal data partition, which needs
     * no mount check.
     */
    public static String getInternalFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return formatSize(availableBlocks * blockSize);
    }

    /**
     * Returns the primary UI language code. From Android N the configuration holds a locale list
     * and its first entry is used; older releases only have the single locale field.
     */
    public static String getLanguageCode(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.getLanguage();
    }

    /**
     * Each entry starts at a "title:" marker and runs to the next marker or to the end of the
     * input. Entries that have neither an android: nor a url: key, or that have an empty title or
     * target, are dropped. Input without any marker yields an empty list.
     */
    public static List<LinkEntry> parseLinks(String linksStr) {
        List<LinkEntry> links = new ArrayList<>();
        int posLinkStart = 0;

        while ((posLinkStart = linksStr.indexOf("title:", posLinkStart)) >= 0) {
            // Searching from 6 past the marker skips the current "title:" itself; indexOf returns
            // -1 for the last entry, which then runs to the end.
            int posLinkEnd = linksStr.indexOf("title:", posLinkStart + 6);
            if (posLinkEnd <= 0) {
                posLinkEnd = linksStr.length();
            }
            String linkStr = linksStr.substring(posLinkStart, posLinkEnd);
            LinkEntry.LinkType type = LinkEntry.LinkType.AndroidApp;

            /*
              Android-Format:
                title:Titel;android:PackageName;opentype:X
             */
            String urlKey = "android:";
            LinkEntry.LinkType keyType = type;
            // The android: key is tried first and url: only when it is missing; keyType records
            // which key matched. Both searches start after the "title:" prefix.
            int urlKeyStart = linkStr.indexOf(urlKey, 6);
            if (urlKeyStart < 0) {
                keyType = LinkEntry.LinkType.InternalBrowser;
                urlKey = "url:";
                urlKeyStart = linkStr.indexOf(urlKey, 6);
            }
            if (urlKeyStart >= 0) {
                String openType = null;
                // The opentype value runs from just after its 9-character key to the next ';' or
                // to the end of the entry.
                int openTypeStart = linkStr.indexOf("opentype:", 6);
                if (openTypeStart >= 0) {
                    openTypeStart += 9;
                    int posLineEnd = linkStr.indexOf(';', openTypeStart);
                    if (posLineEnd < 0) {
                        posLineEnd = linkStr.length();
                    }
                    openType = linkStr.substring(openTypeStart, posLineEnd);
                }
                // The title is the text between the 6-character marker and the entry's first ';'.
                String linkTitle = linkStr.substring(6, linkStr.indexOf(";"));
                if (linkTitle.length() > 0 && linkTitle.charAt(linkTitle.length() - 1) == ';') {
                    linkTitle = linkTitle.substring(0, linkTitle.length() - 1);
                }
                // The target runs from just after the matched key to the next ';' or to the end of
                // the entry.
                int posLineEnd = linkStr.indexOf(';', urlKeyStart + urlKey.length());
                if (posLineEnd < 0) {
                    posLineEnd = linkStr.length();
                }
                String linkUrl = linkStr.substring(urlKeyStart + urlKey.length(), posLineEnd);

                // With an opentype, http(s) targets become ExternalBrowser for "1",
                // InternalBrowser for "2" and keyType for anything else, while all other targets
                // stay AndroidApp. Without an opentype the entry is InternalBrowser whichever key
                // matched. Example: title:Docs;android:org.pkg;opentype:2 gives the title Docs and
                // the url org.pkg, and because org.pkg is not http it stays AndroidApp.
                if (!TextUtils.isEmpty(linkTitle) && !TextUtils.isEmpty(linkUrl)) {
                    if (openType != null) {
                        if (linkUrl.startsWith("http://") || linkUrl.startsWith("https://")) {
                            if (TextUtils.equals(openType, "1")) {
                                type = LinkEntry.LinkType.ExternalBrowser;
                            } else if (TextUtils.equals(openType, "2")) {
                                type = LinkEntry.LinkType.InternalBrowser;
                            } else {
                                type = keyType;
                            }
                        }
                    } else {
                        type = LinkEntry.LinkType.InternalBrowser;
                    }
                    links.add(new LinkEntry(linkTitle, linkUrl, type));
                }
            }
            // Resuming at the next marker avoids rescanning; when the end of the input is reached,
            // indexOf returns -1 and the loop stops.
            posLinkStart = posLinkEnd;
        }
        return links;
    }

    /**
     * Total capacity of primary external storage, computed as block count times block size.
     */
    public static String getExternalTotalSpace() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return formatSize(totalBlocks * blockSize);
        } else {
            return "ERROR";
        }
    }

    /**
     * Total capacity of the internal data partition, formatted the same way.
     */
    public static String getInternalTotalSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return formatSize(totalBlocks * blockSize);
    }

    public static boolean hasSoftNavigationBar(Activity activity) {
        boolean hasSoftwareKeys;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Display d = activity.getWindowManager().getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            // getRealMetrics measures the whole panel and getMetrics the area left to the app; a
            // shortfall on either axis is taken to mean that on-screen bars use the space.
            hasSoftwareKeys = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            // Before Lollipop, soft keys are assumed only when the device has neither a permanent
            // menu key nor a hardware back key.
            hasSoftwareKeys = !hasMenuKey && !hasBackKey;
        }

        return hasSoftwareKeys;
    }

    public static void openPlayStore(Context context, String packageName) {
        boolean storeFound = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

        final PackageManager pm = context.getPackageManager();
        // Among all the activities that handle the market: details intent, only the one from the
        // com.android.vending package is used. It is targeted explicitly, so no chooser appears.
        List<ResolveInfo> otherApps = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                ActivityInfo otherAppA = otherApp.activityInfo;
                ComponentName newComp = new ComponentName(otherAppA.applicationInfo.packageName, otherAppA.name);
                // NEW_TASK lets this start from a Context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(newComp);
                context.startActivity(intent);
                storeFound = true;
                break;
            }
        }

        // Falls back to the web details page. If no activity resolves that page, nothing is
        // started, which avoids ActivityNotFoundException.
        if (!storeFound) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Walks the fragment tree depth-first, dismissing each DialogFragment before descending.
     */
    public static void dismissDialogFragments(FragmentManager fragmentManager) {
        Collection<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            // dismissAllowingStateLoss lets this run even after the host has saved its state,
            // where a plain dismiss would throw.
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
            dismissDialogFragments(fragment.getChildFragmentManager());
        }
    }

    /**
     * Prefixes the time with the "today" string when the time falls on the current day and with
     * the "tomorrow" string for any other time.
     */
    public static String formatDayTime(Context context, long time) {
        String day;
        if (DateUtils.isToday(time)) {
            day = context.getString(R.string.today);
        } else {
            day = context.getString(R.string.tomorrow);
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. HH
        // gives 24-hour time in the default time zone, e.g. "<today label>, 14:05".
        DateFormat formatter = new SimpleDateFormat("HH:mm");
        Date timeDate = new Date(time);
        return String.format(Locale.getDefault(), "%s, %s", day, formatter.format(timeDate));
    }

    /**
     * The snackbar stays until its action is tapped. The action installs the downloaded update.
     */
    public static void showUpdateSnackbar(Activity topActivity) {
        // The snackbar is built on the application context, and the presenter receives the
        // activity it is shown in.
        Snackbar updateSnackbar = Snackbar.create(topActivity.getApplicationContext())
                .setLineMode(LineMode.SINGLE_LINE)
                .setText(topActivity.getString(R.string.app_update_action))
                .setActionText(topActivity.getString(R.string.app_update_button))
                .setActionColor(topActivity.getResources().getColor(R.color.snackbar_action))
                .setDuration(Snackbar.Duration.LENGTH_INDEFINITE)
                .setActionListener(AppUtils::completeUpdate);
        SnackbarPresenter.show(updateSnackbar, topActivity);
    }

    /**
     * Ignores which snackbar fired and asks the update manager from AppContext to finish the
     * update.
     */
    private static void completeUpdate(Snackbar snackbar) {
        AppContext.getInstance().getAppUpdateManager().completeUpdate();
    }

    /**
     * Hard-coded version name; getVersionInfo repeats the same literal, so both must change
     * together.
     */
    public static String getVersion() {
        return "3.7.0-p2";
    }

    public static String getVersionInfo() {
        return String.format("%s:%s", "3.7.0-p2", "com.example.mobileapp");
    }

    /**
     * Clears the server-side safety-timer flag once the stored timer timestamp has passed.
     */
    public static void clearExpiredSafetyTimer() {
        PreferenceStore preferences = AppContext.getInstance().getPreferenceStore();
        // Returns early when the flag is false and the stored timestamp reads 0, meaning there is
        // nothing to expire.
        if (!preferences.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false)
                && preferences.getLong("SAFETY_TIMER_TIMESTAMP") == 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // When the stored instant is earlier than now, only the flag is cleared and the timestamp
        // is kept. Example: a flag set with a timestamp one hour ago is cleared, while one an hour
        // ahead is left as is.
        calendar.setTime(new Date(preferences.getLong("SAFETY_TIMER_TIMESTAMP", 0L)));
        if (calendar.compareTo(Calendar.getInstance()) < 0) {
            preferences.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
        }
    }

    /**
     * Writes the ARGB int in lowercase hex without zero padding, e.g. 0xFFFF0000 gives
     * "#ffff0000".
     */
    public static String toHexColor(int color) {
        return "#" + Integer.toHexString(color);
    }

    /**
     * Scales by the display density and rounds to the nearest pixel; at density 2.0, 16 dp gives
     * 32 px.
     */
    public static Integer dpToPx(Integer  dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Returns null for a null intent; otherwise appends the extras, which read "Bundle[null]" when
     * there are none.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.toString() + " " + bundleToString(intent.getExtras());
    }

    /**
     * Builds "Bundle[key=value, ...]" in keySet order, e.g. "Bundle[a=1, b=[2, 3]]"; a null bundle
     * gives "Bundle[null]".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder("Bundle[");
        if (bundle == null) {
            out.append("null");
        } else {
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) {
                    out.append(", ");
                }
                out.append(key).append('=');
                Object value = bundle.get(key);
                // Arrays are printed with Arrays.toString, so their elements appear instead of an
                // identity hash.
                if (value instanceof int[]) {
                    out.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    out.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    out.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    out.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    out.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    out.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    out.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    out.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    out.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    out.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    out.append(bundleToString((Bundle) value));
                } else {
                    // StringBuilder.append(Object) writes "null" for missing values.
                    out.append(value);
                }
                first = false;
            }
        }
        out.append("]");
        return out.toString();
    }

    /**
     * Link parsed by parseLinks; equal entries have the same title, url and type.
     */
    public static class LinkEntry {

        /**
         * Tells the caller how to open the url: in the in-app browser, in an external browser, or
         * as an installed app's package.
         */
        public enum LinkType {
            InternalBrowser, ExternalBrowser, AndroidApp;
        }

        private String title;

        private String url;

        private LinkType type;

        public LinkEntry(String title, String url, LinkType type) {
            this.title = title;
            this.url = url;
            this.type = type;
        }

        /**
         * Matches only the exact same class, and requires the title and url to be equal and the
         * type to be identical.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            LinkEntry linkEntry = (LinkEntry) o;
            return title.equals(linkEntry.title) &&
                    url.equals(linkEntry.url) &&
                    type == linkEntry.type;
        }

        /**
         * Hashes the same three fields that equals compares, so the two stay consistent.
         */
        @Override
        public int hashCode() {
            return Objects.hash(title, url, type);
        }

        public LinkType getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
