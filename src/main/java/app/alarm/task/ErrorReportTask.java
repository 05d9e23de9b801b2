/*
 * Builds a diagnostic report and uploads it as a command. Under a process-wide lock, doWork writes
 * the default shared preferences to a text file with the phone number encoded and the access code
 * dropped, stops logcat, and zips matching log files from the app's data directory. A second file
 * holds a subject and a body built from the user comment, an optional error message, push details
 * and device and memory figures. Both files are sent as one multipart upload and deleted
 * afterwards. The listener hears success or failure except when the wait is interrupted, and
 * logcat is restarted on every path.
 */
package app.alarm.task;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import app.device.AppUtils;
import app.device.DeviceIdUtils;
import app.device.EncryptedZipWriter;
import app.core.AppContext;
import app.alarm.listener.CommandListener;
import app.command.Command;
import app.storage.PreferenceStore;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.model.Push;

import eu.obrazo.skygdandroid.R;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;

/**
 * Each instance reports through doWork. The comment, error message and push given at construction
 * all end up in the report text, and any of them may be null.
 */
public class ErrorReportTask extends Command<CommandListener> {
    /**
     * Lock, for synchronize tasks
     */
    private static final Object lock = new Object();
    /**
     * User comment
     */
    private final String comment;
    /**
     * Error message
     */
    private final String errorMessage;
    /**
     * Push, if report was caused by push
     */
    private Push push;
    /**
     * Shared preferences store
     */
    private PreferenceStore settings;

    /**
     * Constructor
     *
     * @param context context
     * @param comment comment
     */
    public ErrorReportTask(Context context, String comment) {
        // Report with only a user comment: there is no push and no error message, so the body has
        // no error section and the subject has no push id.
        this(context, comment, null, null);
    }

    /**
     * Constructor
     *
     * @param context      context
     * @param comment      comment
     * @param errorMessage error message
     */
    public ErrorReportTask(Context context, String comment, String errorMessage) {
        // Same as the four-argument constructor with no push. A null or empty errorMessage leaves
        // out the error section.
        this(context, comment, null, errorMessage);
    }

    /**
     * Constructor
     *
     * @param context      context
     * @param comment      user comment
     * @param errorMessage error massage
     * @param push         push
     */
    public ErrorReportTask(Context context, String comment, Push push, String errorMessage) {
        super(context, null);
        this.comment = comment;
        this.push = push;
        this.errorMessage = errorMessage;
        // The preference store is read from the application singleton once, here, and later
        // supplies the phone number and the push token.
        this.settings = AppContext.getInstance().getPreferenceStore();
    }

