/*
 * Sets up the common ground for the button tests. Before each test it turns Bluetooth LE on with
 * scan and connect permissions granted, starts the local alarm centre, and logs in with the alarm
 * service and the SafeClick option on. After each test it stops the centre. Subclasses read the
 * flags of the centre's T_Alarm messages through alarmFlags, and collect button manager callbacks
 * in order with Recorder.
 */
package com.obrazo.alarmnew.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obrazo.alarmnew.core.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import alarmcentre.AlarmCentreServer;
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
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are the runtime permissions Android 12 and later
        // require for LE scanning and connecting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter starts off, so it is switched on here for the managers to see
        // Bluetooth as enabled.
        shadowOf(adapter).setEnabled(true);
        server = TestSupport.startServer();
        // logIn(true) also turns the alarm service setting on; the returned store is kept so
        // subclasses can read and write settings.
        prefs = TestSupport.logIn(true);
        prefs.putBoolean(context.getString(R.string.key_safe_click), true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The flags of the alarms that reached the centre, once one has. */
    protected List<String> alarmFlags() throws InterruptedException {
        // Waits through TestSupport.waitFor for the first T_Alarm, then reads the list again, so
        // later alarms are included; if none arrives in time the result is an empty list.
        TestSupport.waitFor(() -> !server.received("T_Alarm").isEmpty());
        List<String> flags = new ArrayList<>();
        for (AlarmCentreServer.Received alarm : server.received("T_Alarm")) {
            flags.add(alarm.attributes.get("flags"));
        }
        return flags;
    }

    /** Records what a button manager tells its listeners. */
    public static class Recorder extends DefaultButtonListener {
        /**
         * Each callback appends one entry, such as "connected:true", in arrival order, so tests
         * can check both content and sequence.
         */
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
