/*
 * Sends JSON data messages to ObrazoGcmListenerService through a messaging-event intent and checks
 * how the app handles them. A local alarm centre is started and the client logged in before each
 * test, and the centre is stopped afterwards. One test follows a TriggerAlarm command through to
 * the alarm the centre receives. The other checks that a text message becomes a notification
 * unless a push listener takes it.
 */
package com.obrazo.alarmnew.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.model.Push;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import alarmcentre.AlarmCentreServer;
import app.core.AppContext;

/**
 * Data messages arriving through Firebase Messaging for the logged-in client +4520000001.
 */
@RunWith(RobolectricTestRunner.class)
public class ObrazoGcmListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AlarmCentreServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds, creates and starts the service with the message JSON as its extra. It then drains
     * the main looper, so work the service posted there has run before the caller asserts.
     */
    private void push(String json) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", json);
        Robolectric.buildService(ObrazoGcmListenerService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void triggerAlarmPushRaisesTheAlarmWithItsFlags() throws Exception {
        push("{\"Command\":\"TriggerAlarm\",\"AlarmId\":\"push-alarm-1\",\"Flags\":\"9\"}");

        // The alarm reaches the centre asynchronously, so the test polls for a recorded T_Alarm
        // before reading it. The push's AlarmId and Flags must arrive unchanged as id and flags.
        TestSupport.waitFor(() -> !server.received("T_Alarm").isEmpty());
        AlarmCentreServer.Received alarm = server.received("T_Alarm").get(0);
        assertEquals("push-alarm-1", alarm.attributes.get("id"));
        assertEquals("9", alarm.attributes.get("flags"));
    }

    @Test
    public void textPushReachesTheOpenScreenElseANotification() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String text = "{\"Command\":\"message\",\"Argument\":\"Hello\"}";
        push(text);
        // With no listener registered, the whole JSON becomes the text of notification 102.
        // cancelAll clears it so the second half can tell whether a new notification appears.
        assertEquals(text, shadowOf(notifications).getNotification(102).extras.getString("android.text"));
        notifications.cancelAll();

        List<String> shown = new ArrayList<>();
        AppContext.getInstance().addPushListener(new ObrazoGcmListenerService.PushListener() {
            @Override
            public void onPushReceived(Push push) {
            }

            @Override
            public void onPushText(String data) {
                shown.add(data);
            }
        });
        push(text);
        assertEquals(List.of(text), shown);
        assertNull(shadowOf(notifications).getNotification(102));
    }
}
