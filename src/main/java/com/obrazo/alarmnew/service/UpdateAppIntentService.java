package com.obrazo.alarmnew.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.core.ApkDownloader;
import app.core.AppContext;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;

import eu.obrazo.skygdandroid.R;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.a0_2;

public class UpdateAppIntentService extends IntentService {
    ApkDownloader apkDownloader;

    public UpdateAppIntentService() {
        super("UpdateAppIntentService");
    }

    public UpdateAppIntentService(String name) {
        super(name);
    }

    private void downloadApk(String downloadUrl, File apkFile) throws EOFException, FileNotFoundException, InterruptedIOException, ProtocolException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        ResponseBody body = client.newCall(request).execute().body();
        long totalSize = body.contentLength();

        a0_2 source = body.source();
        BufferedSink sink = Okio.b(Okio.e(apkFile));
        Buffer sinkBuffer = sink.c();

        long downloaded = 0;

        try {
            long bytesRead;
            while ((bytesRead = source.read(sinkBuffer, 8 * 1024)) != -1) {
                sink.m();

                downloaded += bytesRead;
                float percentage = (100 * downloaded) / totalSize;
                apkDownloader.onProgress(percentage);
            }
        } finally {
            sink.flush();
            sink.close();
            source.close();
        }
    }

    public static void startSelf(Context context) {
        Intent intent = new Intent(context, UpdateAppIntentService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String downloadUrl = getString(R.string.server_url_apk);
        File temp = (apkDownloader = AppContext.getInstance().getAppDownloader()).getTempFile();

        if (temp.exists()) {
            temp.delete();
        }

        File apkFile = apkDownloader.getApkFile();

        if (apkFile.exists()) {
            apkDownloader.onProgress(100);
            apkDownloader.onDownloadFinished(apkFile.getAbsolutePath());
        } else {
            try {
                downloadApk(downloadUrl, temp);

                if (temp.renameTo(apkFile)) {
                    apkDownloader.onDownloadFinished(apkFile.getAbsolutePath());
                } else {
                    apkDownloader.onDownloadFinished(null);
                }
            } catch (IOException e) {
                e.printStackTrace();
                apkDownloader.onDownloadFinished(null);
            }
        }
    }
}
