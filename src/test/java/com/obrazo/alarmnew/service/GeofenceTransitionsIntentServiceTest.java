/*
 * Drives GeofenceTransitionsIntentService with hand-built transition intents, and drives the
 * geofence manager through a settings sync, checking that only an exit raises an alarm at the
 * local centre. Each test starts the centre and logs the client in first. transition() packs one
 * marshalled Geofence into the extras, under the keys Play services uses, so the service reads the
 * same form of data it would receive on a device.
 */
package com.obrazo.alarmnew.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.obrazo.alarmnew.core.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import alarm.controller.AlarmController;
import alarmcentre.AlarmCentreServer;
import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsIntentServiceTest {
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
     * What Play services sends to the PendingIntent: the transition and the triggering geofences.
     */
    private static Intent transition(int transition) {
        // Each fence travels as the raw bytes of its Parcel. The fence is written and marshalled
        // into a byte array, and the parcel is recycled before the list goes into the extras.
        Geofence geofence = new Geofence.Builder().setRequestId("0").setCircularRegion(55.6761, 12.5683, 100f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        return new Intent(RuntimeEnvironment.getApplication(), GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.transition", transition);
    }

    @Test
    public void exitRaisesTheGeofenceAlarmAndEnterDoesNot() throws Exception {
        AlarmController alarms = AppContext.getInstance().getAlarmController();
        // handleIntent runs onHandleIntent on the test thread. The enter transition has therefore
        // been fully handled when the alarm state is checked and found still None.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class,
                transition(Geofence.GEOFENCE_TRANSITION_ENTER)).create().handleIntent();
        assertEquals(AlarmController.AlarmState.None, alarms.state);

        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class,
                transition(Geofence.GEOFENCE_TRANSITION_EXIT)).create().handleIntent();
        // The exit alarm is sent asynchronously, so await waits up to 10000 ms for one T_Alarm,
        // whose flags must be "7". The location repository must also record the geofence source
        // code for the current alarm.
        assertEquals("7", server.await("T_Alarm", 1, 10000).get(0).attributes.get("flags"));
        assertEquals(Integer.valueOf(AlarmController.AlarmSource.AlarmSourceGeofence.getCode()),
                AppContext.getInstance().getLocationRepository().getCurrentAlarm().getSource());
    }

    /**
     * Play services are not here, so registering the geofences fails, and that failure raises the
     * geofence alarm: the alarm shows that the setting's change reached GeofenceManager.
     */
    @Test
    public void geofencesSetOnTheServerAfterAStartWithoutThemAreRegistered() throws Exception {
        // Fine location is granted, and start() runs before the GEOFENCE_EXIT setting exists on
        // the centre. Any registration attempt must therefore come from the later sync, not from
        // the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.getInstance().getGeofenceManager().start();
        server.setSetting(TestSupport.PHONE, "GEOFENCE_EXIT", "55.6761;12.5683;100", "string");

        // startSync makes the app pick up the changed setting. waitFor returns whether a T_Alarm
        // arrived in time, and that result is asserted.
        AppContext.getInstance().getBeaconUpdateTask().startSync();
        assertTrue(TestSupport.waitFor(() -> !server.received("T_Alarm").isEmpty()));
        assertEquals("7", server.received("T_Alarm").get(0).attributes.get("flags"));
    }
}
