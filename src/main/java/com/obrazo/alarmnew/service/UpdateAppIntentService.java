/*
 * Downloads the app's update APK in the background and reports to the shared ApkDownloader.
 * onHandleIntent builds the URL from the stored server address and reuses a finished APK if one
 * exists. Otherwise it streams the file into a temporary file, reporting progress, and renames it
 * into place; a null path reports failure.
 */
package com.obrazo.alarmnew.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.core.ApkDownloader;
import app.core.AppContext;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;

import eu.obrazo.skygdandroid.R;

import java.io.File;
import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class UpdateAppIntentService extends IntentService {
    ApkDownloader apkDownloader;

    public UpdateAppIntentService() {
        super("UpdateAppIntentService");
    }

    public UpdateAppIntentService(String name) {
        super(name);
    }

    private void downloadApk(String downloadUrl, File apkFile) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        Response response = client.newCall(request).execute();
        ResponseBody body = response.body();
        // This is -1 when the server gives no length.
        long totalSize = body.contentLength();

        Source source = body.source();
        BufferedSink sink = null;

        long downloaded = 0;

        try {
            // The status check sits inside the try so the finally block still closes the source;
            // sink is still null at that point.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response " + response.code());
            }
            sink = Okio.buffer(Okio.sink(apkFile));
            Buffer sinkBuffer = sink.buffer();
            long bytesRead;
            // Reads up to 8 KiB at a time into the sink's own buffer, and emitCompleteSegments
            // writes only full segments to the file; the flush after the loop writes the
            // remainder.
            while ((bytesRead = source.read(sinkBuffer, 8 * 1024)) != -1) {
                sink.emitCompleteSegments();

                downloaded += bytesRead;
                // An unknown (-1) or zero length gives no progress.
                if (totalSize > 0) {
                    // With 4,000,000 bytes in total and 1,000,000 read, the percentage is 25.0.
                    float percentage = (100f * downloaded) / totalSize;
                    apkDownloader.notifyProgress(percentage);
                }
            }
            sink.flush();
        } finally {
            Util.closeQuietly(sink);
            Util.closeQuietly(source);
        }
    }

    public static void startSelf(Context context) {
        Intent intent = new Intent(context, UpdateAppIntentService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The APK's path is resolved against the server the app talks to (setting key_server_url).
        String downloadUrl = HttpUrl.parse(AppContext.getInstance().getPreferenceStore().getString("key_server_url", getString(R.string.server_uri)))
                .resolve(getString(R.string.server_url_apk)).toString();
        // Assigns the field while fetching the temporary file, so downloadApk can report progress
        // through it later.
        File temp = (apkDownloader = AppContext.getInstance().getApkDownloader()).getTempApkFile();

        if (temp.exists()) {
            temp.delete();
        }

        File apkFile = apkDownloader.getApkFile();

        // An APK already in place is reported as done at 100% with no network request.
        if (apkFile.exists()) {
            apkDownloader.notifyProgress(100);
            apkDownloader.notifyDownloadFinished(apkFile.getAbsolutePath());
        } else {
            try {
                downloadApk(downloadUrl, temp);

                // The APK only appears under its final name after a complete download, which keeps
                // the exists check above meaningful.
                if (temp.renameTo(apkFile)) {
                    apkDownloader.notifyDownloadFinished(apkFile.getAbsolutePath());
                } else {
                    apkDownloader.notifyDownloadFinished(null);
                }
            } catch (IOException e) {
                e.printStackTrace();
                apkDownloader.notifyDownloadFinished(null);
            }
        }
    }
}
