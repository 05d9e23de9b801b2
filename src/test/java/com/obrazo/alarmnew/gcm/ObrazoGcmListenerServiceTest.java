package com.obrazo.alarmnew.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.model.Push;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import alarmcentre.AlarmCentreServer;
import app.core.AppContext;
import app.storage.PreferenceStore;
import eu.obrazo.skygdandroid.R;

/**
 * Data messages arriving through Firebase Messaging for the logged-in client +4520000001.
 */
@RunWith(RobolectricTestRunner.class)
public class ObrazoGcmListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AlarmCentreServer server;

    @Before
    public void setUp() throws Exception {
        server = new AlarmCentreServer(new File("stubs/server/clients.xml"));
        server.start(0);
        PreferenceStore prefs = AppContext.getInstance().getPushHelper();
        prefs.putString("key_server_url", server.getUrl());
        prefs.putString("phonenumber", "+4520000001");
        prefs.putString("accesscode", "1234");
        prefs.putBoolean(app.getString(R.string.key_obrazo_service), true);
        ObrazoApiClient.needRebuildApiClient();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void push(String json) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", json);
        Robolectric.buildService(ObrazoGcmListenerService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void triggerAlarmPushRaisesTheAlarmWithItsFlags() throws Exception {
        push("{\"Command\":\"TriggerAlarm\",\"AlarmId\":\"push-alarm-1\",\"Flags\":\"9\"}");

        for (int i = 0; i < 500 && server.received("T_Alarm").isEmpty(); i++) {
            shadowOf(AppContext.getInstance().getWorkerLooper()).idle();
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        AlarmCentreServer.Received alarm = server.received("T_Alarm").get(0);
        assertEquals("push-alarm-1", alarm.attributes.get("id"));
        assertEquals("9", alarm.attributes.get("flags"));
    }

    @Test
    public void textPushReachesTheOpenScreenElseANotification() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String text = "{\"Command\":\"message\",\"Argument\":\"Hello\"}";
        push(text);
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
