/*
 * Checks what application start-up leaves behind under Robolectric. It expects the initialized
 * flag, one log file under files/logs holding the onCreate line, and the database file with no
 * current alarm. It also expects a high-importance notification channel whose id is the package
 * name, and that no service was started.
 */
package com.obrazo.alarmnew.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.core.AppContext;
import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class ObrazoApplicationTest {

    @Test
    public void startSetsUpLoggingDatabaseAndNotificationChannel() throws Exception {
        ObrazoApplication app = (ObrazoApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.initialized);

        // Only files named application-log.* count, so other files in the logs folder don't change
        // the expected count of one.
        File[] logs = new File(app.getFilesDir(), "logs").listFiles((dir, name) -> name.startsWith("application-log."));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("ObrazoAlarmApplication onCreate"));

        assertTrue(app.getDatabasePath(app.getString(R.string.database_name)).exists());
        assertNull(AppContext.getInstance().getLocationRepository().getCurrentAlarm());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // getNotificationChannel returns null for an unknown id, which would make this line throw
        // instead of failing the assertion.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(app.getPackageName()).getImportance());

        // On Android 12 and later the service is started only while a screen is visible (see MainActivity.onResume)
        assertNull(shadowOf(app).getNextStartedService());
    }
}
