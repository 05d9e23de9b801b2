package com.obrazo.alarmnew.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obrazo.alarmnew.api.ObrazoApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import alarmcentre.AlarmCentreServer;
import app.core.AppContext;
import app.storage.PreferenceStore;
import eu.obrazo.skygdandroid.R;

/**
 * Base of the alarm button tests: Bluetooth LE present and on, the alarm service and the button
 * option on, and the app pointed at a local alarm centre with +4520000001 logged in.
 */
public abstract class ButtonTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected AlarmCentreServer server;
    protected PreferenceStore prefs;
    protected BluetoothAdapter adapter;

    @Before
    public void setUpButton() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        server = new AlarmCentreServer(new File("stubs/server/clients.xml"));
        server.start(0);
        prefs = AppContext.getInstance().getPushHelper();
        prefs.putString("key_server_url", server.getUrl());
        prefs.putString("phonenumber", "+4520000001");
        prefs.putString("accesscode", "1234");
        prefs.putBoolean(context.getString(R.string.key_obrazo_service), true);
        prefs.putBoolean(context.getString(R.string.key_safe_click), true);
        ObrazoApiClient.needRebuildApiClient();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main and worker loopers until done holds, for up to 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, Duration.ZERO);
    }

    /** The same, moving the clock on by step each round. */
    protected static void waitFor(BooleanSupplier done, Duration step) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            shadowOf(AppContext.getInstance().getWorkerLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The flags of the alarms that reached the centre, once one has. */
    protected List<String> alarmFlags() throws InterruptedException {
        waitFor(() -> !server.received("T_Alarm").isEmpty());
        List<String> flags = new ArrayList<>();
        for (AlarmCentreServer.Received alarm : server.received("T_Alarm")) {
            flags.add(alarm.attributes.get("flags"));
        }
        return flags;
    }

    /** Records what a button manager tells its listeners. */
    public static class Recorder extends DefaultButtonListener {
        public final List<String> events = new ArrayList<>();

        @Override
        public void buttonConnected(boolean addNewButton) {
            events.add("connected:" + addNewButton);
        }

        @Override
        public void buttonNotConnection(boolean addNewButton) {
            events.add("notConnected:" + addNewButton);
        }

        @Override
        public void buttonOutOfRange() {
            events.add("outOfRange");
        }

        @Override
        public void buttonDismissBeep() {
            events.add("dismissBeep");
        }
    }
}
