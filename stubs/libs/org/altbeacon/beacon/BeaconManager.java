// Stand-in for AltBeacon's org.altbeacon.beacon.BeaconManager (the library is not served here);
// written from the app's BeaconController, with the members it calls. It scans with Android's
// BLE scanner in cycles of a scan period and a pause, reads the advertisements with the beacon
// parsers and, at the end of each scan period, ranges the beacons seen to the range notifiers.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static final String TAG = "BeaconManager";
    private static BeaconManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final List<BeaconConsumer> consumers = new CopyOnWriteArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new CopyOnWriteArrayList<>();
    private final List<Region> rangedRegions = new CopyOnWriteArrayList<>();
    /** Beacons seen in the current scan period, each once. */
    private final Map<Beacon, Beacon> seenBeacons = new LinkedHashMap<>();
    private long scanPeriod = 1100;
    private long betweenScanPeriod = 0;
    /** True from the first scan cycle until ranging stops. */
    private boolean cycling;
    private BluetoothLeScanner scanner;
    private final Runnable startCycle = this::startCycle;
    private final Runnable endCycle = this::endCycle;
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onAdvertisement(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onAdvertisement(result);
            }
        }
    };

    private BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One manager per application object.
     */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BeaconManager(context);
        }
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /**
     * Nothing to bind to here: the consumer is told on the main looper that ranging can start.
     */
    public void bind(BeaconConsumer consumer) {
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
        }
        handler.post(consumer::onBeaconServiceConnect);
    }

    /**
     * When the last consumer goes, ranging and scanning stop.
     */
    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            stopScanning();
        }
    }

    public boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (!rangeNotifiers.contains(notifier)) {
            rangeNotifiers.add(notifier);
        }
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    /**
     * Scans are run by this manager's own cycles alone, so there are no scan jobs to schedule.
     */
    public void setEnableScheduledScanJobs(boolean enabled) {
    }

    /**
     * Both periods apply from the next scan cycle on.
     */
    public void setForegroundScanPeriod(long millis) {
        scanPeriod = millis;
    }

    public void setForegroundBetweenScanPeriod(long millis) {
        betweenScanPeriod = millis;
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        rangedRegions.add(region);
        if (!cycling) {
            startCycle();
        }
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        if (rangedRegions.isEmpty()) {
            stopScanning();
        }
    }

    private synchronized void startCycle() {
        if (rangedRegions.isEmpty()) {
            return;
        }
        cycling = true;
        seenBeacons.clear();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                scanner.startScan(scanCallback);
            } else {
                Log.d(TAG, "no BLE scanner, Bluetooth is off");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "startScan failed", e);
            scanner = null;
        }
        handler.postDelayed(endCycle, scanPeriod);
    }

    /**
     * Hands each ranged region the beacons of this period that match it, then pauses for the
     * between-scan period before the next scan.
     */
    private void endCycle() {
        List<Beacon> beacons;
        synchronized (this) {
            stopScanner();
            beacons = new ArrayList<>(seenBeacons.values());
            seenBeacons.clear();
        }
        for (Region region : rangedRegions) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matches(beacon)) {
                    inRegion.add(beacon);
                }
            }
            for (RangeNotifier notifier : rangeNotifiers) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
        synchronized (this) {
            if (cycling) {
                handler.postDelayed(startCycle, betweenScanPeriod);
            }
        }
    }

    private synchronized void onAdvertisement(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        SparseArray<byte[]> manufacturerData = record == null ? null : record.getManufacturerSpecificData();
        for (int i = 0; manufacturerData != null && i < manufacturerData.size(); i++) {
            int companyId = manufacturerData.keyAt(i);
            byte[] payload = manufacturerData.valueAt(i);
            byte[] data = new byte[payload.length + 2];
            data[0] = (byte) companyId;
            data[1] = (byte) (companyId >> 8);
            System.arraycopy(payload, 0, data, 2, payload.length);
            for (BeaconParser parser : beaconParsers) {
                Beacon beacon = parser.fromManufacturerData(data, result.getRssi());
                if (beacon != null) {
                    Beacon seen = seenBeacons.get(beacon);
                    if (seen == null) {
                        seenBeacons.put(beacon, beacon);
                    } else {
                        seen.addRssi(result.getRssi());
                    }
                    break;
                }
            }
        }
    }

    private void stopScanning() {
        cycling = false;
        handler.removeCallbacks(startCycle);
        handler.removeCallbacks(endCycle);
        stopScanner();
        seenBeacons.clear();
    }

    private void stopScanner() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                Log.e(TAG, "stopScan failed", e);
            }
            scanner = null;
        }
    }
}
