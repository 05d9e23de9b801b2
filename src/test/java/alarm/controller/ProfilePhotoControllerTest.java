/*
 * Writes a small byte array to a file in the cache directory and has the profile photo controller
 * upload it by absolute path. It then checks that the server recorded the client's simid and
 * exactly those bytes in the photo part.
 */
package alarm.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.AppContext;

import alarmcentre.AlarmCentreServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoControllerTest extends ControllerServerTest {

    @Test
    public void uploadsTheProfilePhotoFile() throws Exception {
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        File file = new File(context.getCacheDir(), "profile.jpg");
        Files.write(file.toPath(), photo);
        ProfilePhotoController controller = AppContext.getInstance().getProfilePhotoController();
        Recorder recorder = new Recorder();
        controller.addListener(recorder);

        // The controller takes a path string, not a File or the bytes.
        controller.uploadProfilePhoto(file.getAbsolutePath());
        waitFor(recorder::done);

        assertTrue(recorder.succeeded);
        AlarmCentreServer.Received upload = server.received("profilephoto").get(0);
        assertEquals("452000000100000", upload.attributes.get("simid"));
        // Compared byte for byte, so any re-encoding on the way would fail here.
        assertArrayEquals(photo, upload.parts.get("photo"));
    }
}
