/*
 * Exercises SafeClickManager end to end on Robolectric's Bluetooth shadows. connectBii starts the
 * manager's scan and feeds it two scan results. It then builds the Bii's GATT service by hand and
 * simulates the connection, waiting until the battery level reads 100. The press method delivers a
 * characteristic change the way the stack would. One test checks the writes made on connect and
 * that event 0x03 reaches the centre with flag 3. The other checks that the same event, while the
 * beep is on, only dismisses the beep and leaves the alarm controller idle.
 */
package com.obrazo.alarmnew.bluetooth.safeclick;

import static com.obrazo.alarmnew.core.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.obrazo.alarmnew.bluetooth.ButtonManager;
import com.obrazo.alarmnew.bluetooth.ButtonTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.UUID;

import alarm.controller.AlarmController.AlarmState;
import app.core.AppContext;
import eu.obrazo.skygdandroid.R;

/**
 * A SafeClick Bii button scanned, connected and pressed through the app's ButtonManagerFactory and
 * SafeClickManager, over Robolectric's Bluetooth LE scanner, device and GATT.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeClickManagerTest extends ButtonTestBase {
    /**
     * UUIDs of the Bii's alarm service and its characteristics, used to build the GATT service
     * offered below. CONFIG is the standard Client Characteristic Configuration descriptor.
     */
    private static final UUID SERVICE = UUID.fromString("f2fea014-bb42-43f7-ae61-ba414c2943b4");
    private static final UUID PRESS = UUID.fromString("1d4a7fc5-c68b-436f-86fb-ff5ad6f384fe");
    private static final UUID COMMAND = UUID.fromString("b026d86e-71fa-49c2-9c84-34032f84f7bd");
    private static final UUID BATTERY = UUID.fromString("cb44f169-1246-4cb4-83eb-3fa5228554ec");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Recorder recorder = new Recorder();
    /**
     * Set by connectBii, which each test calls first, and used afterwards by the tests and by
     * press.
     */
    private ButtonManager manager;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic press;
    private BluetoothGattCharacteristic command;

    @Test
    public void pressNotificationRaisesTheAlarmThroughTheMatchingProfile() throws Exception {
        connectBii();
        assertTrue(recorder.events.contains("connected:true"));
        // The characteristic holds the manager's last write, so this checks the final command sent
        // after connecting.
        assertArrayEquals(new byte[]{0x02, 0x53}, command.getValue());
        // Notifications count as on only once the manager has written ENABLE_NOTIFICATION_VALUE to
        // the press characteristic's descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, press.getDescriptor(CONFIG).getValue());
        // The stored class name shows which profile was chosen for the device named "Bii SafeClick
        // 00123".
        assertEquals("SafeClickBii", prefs.getString(context.getString(R.string.key_last_connected_safe_click_classname)));

        press(0x03);
        assertEquals(Collections.singletonList("3"), alarmFlags());
    }

    @Test
    public void aPressWhileFindMyButtonBeepsOnlyStopsTheBeep() throws Exception {
        connectBii();
        // Turning the beep on writes a different command value, so the press that follows arrives
        // while the beep is active.
        manager.beepButtonOn(true);
        assertArrayEquals(new byte[]{0x02, 0x54}, command.getValue());

        press(0x03);
        // Entry 0 is the connect event from connectBii; the only event after it must be the
        // dismissal.
        assertEquals(Collections.singletonList("dismissBeep"), recorder.events.subList(1, recorder.events.size()));
        assertEquals(AlarmState.None, AppContext.getInstance().getAlarmController().state);
    }

    /**
     * The scan reports a device of no SafeClick profile, then a Bii, whose alarm service has the
     * press, command and battery (3000 mV) characteristics; the Bii is connected.
     */
    private void connectBii() throws Exception {
        AppContext.getInstance().getButtonManagerFactory().addListener(recorder);
        manager = AppContext.getInstance().getButtonManagerFactory().getCurrentManager();
        manager.initializeButtonAndConnect(true);
        ShadowLooper.idleMainLooper();
        // A device whose name fits no SafeClick profile comes first, so a manager that connected
        // to the first result would fail the check below.
        BluetoothDevice other = adapter.getRemoteDevice("C0:11:22:33:44:00");
        shadowOf(other).setName("Headphones");
        BluetoothDevice bii = adapter.getRemoteDevice("C0:11:22:33:44:55");
        shadowOf(bii).setName("Bii SafeClick 00123");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Both results go to every callback the manager's scan registered. With a null scan
        // record, the device name is the only thing to match on.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -60, 0));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(bii, null, -60, 0));
        }
        // Runs what the callbacks posted, so any connect attempt has been made before the GATT
        // lists are read.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        // The Bii's first GATT is the one whose callback press later drives.
        gatt = shadowOf(bii).getBluetoothGatts().get(0);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        press = new BluetoothGattCharacteristic(PRESS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        press.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        command = new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x0BB8 is 3000, the millivolts named above; the wait below expects that reading to give
        // a battery level of 100.
        battery.setValue(new byte[]{0x0B, (byte) 0xB8});
        service.addCharacteristic(press);
        service.addCharacteristic(command);
        service.addCharacteristic(battery);
        // The service is added before the connection change, so it is there whenever the manager
        // discovers services after connecting.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(bii).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // A level of 100 shows the manager got through discovery and the battery read; waitFor
        // gives up after about 10 s, and the assertion then fails.
        waitFor(() -> manager.getButtonBatteryLevel() == 100);
        assertEquals(100, manager.getButtonBatteryLevel());
    }

    /** The button's notification of an event, as the stack delivers it. */
    private void press(int event) {
        byte[] value = {(byte) event};
        // The value is set on the characteristic as well as passed to the callback, so a handler
        // reading either one sees the event.
        press.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, press, value);
        // Runs whatever the callback posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
