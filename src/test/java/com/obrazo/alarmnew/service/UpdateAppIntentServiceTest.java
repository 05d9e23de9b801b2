/*
 * Runs UpdateAppIntentService against the local centre and checks, through the downloader's
 * listener, what it reports and writes. download() registers a listener on the app's
 * ApkDownloader, starts the service and waits for the first finished report. It then stops the
 * server and removes the listener in finally, so each test starts its own server and leaves no
 * listener behind. A served package must match stubs/server/app.apk byte for byte, leave no
 * temporary file and end at 100 percent. An error answer reports a null path and leaves no package
 * file.
 */
package com.obrazo.alarmnew.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obrazo.alarmnew.core.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import alarmcentre.AlarmCentreServer;
import app.core.ApkDownloader;
import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppIntentServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadWritesThePackageTheServerOffers() throws Exception {
        List<Float> progress = new ArrayList<>();
        List<String> finished = download(TestSupport.startServer(), progress);

        ApkDownloader downloader = AppContext.getInstance().getApkDownloader();
        assertEquals(List.of(downloader.getApkFile().getAbsolutePath()), finished);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/app.apk").toPath()), Files.readAllBytes(downloader.getApkFile().toPath()));
        assertFalse(downloader.getTempApkFile().exists());
        assertEquals(100f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void anErrorAnswerIsNoPackage() throws Exception {
        // a centre with no app.apk beside its data file answers 404 for it
        File clients = folder.newFile("clients.xml");
        // Copying the data file into a temporary folder gives the centre a directory without
        // app.apk. REPLACE_EXISTING is needed because newFile has already created the empty
        // target.
        Files.copy(TestSupport.CLIENTS.toPath(), clients.toPath(), StandardCopyOption.REPLACE_EXISTING);
        List<String> finished = download(TestSupport.startServer(clients), new ArrayList<>());

        assertEquals(Collections.singletonList(null), finished);
        assertFalse(AppContext.getInstance().getApkDownloader().getApkFile().exists());
    }

    /** Starts the service as the app does and returns the paths its downloader reported finished. */
    private static List<String> download(AlarmCentreServer server, List<Float> progress) throws Exception {
        List<String> finished = new ArrayList<>();
        ApkDownloader downloader = AppContext.getInstance().getApkDownloader();
        ApkDownloader.DownloadListener listener = new ApkDownloader.DownloadListener() {
            @Override
            public void onProgress(float progressPercent) {
                progress.add(progressPercent);
            }

            @Override
            public void onDownloadFinished(String path) {
                finished.add(path);
            }
        };
        downloader.addListener(listener);
        try {
            Robolectric.buildService(UpdateAppIntentService.class).create().startCommand(0, 1);
            // waitFor's result is not checked here. On a timeout the list comes back empty and the
            // caller's assertions fail instead.
            TestSupport.waitFor(() -> !finished.isEmpty());
        } finally {
            server.stop();
            downloader.removeListener(listener);
        }
        return finished;
    }
}
