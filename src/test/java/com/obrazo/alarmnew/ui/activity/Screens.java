package com.obrazo.alarmnew.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import com.obrazo.alarmnew.api.ObrazoApiClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import alarmcentre.AlarmCentreServer;
import app.core.AppContext;

/** What the screen tests share: the device state DeviceStatus.getPermissionFlags reads, the local server, waiting. */
final class Screens {

    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.SEND_SMS};

    private Screens() {
    }

    /** Grants every permission the app asks for but the given ones, and clears the battery and overlay conditions. */
    static void grantAllBut(String... missing) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> granted = new ArrayList<>(Arrays.asList(PERMISSIONS));
        granted.removeAll(Arrays.asList(missing));
        shadowOf(app).grantPermissions(granted.toArray(new String[0]));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the local alarm centre and points the app at it. */
    static AlarmCentreServer startServer() throws Exception {
        AlarmCentreServer server = new AlarmCentreServer(new File("stubs/server/clients.xml"));
        server.start(0);
        AppContext.getInstance().getPushHelper().putString("key_server_url", server.getUrl());
        ObrazoApiClient.needRebuildApiClient();
        return server;
    }

    /** The logged-in state the login leaves behind. */
    static void loggedIn() {
        AppContext.getInstance().getPushHelper().putString("phonenumber", "+4520000001");
        AppContext.getInstance().getPushHelper().putString("accesscode", "1234");
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
