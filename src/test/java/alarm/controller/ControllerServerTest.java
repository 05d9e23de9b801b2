package alarm.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import alarmcentre.AlarmCentreServer;

import app.core.AppContext;
import app.storage.PreferenceStore;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.core.TestSupport;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the controller tests: the app pointed at a local alarm-centre server, with +4520000001
 * logged in, and a listener that records what a controller reports on the main thread.
 */
public abstract class ControllerServerTest {
    protected static final String PHONE = TestSupport.PHONE;

    protected AlarmCentreServer server;
    protected Context context;
    protected PreferenceStore prefs;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer(serverData());
        context = AppContext.getInstance().getContext();
        prefs = TestSupport.logIn(false);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected File serverData() throws Exception {
        return TestSupport.CLIENTS;
    }

    /** Points the app at a port of 127.0.0.1 where nothing listens. */
    protected void useUnreachableServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            prefs.putString("key_server_url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        ObrazoApiClient.needRebuildApiClient();
    }

    /** Runs the main and worker loopers until done holds, for up to 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        TestSupport.waitFor(done);
        ShadowLooper.idleMainLooper();
    }

    /** The time of the alarm scheduled for this action, or null. */
    protected Long alarmTime(String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.triggerAtTime;
            }
        }
        return null;
    }

    protected static class Recorder extends TaskListenerAdapter<BaseTask, Object> {
        boolean started;
        boolean succeeded;
        String failure;
        boolean dismissible;
        String progress;
        Object progressData;

        @Override
        public void onStart(BaseTask task) {
            started = true;
        }

        @Override
        public void onSuccess(BaseTask task) {
            succeeded = true;
        }

        @Override
        public void onFailure(BaseTask task, String message, boolean dismissible) {
            failure = message;
            this.dismissible = dismissible;
        }

        @Override
        public void onProgress(BaseTask task, String message, Object data) {
            progress = message;
            progressData = data;
        }

        boolean done() {
            return succeeded || failure != null;
        }
    }
}
