package alarm.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.bluetooth.beacon.BeaconInfo;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import alarm.controller.AlarmController.AlarmSource;
import alarm.controller.AlarmController.AlarmState;
import alarmcentre.AlarmCentreServer;
import alarmcentre.AlarmCentreServer.Received;
import app.core.AppContext;
import app.storage.LocationRepository;

/**
 * The alarm flows of AlarmController (AppContext.getAlarmController()) against the local alarm
 * centre, for the logged-in client +4520000001.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AlarmCentreServer server;
    private Looper worker;
    private AlarmController alarms;

    /** The media store's images: rows of id and date taken. */
    public static class Photos extends ContentProvider {
        final MatrixCursor rows = new MatrixCursor(new String[]{"_id", "datetaken"});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor result = new MatrixCursor(projection);
            for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
                long taken = rows.getLong(1);
                if (taken >= Long.parseLong(args[0]) && taken <= Long.parseLong(args[1])) {
                    result.addRow(new Object[]{rows.getLong(0), taken});
                }
            }
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the centre with the client's call directives and logs the client in. */
    private void start(String directives) throws Exception {
        File clients = File.createTempFile("clients", ".xml");
        clients.deleteOnExit();
        Files.write(clients.toPath(), ("<clients><client phonenumber=\"+4520000001\" accesscode=\"1234\" "
                + directives + "/></clients>").getBytes(StandardCharsets.UTF_8));
        server = TestSupport.startServer(clients);
        TestSupport.logIn(true);
        worker = AppContext.getInstance().getWorkerLooper();
        alarms = AppContext.getInstance().getAlarmController();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs both loopers until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(TestSupport.waitFor(condition));
    }

    /** No command is running, so the callbacks of the last one have scheduled their next steps. */
    private boolean idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AppContext.getInstance().getCommandManager().getExecutorService();
        return pool.getCompletedTaskCount() == pool.getTaskCount();
    }

    /** Advances the clock by the seconds and runs the worker looper's steps that fall due. */
    private void advance(int seconds) {
        shadowOf(worker).idleFor(Duration.ofSeconds(seconds));
    }

    private Alarm raise(AlarmSource source) throws InterruptedException {
        alarms.triggerAlarmBySource(source);
        shadowOf(worker).idle();
        waitFor(() -> alarms.state == AlarmState.Active && idle());
        shadowOf(worker).idle();
        return AppContext.getInstance().getLocationRepository().getCurrentAlarm();
    }

    private static String last(List<Received> list, String key) {
        return list.isEmpty() ? null : list.get(list.size() - 1).attributes.get(key);
    }

    @Test
    public void alarmCarriesTheSourceFlagsAndFollowsHold() throws Exception {
        start("hold=\"60\"");
        Alarm alarm = raise(AlarmSource.AlarmSourceLockScreen);

        Received request = server.received("T_Alarm").get(0);
        assertEquals("22", request.attributes.get("flags"));
        assertEquals(alarm.getAlarmId(), request.attributes.get("id"));
        assertEquals("NOGPSDATA", request.attributes.get("alarmposition"));
        // hold: the first state poll comes after 60 s instead of 40 s
        advance(45);
        assertEquals(0, server.received("T_Alarm_State_Req").size());
        advance(15);
        assertEquals(1, server.await("T_Alarm_State_Req", 1, 5000).size());
    }

    @Test
    public void failedAlarmIsSentAgainAfterFiveSeconds() throws Exception {
        start("nocall=\"true\"");
        int port = Uri.parse(server.getUrl()).getPort();
        server.stop();
        alarms.triggerAlarmBySource(AlarmSource.AlarmSourceButtonInApp);
        shadowOf(worker).idle();
        waitFor(this::idle);
        server.start(port);

        assertEquals(AlarmState.Pending, alarms.state);
        advance(5);
        waitFor(() -> alarms.state == AlarmState.Active);
        assertEquals(1, server.received("T_Alarm").size());
    }

    @Test
    public void alarmEndsWhenTheCentreClosesIt() throws Exception {
        start("call=\"+9900000000\"");
        Alarm alarm = raise(AlarmSource.AlarmSourceButtonInApp);

        advance(40);
        waitFor(() -> server.received("T_Alarm_State_Req").size() == 1 && idle());
        assertEquals(AlarmState.Active, alarms.state);
        assertTrue(server.closeAlarm(alarm.getAlarmId()));
        advance(20);
        waitFor(() -> alarms.state == AlarmState.None);
        shadowOf(worker).idle();
        assertEquals(2, server.received("T_Alarm_State_Req").size());
        assertEquals(AlarmState.None.getCode(), (int) AppContext.getInstance().getLocationRepository().getCurrentAlarm().getState());
    }

    @Test
    public void storedPositionAndBeaconAreSentDuringTheAlarm() throws Exception {
        start("nocall=\"true\"");
        LocationRepository store = AppContext.getInstance().getLocationRepository();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.5);
        fix.setLongitude(12.25);
        fix.setTime(System.currentTimeMillis() + 60000);
        store.savePosition(fix);
        DateTime seen = DateTime.now(DateTimeZone.UTC).plusMinutes(1);
        store.saveBeaconInfo(new BeaconInfo(null, seen));
        Alarm alarm = raise(AlarmSource.AlarmSourceSosButton);

        List<Received> positions = server.await("T_Position_Update_Req", 1, 5000);
        assertEquals(alarm.getAlarmId(), last(positions, "alarmid"));
        assertTrue(last(positions, "position").contains("55.5"));
        List<Received> beacons = server.await("T_Location_Update_Req", 1, 5000);
        assertEquals(new BeaconInfo(null, seen).toString(), last(beacons, "location"));
    }

    @Test
    public void liveFixIsSentAndItsNotActiveAnswerEndsTheAlarm() throws Exception {
        start("nocall=\"true\"");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Alarm alarm = raise(AlarmSource.AlarmSourceGeofence);
        assertTrue(server.closeAlarm(alarm.getAlarmId()));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(56.125);
        fix.setLongitude(9.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(() -> alarms.state == AlarmState.None);
        assertTrue(last(server.received("T_Position_Update_Req"), "position").contains("56.125"));
    }

    @Test
    public void callResultOfAnUnansweredAutoAnswerIsSent() throws Exception {
        start("autoanswer=\"1\"");
        Alarm alarm = raise(AlarmSource.AlarmSourcePush);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        List<Received> results = server.await("T_Call_Result_Req", 1, 5000);
        assertEquals(alarm.getAlarmId(), last(results, "alarmid"));
        assertEquals("6", last(results, "outcome"));
    }

    @Test
    public void callWithoutTheCallPermissionIsReportedAsFailedAndTheNextCallIsPlaced() throws Exception {
        start("call=\"+4512345678\"");
        Alarm alarm = raise(AlarmSource.AlarmSourceButtonInApp);

        ShadowLooper.idleMainLooper();
        List<Received> results = server.await("T_Call_Result_Req", 1, 5000);
        assertEquals(alarm.getAlarmId(), last(results, "alarmid"));
        assertEquals("6", last(results, "outcome"));
        // the manager is free again: the next call is placed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        AppContext.getInstance().getPhoneStateManager().placeCall("+4512345678");
        assertEquals(Intent.ACTION_CALL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void triggerDuringAnAlarmSendsOneRepeatAlarm() throws Exception {
        start("nocall=\"true\"");
        Alarm alarm = raise(AlarmSource.AlarmSourceButtonInApp);

        alarms.triggerAlarmBySource(AlarmSource.AlarmSourceSosButton);
        waitFor(() -> server.received("T_Repeat_Alarm").size() > 0 && idle());
        shadowOf(worker).idle();
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.received("T_Repeat_Alarm").size());
        assertEquals(alarm.getAlarmId(), last(server.received("T_Repeat_Alarm"), "id"));
        assertNull(AppContext.getInstance().getLocationRepository().getAlarmById(alarm.getAlarmId()));
    }

    @Test
    public void recordingsOnceAndAPhotoTakenDuringTheAlarmAreUploaded() throws Exception {
        start("nocall=\"true\"");
        Photos photos = Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        Files.write(AppContext.getInstance().getMessageManager().getPersonalMessageFile().toPath(), new byte[]{1, 2, 3});
        Files.write(AppContext.getInstance().getMessageManager().getVoiceBufferFile().toPath(), new byte[]{4, 5});
        Alarm alarm = raise(AlarmSource.AlarmSourceButtonInApp);

        // the personal message, then the voice buffer, each once
        waitFor(() -> server.received("sound").size() >= 2 && idle());
        List<Received> sounds = server.received("sound");
        assertEquals(alarm.getAlarmId(), sounds.get(0).attributes.get("alarmid"));
        assertEquals("false", sounds.get(0).attributes.get("voicebuffer"));
        assertEquals("true", sounds.get(1).attributes.get("voicebuffer"));
        Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{9, 9}));
        photos.rows.addRow(new Object[]{7L, System.currentTimeMillis()});
        context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        waitFor(() -> server.received("photo").size() == 1);
        assertEquals(alarm.getAlarmId(), last(server.received("photo"), "alarmid"));
        assertEquals(2, server.received("photo").get(0).parts.get("photo").length);
        assertEquals(2, server.received("sound").size());
    }

    @Test
    public void aPendingAlarmLeftFromAnEarlierRunIsResumedAndUploadsANewPhoto() throws Exception {
        Photos photos = Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        AppContext.getInstance().getLocationRepository().createAlarm("resumed", AlarmSource.AlarmSourceButtonInApp,
                DateTime.now(DateTimeZone.UTC).minusMinutes(1), "20", null, null, null, AlarmState.Pending);
        start("nocall=\"true\"");
        shadowOf(worker).idle();
        waitFor(() -> alarms.state == AlarmState.Active && idle());
        shadowOf(worker).idle();

        Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8");
        shadowOf(context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{9}));
        photos.rows.addRow(new Object[]{8L, System.currentTimeMillis()});
        context.getContentResolver().notifyChange(photo, null);
        waitFor(() -> server.received("photo").size() == 1);
        assertEquals("resumed", last(server.received("photo"), "alarmid"));
    }
}
