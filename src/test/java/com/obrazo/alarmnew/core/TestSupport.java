package com.obrazo.alarmnew.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.PowerManager;

import com.obrazo.alarmnew.api.ObrazoApiClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import alarmcentre.AlarmCentreServer;
import app.core.AppContext;
import app.storage.PreferenceStore;
import eu.obrazo.skygdandroid.R;

/**
 * What the tests share: the local alarm centre with the app pointed at it, the logged-in client, the
 * device state DeviceStatus.getPermissionFlags reads, and a bounded wait on the main and worker loopers.
 */
public final class TestSupport {
    public static final String PHONE = "+4520000001";
    public static final File CLIENTS = new File("stubs/server/clients.xml");

    private TestSupport() {
    }

    /** Starts the local alarm centre on the clients file and points the app at it. */
    public static AlarmCentreServer startServer(File clients) throws Exception {
        AlarmCentreServer server = new AlarmCentreServer(clients);
        server.start(0);
        AppContext.getInstance().getPreferenceStore().putString("key_server_url", server.getUrl());
        ObrazoApiClient.needRebuildApiClient();
        return server;
    }

    public static AlarmCentreServer startServer() throws Exception {
        return startServer(CLIENTS);
    }

    /** The logged-in state the login leaves behind for +4520000001, with the alarm service switched on if asked. */
    public static PreferenceStore logIn(boolean serviceOn) {
        PreferenceStore prefs = AppContext.getInstance().getPreferenceStore();
        prefs.putString("phonenumber", PHONE);
        prefs.putString("accesscode", "1234");
        if (serviceOn) {
            prefs.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_obrazo_service), true);
        }
        return prefs;
    }

    /** Grants every permission the app asks for but the given ones, and clears the battery and overlay conditions. */
    public static void grantAllBut(String... missing) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> granted = new ArrayList<>(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.SEND_SMS));
        granted.removeAll(Arrays.asList(missing));
        shadowOf(app).grantPermissions(granted.toArray(new String[0]));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Runs the main and worker loopers until the condition holds, for at most 10 s; returns whether it holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, Duration.ZERO);
    }

    /** The same, moving the clock on by step each round. */
    public static boolean waitFor(BooleanSupplier condition, Duration step) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            shadowOf(AppContext.getInstance().getWorkerLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