    @Override
    public void doWork() {
        // The lock is static, so only one report per process is built at a time and a second call
        // waits. This also stops two runs from deleting or overwriting each other's files in the
        // shared files directory.
        synchronized (lock) {
            logger.debug("comment:" + comment + ",errorMessage:" + errorMessage);
            String deviceName = AppContext.getInstance().getDeviceId();
            String msg = buildReportBody(deviceName);
            // A missing phone number falls back to the literal "NOTVALID" before it is encoded for
            // the subject, the file names and the upload.
            String phoneNumber = settings.getString("phonenumber", "NOTVALID");
            String phone = DeviceIdUtils.encodeBase64Reversed(phoneNumber);
            String subject = buildSubject(deviceName, phone);
            StringBuilder sb = new StringBuilder();
            Map<String, ?> preferences = PreferenceManager.getDefaultSharedPreferences(context)
                    .getAll();
            for (Map.Entry<String, ?> entry : preferences.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // There are four cases. A key equal to the stored phone number is written with the
                // key encoded and the value as is. The "phonenumber" entry is written with its
                // value encoded. "accesscode" is left out, and every other entry is copied
                // verbatim. For example, phonenumber=X becomes phonenumber= followed by
                // encodeBase64Reversed("X").
                if (key.equals(phoneNumber)) {
                    sb.append(DeviceIdUtils.encodeBase64Reversed(key)).append("=").append(value)
                            .append("\n");
                } else if (key.equals("phonenumber")) {
                    sb.append(key).append("=").append(DeviceIdUtils.encodeBase64Reversed(value
                            .toString())).append("\n");
                } else if (!key.equals("accesscode")) {
                    sb.append(key).append("=").append(value).append("\n");
                }
            }
            // Absolute paths of the files to zip, filled by collectLogFiles.
            ArrayList<String> filelist = new ArrayList<String>();
            try {
                // The dump is written to safe_preferences.txt in the files directory before
                // collection starts. Its name matches the collector's filter, so the filtered
                // preferences travel inside the zip.
                File privatePrefFile = new File(context.getFilesDir(), "safe_preferences.txt");
                // recreateFile throws IOException when the file cannot be created, which sends the
                // whole report to the outer catch and postFailure.
                recreateFile(privatePrefFile);
                FileWriter privatePrefWriter = null;
                try {
                    privatePrefWriter = new FileWriter(privatePrefFile);

                    privatePrefWriter.write(sb.toString());
                    privatePrefWriter.flush();
                } finally {
                    // The writer is closed in finally so the file handle is released even when
                    // write fails. The IOException still propagates to the outer catch.
                    if (privatePrefWriter != null) {
                        privatePrefWriter.close();
                    }
                }
                // Logcat is stopped before the log files are gathered and zipped. The outer
                // finally restarts it on every exit path, including the early return below.
                AppContext.getInstance().stopLogcat();
                try {
                    // Waits 3 * 1000 = 3000 ms after stopping logcat before touching the log
                    // files.
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // On interruption the method returns without uploading and without notifying
                    // the listener. Logcat is still restarted by the outer finally.
                    return;
                }
                //======Compress Files=========
                File appDirectory = new File(context.getFilesDir().toString());
                // Only .zip files directly in the files directory are removed; subdirectories are
                // not searched.
                deleteZipFiles(appDirectory);
                // Collection starts one level above the files directory, so its sibling
                // directories are searched as well.
                File parent = appDirectory.getParentFile();
                collectLogFiles(parent, filelist);
                // Locale.US keeps the timestamp digits ASCII whatever the device locale. The same
                // timestamp names both the zip and the text file, so the two parts of one upload
                // share the pattern report_<encoded phone>_<timestamp>.
                String formattedDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
                File zipFile = new File(context.getFilesDir(), String.format("report_%s_%s.zip", phone,
                        formattedDate));
                recreateFile(zipFile);
                // EncryptedZipWriter receives the collected paths, the target path and a fixed
                // password string. An empty filelist still reaches compressFiles.
                EncryptedZipWriter appFileZipper = new EncryptedZipWriter(filelist, zipFile
                        .getAbsolutePath(), "<ARCHIVE_PASSWORD>");
                appFileZipper.compressFiles();
                //======Write extra info to file======
                File infoFile = new File(context.getFilesDir(), String.format("report_%s_%s.txt", phone,
                        formattedDate));
                recreateFile(infoFile);
                FileWriter writer = null;
                try {
                    writer = new FileWriter(infoFile);
                    // The text file holds the subject on its first line, ended by CRLF, followed
                    // by the report body.
                    writer.write(subject + "\r\n");
                    writer.write(msg);
                    writer.flush();
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
                try {
                    // Create multi-part reqest
                    String appFileMimeType = getMimeType(context, zipFile.getAbsolutePath());
                    if (appFileMimeType == null) {
                        appFileMimeType = "application/zip";
                    }
                    TypedFile appFile = new TypedFile(appFileMimeType, zipFile);
                    String metaFileMimeType = getMimeType(context, infoFile.getAbsolutePath());
                    if (metaFileMimeType == null) {
                        metaFileMimeType = "text/plain";
                    }
                    TypedFile metaFile = new TypedFile(metaFileMimeType, infoFile);
                    // The server receives two parts: "metainfo" carries the text file and
                    // "appfiles" the zip. The phone value sent with them is the encoded one, not
                    // the raw number.
                    MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
                    multipartTypedOutput.addPart("metainfo", metaFile);
                    multipartTypedOutput.addPart("appfiles", appFile);
                    ObrazoApiClient.getErrorReportApiClient(context)
                            .upload(multipartTypedOutput, "eu.obrazo.skygdandroid", "3.7.0-p2", phone);
                    listener.postSuccess(requestId);
                } catch (Throwable e) {
                    e.printStackTrace();
                    listener.postFailure(requestId);
                } finally {
                    // Don't keep temporary data
                    zipFile.delete();
                    infoFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                listener.postFailure(requestId);
            } finally {
                AppContext.getInstance().startLogcat();
            }
        }
    }

    /**
     * Build report subject
     *
     * @param deviceName device name
     * @param phone      phone number
     * @return subject
     */
    private String buildSubject(String deviceName, String phone) {
        // Locale.US formats each %d with ASCII digits. When a push triggered the report, its push
        // id is appended to the subject; otherwise the subject ends at the API level.
        return push != null ? String.format(Locale.US, "AndroidAlarmApplication %s " +
                        "(%d): Error report from %s with %s and android api %d " +
                        "by demand with push id:%s",
                "3.7.0-p2", 2224, phone, deviceName,
                Build.VERSION.SDK_INT, push.getPushId()) : String.format(Locale.US, "AndroidAlarmApplication %s " +
                        "(%d): Error report from %s with %s and android api %d",
                "3.7.0-p2", 2224, phone, deviceName,
                Build.VERSION.SDK_INT);
    }

    /**
     * Build report body
     *
     * @param deviceName device name
     * @return report body string
     */
    private String buildReportBody(String deviceName) {
        StringBuilder sb = new StringBuilder();
        // The body opens with three blank lines and the user comment between dashed lines. A null
        // comment is appended as the text "null".
        sb.append("\n").append("\n").append("\n").append("-------------").append("\n").append
                ("Comment:").append("\n").append(comment).append("\n").append("-------------").append("\n");
        // TextUtils.isEmpty is true for both null and "", so the error section appears only when
        // there is a message.
        if (!TextUtils.isEmpty(errorMessage)) {
            sb.append("-------------").append("\n").append("ErrorMessage:").append("\n").append(errorMessage)
                    .append("\n").append("-------------").append("\n");
        }
        // The timestamp here uses the device's default locale and date-time style, unlike the
        // fixed pattern used in the file names.
        sb.append("Application name - ").append(context.getString(R.string.app_name)).append("\n").append
                ("Device name - ").append(deviceName).append("\n").append("Android version - ")
                .append(Build.VERSION.SDK_INT).append("\n").append("Android locale - ")
                .append(Locale.getDefault().toString()).append("\n").append("Timestamp - ")
                .append(SimpleDateFormat.getDateTimeInstance().format(new Date())).append("\n");
        // Push id, timestamp and argument are written only when the report was caused by a push.
        if (push != null) {
            sb.append("Push id - ").append(push.getPushId()).append("\n").append("Push timestamp - ")
                    .append(push.getTimestamp()).append("\n").append("Push argument - ")
                    .append(push.getArgument()).append("\n");
        }

        WindowManager wm = (WindowManager) context.getSystemService((Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize fills the Point with the display's width and height in pixels.
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // Allocated VM memory is total minus free heap; for example, 64 MB total with 16 MB free
        // reports 48 MB. A missing push token is read with a null default and prints as "null".
        sb.append("Screen width x height - ").append(screenWidth).append(" x ").append
                (screenHeight).append("\n").append("Screen density - ").append(context
                .getResources().getDisplayMetrics().density).append("\n").append("Device misc - ")
                .append(Build.FINGERPRINT).append("\n").append("Push token - ")
                .append(settings.getString("PUSH_TOKEN", null))
                .append("\n").append("VM Heap Size - ")
                .append(AppUtils.formatSize(Runtime.getRuntime().totalMemory()))
                .append("\n").append("Allocated VM Memory  - ")
                .append(AppUtils.formatSize((Runtime.getRuntime().totalMemory() - Runtime.getRuntime
                        ().freeMemory())))
                .append("\n").append("VM Heap Size Limit  - ")
                .append(AppUtils.formatSize(Runtime.getRuntime().maxMemory()))
                .append("\n").append("Get Native Allocated Memory  - ")
                .append(AppUtils.formatSize(Debug.getNativeHeapAllocatedSize()))
                .append("\n");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // If the activity service is unavailable, MemoryInfo keeps its default values: availMem
        // and threshold stay zero and lowMemory stays false.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        sb.append("memoryInfo.availMem   - ")
                .append(AppUtils.formatSize(memoryInfo.availMem)).append("\n")
                .append("memoryInfo.lowMemory    - ").append(memoryInfo.lowMemory).append("\n")
                .append("memoryInfo.threshold   - ").append(AppUtils.formatSize(memoryInfo
                .threshold)).append("\n")
                .append("available internal memory   - ").append(AppUtils.getInternalFreeSpace
                ())
                .append("\n").append("total internal memory   - ").append(AppUtils
                .getInternalTotalSpace()).append("\n")
                .append("available external memory    - ")
                .append(AppUtils.getExternalFreeSpace())
                .append("\n").append("total external memory    - ").append(AppUtils
                .getExternalTotalSpace()).append("\n");
        String msg = sb.toString();
        return msg;
    }

    /**
     * Deletes all zip files.
     *
     * @param appDirectory directory to clean
     */
    private void deleteZipFiles(File appDirectory) {
        // SuffixFilter matches names ending in ".zip", case-sensitively.
        String[] chld = appDirectory.list(new SuffixFilter(".zip"));
        if (chld.length == 0) return;
        for (int i = 0; i < chld.length; i++) {
            String filePath = appDirectory.getAbsolutePath() +
                    File.separator + chld[i];
            // Delete failures are only logged, not raised, so a file that cannot be removed does
            // not stop the report.
            boolean deleteSuccess = new File(filePath).delete();
            logger.debug("file : " + filePath + " is deleted : "
                    + deleteSuccess);


        }

    }

    /**
     * List files recursively
     *
     * @param dir      dir
     * @param filelist files list
     */
    private void collectLogFiles(File dir, ArrayList<String> filelist) {
        // A missing directory adds nothing to filelist.
        if (!dir.exists()) {
            return;
        }
        // Matches are gathered per directory in a HashSet, so their order within one directory is
        // not fixed. Files from subdirectories land in filelist before those of the directory
        // itself, because recursion happens inside the loop.
        HashSet<String> logFiles = new HashSet<String>();
        File[] fList = dir.listFiles();
        for (File file : fList) {
            if (!file.isDirectory()) {
                //Filters for file
                String name = file.getName();
                // A file is kept when its name contains "logcat", "application-log" or
                // "safe_preferences" anywhere, so a name like old-logcat.txt also matches.
                if (name.contains("logcat") || name.contains("application-log") || name
                        .contains("safe_preferences")) {
                    logFiles.add(file.getAbsolutePath());
                }
            } else {//Or folder
                // A subdirectory is skipped when its absolute path contains the cache directory's
                // name anywhere. This excludes the cache directory and also any other path that
                // happens to contain that name.
                if (!file.getAbsolutePath().contains(context.getCacheDir().getName())) { //Except
                    // cache
                    collectLogFiles(file, filelist);
                }
            }
        }
        if (!logFiles.isEmpty()) {
            filelist.addAll(logFiles);
        }
    }

    /**
     * Get mime type from file
     *
     * @param context  context
     * @param fileName file name
     * @return mime type
     */
    private String getMimeType(Context context, String fileName) {
        String extension;
        String mime = null;
        try {
            // The extension is taken from the path as if it were a URL. The MimeTypeMap table is
            // tried first, and the ContentResolver only when the table gives nothing.
            extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            if (extension != null)
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime == null) {
                Uri uri = Uri.fromFile(new File(fileName));
                ContentResolver cR = context.getContentResolver();
                mime = cR.getType(uri);
            }
        } catch (Throwable t) {
            // Any error is logged and swallowed, leaving null for the caller's default.
            t.printStackTrace();
            logger.error("getMimeType", t);
        }
        return mime;
    }

    /**
     * Recreate file
     *
     * @param file file to recreate
     * @throws IOException in case of IO error
     */
    private void recreateFile(File file) throws IOException {
        // Deleting and then creating leaves an empty file. The boolean results of delete and
        // createNewFile are ignored, but createNewFile throws IOException when the file cannot be
        // created.
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
    }

    /**
     * Filename filter used by deleteZipFiles; it accepts names ending with the suffix given at
     * construction.
     */
    public class SuffixFilter implements FilenameFilter {
        private String suffix;

        SuffixFilter(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(suffix);
        }
    }
}
