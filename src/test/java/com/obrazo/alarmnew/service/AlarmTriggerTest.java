package com.obrazo.alarmnew.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.receiver.TripleClickOnNotificationBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import alarm.controller.AlarmController;
import alarmcentre.AlarmCentreServer;
import app.core.AppContext;
import eu.obrazo.skygdandroid.R;

/**
 * The alarm triggers that work while ObrazoForegroundService runs: three taps on its notification
 * icon, the phone's hardware SOS key and another app's ActivateAlarmEvent broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTriggerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AlarmCentreServer server;
    private ObrazoForegroundService service;

    /** Logs the client in with every permission the service asks for, and starts the service. */
    public static ServiceController<ObrazoForegroundService> startService() {
        TestSupport.logIn(true);
        TestSupport.grantAllBut();
        ServiceController<ObrazoForegroundService> service = Robolectric.buildService(ObrazoForegroundService.class).create();
        service.startCommand(0, 1);
        shadowOf(AppContext.getInstance().getWorkerLooper()).idle();
        return service;
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        AppContext.getInstance().getPreferenceStore().putString("ALARM_INTENT_DOWN", "test.SOS_DOWN");
        AppContext.getInstance().getPreferenceStore().putString("ALARM_INTENT_UP", "test.SOS_UP");
        service = startService().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The flags of the one alarm the centre received (waits at most 10 s). */
    private String alarmFlags() throws InterruptedException {
        TestSupport.waitFor(() -> !server.received("T_Alarm").isEmpty());
        List<AlarmCentreServer.Received> alarms = server.received("T_Alarm");
        assertEquals(1, alarms.size());
        return alarms.get(0).attributes.get("flags");
    }

    private void tap() throws PendingIntent.CanceledException {
        // The icon's click intent, as the service put it on its notification
        PendingIntent icon = PendingIntent.getBroadcast(app, 0, new Intent(app, TripleClickOnNotificationBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        icon.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void threeTapsOnTheNotificationIconRaiseAnAlarm() throws Exception {
        assertEquals(app.getString(R.string.triple_press_icon_to_activate_alarm),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        tap();
        tap();
        tap();
        assertEquals("26", alarmFlags());
    }

    @Test
    public void threeQuickTapsAfterLateOnesRaiseAnAlarm() throws Exception {
        // a lone tap, then two, each followed by a pause: every late tap starts the count anew
        tap();
        Thread.sleep(1100);
        tap();
        tap();
        Thread.sleep(1100);
        tap();
        tap();
        tap();
        assertEquals("26", alarmFlags());
    }

    @Test
    public void hardwareSosKeyRaisesAnAlarm() throws Exception {
        app.sendBroadcast(new Intent("test.SOS_DOWN"));
        app.sendBroadcast(new Intent("test.SOS_UP"));
        ShadowLooper.idleMainLooper();
        assertEquals("25", alarmFlags());
    }

    @Test
    public void activateAlarmEventRaisesAnAlarm() throws Exception {
        app.sendBroadcast(new Intent("com.obrazo.alarmnew.service.ActivateAlarmEvent"));
        ShadowLooper.idleMainLooper();
        assertEquals("28", alarmFlags());
    }

    @Test
    public void slowTapsAndAKeyReleaseAloneRaiseNoAlarm() throws Exception {
        tap();
        tap();
        // the receiver times the taps by the wall clock
        Thread.sleep(1100);
        tap();
        app.sendBroadcast(new Intent("test.SOS_UP"));
        ShadowLooper.idleMainLooper();
        assertEquals(AlarmController.AlarmState.None, AppContext.getInstance().getAlarmController().state);
    }
}
