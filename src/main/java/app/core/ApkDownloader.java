/*
 * Builds the version-specific paths for a downloaded APK and its temporary file in the app's
 * external Downloads directory, and relays download progress and completion to registered
 * listeners. Listeners are held through weak references in a copy-on-write list, so a listener
 * that has been garbage-collected drops out during the next notification. Each notify method posts
 * the callbacks to a Handler on the main looper, so listeners run on the main thread whichever
 * thread reports. The version in the file names is the stored app version setting, read through
 * AppContext's PreferenceStore.
 */
package app.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import eu.obrazo.skygdandroid.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.AppLogger;

public class ApkDownloader {

    /**
     * Copy-on-write lets the notify loops remove cleared references while iterating, because each
     * loop walks a snapshot of the list.
     */
    private final CopyOnWriteArrayList<WeakReference<DownloadListener>> listeners =
            new CopyOnWriteArrayList<>();
    private final AppLogger logger = AppLogger.forClass(getClass());
    private Context context;
    /**
     * Main-looper handler created in the constructor; every listener call goes through it.
     */
    private Handler handler;

    public ApkDownloader(final Context context) {
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    /**
     * Ignores null and ignores a listener that is already registered, compared by identity rather
     * than equals.
     */
    public void addListener(DownloadListener observer) {
        if (observer != null) {
            for (WeakReference<DownloadListener> ref : listeners) {
                if (ref.get() != null) {
                    if (ref.get() == observer) {
                        return;
                    }
                }
            }
            listeners.add(new WeakReference<>(observer));
        }
    }

    /**
     * Example: a stored version of 57 yields Downloads/app57.apk, while getTempApkFile gives
     * app57.tmp in the same directory, so the two names differ only in their extension.
     */
    public File getApkFile() {
        int version = AppContext.getInstance().getPreferenceStore().getInt(context.getString(R.string.server_setting_app_version), 2224);
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Creates the directory when it is absent, before a path inside it is returned.
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
        File apkFile = new File(downloadDir, String.format("app%d.apk", version));
        return apkFile;
    }

    public File getTempApkFile() {
        int version = AppContext.getInstance().getPreferenceStore().getInt(context.getString(R.string.server_setting_app_version), 2224);
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
        File apkFile = new File(downloadDir, String.format("app%d.tmp", version));
        return apkFile;
    }

    /**
     * Logs, then posts onDownloadFinished(path) for each live listener; a reference whose listener
     * was collected is removed instead of being called.
     */
    public final void notifyDownloadFinished(final String path) {
        logger.info("notifyListenersAboutFinishDownloadingApk");
        for (WeakReference<DownloadListener> ref : listeners) {
            final DownloadListener listener = ref.get();
            if (listener == null) {
                listeners.remove(ref);
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onDownloadFinished(path);
                    }
                });
            }
        }
    }

    /**
     * Same pattern as notifyDownloadFinished but calls onProgress; the value is passed through
     * unchanged.
     */
    public final void notifyProgress(final float progressPercent) {
        logger.info("notifyListenersProgress,progressPercent:" + progressPercent);
        for (WeakReference<DownloadListener> ref : listeners) {
            // Reading the referent once into a local keeps the listener strongly reachable until
            // the posted Runnable has run.
            final DownloadListener listener = ref.get();
            if (listener == null) {
                listeners.remove(ref);
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onProgress(progressPercent);
                    }
                });
            }
        }
    }

    /**
     * Removes every reference whose listener is this exact object; null and unregistered listeners
     * change nothing.
     */
    public void removeListener(DownloadListener observer) {
        if (observer != null) {
            for (WeakReference<DownloadListener> ref : listeners) {
                if (ref.get() != null) {
                    if (ref.get() == observer) {
                        listeners.remove(ref);
                    }
                }
            }
        }
    }


    /**
     * Both callbacks are invoked on the main thread through the handler posts in the notify
     * methods.
     */
    public interface DownloadListener {
        public void onProgress(float progressPercent);

        public void onDownloadFinished(String path);
    }

}
