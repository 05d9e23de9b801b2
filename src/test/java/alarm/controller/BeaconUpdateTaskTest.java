/*
 * Checks the heartbeat task against the local alarm-centre server. Here the client's data is
 * rewritten so the server answers with a 300 s heartbeat interval. Each test starts the service or
 * a sync, then uses waitFor until the server has recorded requests or an alarm for HEARTBEAT_EXTRA
 * exists. It then checks what the server stored, the preferences and the alarm's trigger time.
 * Successful heartbeats schedule from the server's interval; failed ones, sent to an unreachable
 * port, fall back to 900 s.
 */
package alarm.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.alarm.task.ClientSettingsCommand;
import app.core.AppContext;

import com.obrazo.alarmnew.service.AlarmTriggerTest;

import alarmcentre.AlarmCentreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BeaconUpdateTaskTest extends ControllerServerTest {

    /** The client's heartbeat interval is 300 s here, so it differs from the 15-minute retry. */
    @Override
    protected File serverData() throws Exception {
        // serverData runs in the base class's setup before every test, so each test gets its own
        // temporary copy, which is removed when the JVM exits.
        File file = File.createTempFile("clients", ".xml");
        file.deleteOnExit();
        // Only the exact text nextupdate="900" is replaced; if the base data spelled it any other
        // way the copy would keep 900 and the 300 s window in the first test would fail.
        Files.writeString(file.toPath(), Files.readString(super.serverData().toPath())
                .replace("nextupdate=\"900\"", "nextupdate=\"300\""));
        return file;
    }

    @Test
    public void theServiceStartRegistersThenSendsTheClientUpdateAndSchedulesTheHeartbeatFromNextupdate() throws Exception {
        // Taken before the service starts so it bounds the alarm from below: with before =
        // 1,000,000 the alarm must be at least 1,300,000 and at most the time of the assert plus
        // 300,000.
        long before = System.currentTimeMillis();

        AlarmTriggerTest.startService();
        // Both conditions are needed, because the update request can reach the server before the
        // next heartbeat alarm is set.
        waitFor(() -> !server.received("T_Client_Update_Req").isEmpty() && alarmTime(BeaconUpdateTask.HEARTBEAT_EXTRA) != null);

        assertEquals(1, server.received("T_Register_Client").size());
        AlarmCentreServer.Received update = server.received("T_Client_Update_Req").get(0);
        assertEquals("452000000100000", update.attributes.get("simid"));
        assertEquals("Android_2", update.attributes.get("productid"));
        // The server stores the battery level as the decimal string of the monitor's level.
        assertEquals(String.valueOf(AppContext.getInstance().getBatteryMonitor().getLevel()),
                server.clientValue(PHONE, "battery"));
        // The reported time must be eight digits, a colon and six digits.
        assertTrue(server.clientValue(PHONE, "time").matches("\\d{8}:\\d{6}"));
        Long next = alarmTime(BeaconUpdateTask.HEARTBEAT_EXTRA);
        assertNotNull(next);
        assertTrue(next >= before + 300_000 && next <= System.currentTimeMillis() + 300_000);
    }

    @Test
    public void newSettingsOnTheServerAreFetchedAndStored() throws Exception {
        BeaconUpdateTask task = AppContext.getInstance().getBeaconUpdateTask();
        Recorder recorder = new Recorder();
        task.addListener(recorder);
        task.startSync();
        waitFor(recorder::done);
        server.setSetting(PHONE, "EC_DISPLAYNAME", "Changed centre", "string");
        // Resetting succeeded makes the next waitFor wait for the second sync's result instead of
        // returning at once.
        recorder.succeeded = false;

        task.startSync();
        waitFor(recorder::done);

        assertTrue(recorder.succeeded);
        // Two settings requests: each sync asks for settings, the first before the change and the
        // second after it.
        assertEquals(2, server.received("T_Client_Settings_Req").size());
        assertEquals("Changed centre", prefs.getString("EC_DISPLAYNAME"));
        assertEquals(ClientSettingsCommand.ACTION_SETTING_CHANGED, recorder.progress);
        // Only the key that changed on the server is reported in the progress data.
        assertEquals("[EC_DISPLAYNAME]", ((Map<?, ?>) recorder.progressData).keySet().toString());
    }

    @Test
    public void aFailedHeartbeatFallsBackToTheFifteenMinuteHeartbeat() throws Exception {
        useUnreachableServer();
        BeaconUpdateTask task = AppContext.getInstance().getBeaconUpdateTask();
        long before = System.currentTimeMillis();

        task.startSync();
        waitFor(() -> alarmTime(BeaconUpdateTask.HEARTBEAT_EXTRA) != null);

        long next = alarmTime(BeaconUpdateTask.HEARTBEAT_EXTRA);
        // No answer arrived, so the 300 s interval from the server data cannot apply; the alarm
        // lands 900,000 ms after the attempt.
        assertTrue(next >= before + 900_000 && next <= System.currentTimeMillis() + 900_000);
    }

    @Test
    public void withoutTheExactAlarmRightTheHeartbeatIsStillScheduled() throws Exception {
        // The base class turns the exact-alarm right back on before every test, so this only
        // affects this test.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        useUnreachableServer();

        AppContext.getInstance().getBeaconUpdateTask().startSync();
        waitFor(() -> alarmTime(BeaconUpdateTask.HEARTBEAT_EXTRA) != null);

        assertNotNull(alarmTime(BeaconUpdateTask.HEARTBEAT_EXTRA));
    }
}
