/*
 * Drives the beacon controller over Robolectric's LE scanner with built iBeacon advertisements.
 * Before each test it starts the local alarm centre, logs in with the service off and turns
 * Bluetooth LE on. The advertise method queues a scan result on the shadow scanner. One test lets
 * the beacon update task start a scan and checks that the strongest beacon of the configured UUID
 * is stored and reported to the centre. The other checks that after a UUID change between scans,
 * the later scan picks the new UUID's beacon.
 */
package com.obrazo.alarmnew.bluetooth.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import alarmcentre.AlarmCentreServer;
import app.core.AppContext;
import app.storage.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class BeaconControllerTest {
    /**
     * Lower-case on purpose: the first test stores it upper-cased in the setting and still expects
     * this form back, so the UUID comparison ignores case.
     */
    private static final String OURS = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    private AlarmCentreServer server;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * An iBeacon advertisement (Apple company id, 0x02 0x15, UUID, major, minor, power at 1 m -59).
     */
    private void advertise(String address, String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        // The 30 bytes are a 3-byte AD structure followed by a manufacturer-specific one; its
        // length byte 26 covers the 0xff type, the 2-byte company id, and 23 payload bytes (2
        // prefix + 16 UUID + 2 major + 2 minor + 1 power). Major and minor go in big-endian,
        // ByteBuffer's default, and the casts keep their low 16 bits.
        ByteBuffer data = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // The rssi given here, not the -59 in the payload, is the result's measured signal
        // strength; the last argument is the timestamp in nanoseconds.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(data.array()), rssi, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    @Test
    public void nearestMatchingBeaconIsStoredAndSent() throws Exception {
        PreferenceStore prefs = AppContext.getInstance().getPreferenceStore();
        prefs.putString("BEACON_UUID", OURS.toUpperCase());
        prefs.putLong("BEACON_SCAN_INTERVAL", 60);
        // Scan time 5 matches the 5 s the main looper is advanced below.
        prefs.putLong("BEACON_SCAN_TIME", 5);
        advertise("00:11:22:33:44:01", OURS, 1, 2, -80);
        advertise("00:11:22:33:44:02", OURS, 1, 3, -60);
        // This beacon has the strongest signal (-45) but a different UUID, so choosing it would
        // show the UUID filter was skipped.
        advertise("00:11:22:33:44:03", "11111111-2222-3333-4444-555555555555", 9, 9, -45);

        // the heartbeat starts the scan; one scan period of 5 s later the beacons are ranged
        AppContext.getInstance().getBeaconUpdateTask().startSync();
        // The first idle runs what startSync posted, which starts the scan. The timed idle moves
        // the clock past the scan period so the ranging ends. The worker looper then runs whatever
        // the ranging handed off.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        shadowOf(AppContext.getInstance().getWorkerLooper()).idle();

        BeaconItem stored = AppContext.getInstance().getLocationRepository().findBeaconAfter(null);
        // Ids join as uuid_major_minor, so 1_3 is the -60 device rather than the -80 one at 1_2.
        assertEquals(OURS + "_1_3", stored.getId1() + "_" + stored.getId2() + "_" + stored.getId3());
        // the first update is the heartbeat itself, the second carries the beacon
        String location = server.await("T_Client_Update_Req", 2, 10000).get(1).attributes.get("location");
        assertTrue(location, location.endsWith(":" + OURS.toUpperCase() + "_1_3"));
    }

    @Test
    public void aChangedUuidReplacesTheOldOne() throws Exception {
        String other = "11111111-2222-3333-4444-555555555555";
        PreferenceStore prefs = AppContext.getInstance().getPreferenceStore();
        BeaconController controller = AppContext.getInstance().getBeaconController();
        prefs.putString("BEACON_UUID", OURS);
        // Times here are in milliseconds, 60000 and 5000, the same 60 s interval and 5 s scan as
        // the setting-based test.
        controller.startScan(60000, 5000);
        ShadowLooper.idleMainLooper();
        // the setting changes; the next scan is for the new UUID alone
        prefs.putString("BEACON_UUID", other);
        controller.startScan(60000, 5000);
        // The old UUID's device is the stronger one (-45 against -80), so a result naming it would
        // mean the old UUID was still being scanned for.
        advertise("00:11:22:33:44:01", OURS, 1, 2, -45);
        advertise("00:11:22:33:44:02", other, 4, 5, -80);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(other, controller.getClosestBeaconInfo().beacon.getId1().toString());
    }
}
