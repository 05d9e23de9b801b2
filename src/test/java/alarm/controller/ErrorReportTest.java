/*
 * Uploads an error report through the command manager to the local server and checks the request
 * it receives. The phone attribute must be encoded, the metainfo part must hold both texts given
 * to the task, and the appfiles part must not be empty. The static ServerUrls arrays point at the
 * server during the test and are emptied in finally, so later tests in the same JVM do not inherit
 * them.
 */
package alarm.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.alarm.listener.CommandListener;
import app.alarm.task.ErrorReportTask;
import app.config.ServerUrls;
import app.core.AppContext;
import app.device.DeviceIdUtils;

import alarmcentre.AlarmCentreServer;

import com.obrazo.alarmnew.api.ObrazoApiClient;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends ControllerServerTest {

    @Test
    public void reportIsUploadedToTheReportServerOfTheCurrentServer() throws Exception {
        // Both URL arrays are static and stay set for every later test unless the finally block
        // resets them.
        ServerUrls.urls = new String[]{server.getUrl()};
        ServerUrls.REPORT_PROBLEM_URLS = new String[]{server.getUrl()};
        // Makes the API client rebuild so it uses the URLs just set.
        ObrazoApiClient.needRebuildApiClient();
        // One-element array so the anonymous listener can record the outcome; null means no
        // callback has fired yet.
        Boolean[] result = new Boolean[1];
        ErrorReportTask task = new ErrorReportTask(context, "Button does nothing", "Alarm failed");
        task.setListener(new CommandListener() {
            @Override
            public void postSuccess(String requestId) {
                super.postSuccess(requestId);
                result[0] = true;
            }

            @Override
            public void postFailure(String requestId) {
                super.postFailure(requestId);
                result[0] = false;
            }
        });
        try {
            AppContext.getInstance().getCommandManager().startCommand(task);
            // Blocks for up to 15 s until one errorreport request has arrived.
            List<AlarmCentreServer.Received> reports = server.await("errorreport", 1, 15000);
            waitFor(() -> result[0] != null);

            assertEquals(Boolean.TRUE, result[0]);
            AlarmCentreServer.Received report = reports.get(0);
            // The phone goes through encodeBase64Reversed, so the plain number would not match.
            assertEquals(DeviceIdUtils.encodeBase64Reversed(PHONE), report.attributes.get("phone"));
            String meta = new String(report.parts.get("metainfo"), StandardCharsets.UTF_8);
            assertTrue(meta.contains("Button does nothing") && meta.contains("Alarm failed"));
            assertTrue(report.parts.get("appfiles").length > 0);
        } finally {
            ServerUrls.urls = new String[0];
            ServerUrls.REPORT_PROBLEM_URLS = new String[0];
        }
    }
}
