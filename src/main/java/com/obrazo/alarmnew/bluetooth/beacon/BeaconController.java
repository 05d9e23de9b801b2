/*
 * Uses the AltBeacon library to range for beacons whose first identifier matches one of up to two
 * UUIDs stored in preferences, picks the nearest match on each ranging update and reports changes.
 * startScan stops any earlier ranging, loads the UUIDs and binds to the beacon service;
 * onBeaconServiceConnect then installs the range notifier and starts ranging each region. When the
 * nearest beacon changes or vanishes, one shared BeaconInfo is updated and posted to a handler on
 * the worker looper, which saves it through the location repository and then tells the weakly held
 * listeners. stopScan ends ranging only if no live listener still wants scanning.
 */
package com.obrazo.alarmnew.bluetooth.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.core.AppContext;

import com.obrazo.alarmnew.bluetooth.BluetoothHelper;

import app.storage.LocationRepository;
import app.storage.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.logging.AppLogger;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;

public class BeaconController implements BeaconConsumer {
    public static final long TIME_SCAN_INTERVAL_AGRESSIVE = 500l;
    public static final long TIME_SCAN_AGRESSIVE = 10000;

    /**
     * Weak references let listeners be garbage collected without unregistering, and cleared
     * entries are pruned while notifying. The copy-on-write list iterates a snapshot, so removing
     * during a loop is allowed.
     */
    private final CopyOnWriteArrayList<WeakReference<OnBeaconChange>> listeners = new CopyOnWriteArrayList<>();
    private final AppLogger LOG = AppLogger.forClass(getClass());
    private BeaconManager beaconManager;
    private PreferenceStore userSettings;
    /**
     * Set by prepareToStop and cleared by startScan; a service connection that arrives while it is
     * set does not start ranging.
     */
    private volatile boolean needStopScan;
    /**
     * A single instance that is mutated in place and posted to the handler, so the handler and
     * getClosestBeaconInfo read its latest state rather than a snapshot.
     */
    private BeaconInfo closestBeaconInfo;
    private Context context;
    /**
     * Keyed by the lowercased UUID so that the range notifier can match a beacon's id1 after
     * lowercasing it.
     */
    private Map<String, Region> beaconUUIDs = new HashMap<>();
    private volatile boolean isBeaconScanningNow;
    /**
     * Both are in milliseconds and are applied as the foreground scan and between-scan periods
     * when ranging starts.
     */
    private long scanTime;
    private long scanInterval;
    private Handler workerHandler;
    private LocationRepository repository;

    /**
     * When BLE is unsupported only the context is set, so beaconManager, closestBeaconInfo and the
     * handler stay null; startScan and stopScan check support again before using them.
     */
    public BeaconController(Context context) {
        this.context = context;
        if (BluetoothHelper.isBleSupported(context)) {
            beaconManager = BeaconManager.getInstanceForApplication(context);
            userSettings = AppContext.getInstance().getPreferenceStore();
            isBeaconScanningNow = false;
            needStopScan = false;
            closestBeaconInfo = new BeaconInfo(null, null);

            workerHandler = new BeaconControllerHandler(AppContext.getInstance().getWorkerLooper());
            repository = AppContext.getInstance().getLocationRepository();
            beaconManager.setEnableScheduledScanJobs(false);
        }
    }

    /**
     * Returns whether a region was added for the UUID; empty or null UUIDs add nothing. The region
     * uses the UUID only as its unique id and has null identifiers, so it matches every beacon,
     * and the range notifier does the UUID filtering.
     */
    private boolean addBeacon(String beaconUUID) {
        LOG.debug("startScan,beaconUUID:" + beaconUUID + ",scanTime(ms):" + scanTime + ",scanInterval(ms):" + scanInterval);
        if (!TextUtils.isEmpty(beaconUUID)) {
            beaconUUID = beaconUUID.toLowerCase();
            beaconUUIDs.put(beaconUUID, new Region(beaconUUID, null, null, null));
            return true;
        } else return false;
    }

    /**
     * Linear search for the smallest estimated distance; on a tie the earlier beacon is kept, and
     * an empty list gives null.
     */
    private Beacon getClosestBeacon(ArrayList<Beacon> beacons) {
        Beacon closestBeacon = null;
        for (int i = 0; i < beacons.size(); i++) {
            Beacon beacon = beacons.get(i);
            double beconDistance = beacon.getDistance();
            if ((closestBeacon == null) || (beconDistance < closestBeacon.getDistance())) {
                closestBeacon = beacon;
            }
        }

        return closestBeacon;
    }

    private void notifyListenersAboutClosestBeaconChange(BeaconInfo beaconInfo) {
        LOG.debug("notifyListenersAboutClosestBeaconChange,beaconInfo:" + beaconInfo);
        for (WeakReference<OnBeaconChange> weakRef : listeners) {
            OnBeaconChange ref = weakRef.get();
            if (ref == null) {
                listeners.remove(weakRef);
            } else {
                ref.onClosestBeaconChange(beaconInfo);
            }
        }
    }

    private void notifyListenersAboutStopScanning() {
        LOG.debug("notifyListenersAboutStopScanning");
        for (WeakReference<OnBeaconChange> weakRef : listeners) {
            OnBeaconChange ref = weakRef.get();
            if (ref == null) {
                listeners.remove(weakRef);
            } else {
                ref.onStopBeaconScanning();
            }
        }
    }

    /**
     * Marks scanning as unwanted first, so that a service connection arriving later skips
     * starting. Ranging is stopped only if it had started, while the unbind runs whenever the
     * consumer is bound.
     */
    private void prepareToStop() {
        needStopScan = true;
        LOG.debug("stopScan,beaconUUIDs size:" + beaconUUIDs.size() + ",isBeaconScanningNow:" + isBeaconScanningNow);
        if (isBeaconScanningNow) {
            try {
                // Notifiers are removed first so that no further ranging callbacks touch
                // closestBeaconInfo while the regions stop.
                beaconManager.removeAllRangeNotifiers();
                for (Region beaconRegion : beaconUUIDs.values()) {
                    beaconManager.stopRangingBeaconsInRegion(beaconRegion);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                LOG.error("exception in stop ranging", e);
            }
            isBeaconScanningNow = false;
        }
        if (beaconManager.isBound(BeaconController.this)) {
            beaconManager.unbind(BeaconController.this);
        }
    }

    /**
     * Ignores null and any listener already registered, compared by identity.
     */
    public void addListener(OnBeaconChange listener) {
        if (listener != null) {
            boolean is_already_added = false;
            for (WeakReference<OnBeaconChange> weakRef : listeners) {
                OnBeaconChange ref = weakRef.get();
                if (ref != null && ref == listener) {
                    is_already_added = true;
                    break;
                }
            }
            if (!is_already_added) {
                listeners.add(new WeakReference<OnBeaconChange>(listener));
            }
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.d(getClass().getSimpleName(), "onBeaconServiceConnect,needStopScan:" + needStopScan + ",isBeaconScanningNow:" + isBeaconScanningNow);
        LOG.debug("onBeaconServiceConnect,needStopScan:" + needStopScan + ",isBeaconScanningNow:" + isBeaconScanningNow);
        // A connection that arrives after prepareToStop or stopScan is ignored.
        if (!needStopScan) {
            // Clearing first avoids a duplicate notifier if the service connects again.
            beaconManager.removeAllRangeNotifiers();
            // Runs for each ranging cycle; only beacons whose lowercased id1 is a configured UUID
            // are considered for the closest one.
            beaconManager.addRangeNotifier((beacons, region) -> {
                Log.d(BeaconController.class.getSimpleName(), "beacons.size(): " + beacons.size());
                LOG.debug("beacons.size(): " + beacons.size());
                if (beacons.size() > 0) {
                    ArrayList<Beacon> up_beacons = new ArrayList<Beacon>();
                    for (Beacon beacon : beacons) {
                        if (beaconUUIDs.containsKey(beacon.getId1().toString().toLowerCase(Locale.getDefault()))) {
                            Log.d(BeaconController.class.getSimpleName(),
                                    "Found an beacon:" + beacon.getId1() + ", Major: " + beacon.getId2() + ", Minor: " + beacon.getId3() + ", "
                                    + beacon.getDistance() + " meters away.");
                            LOG.debug(
                                    "Found an beacon:" + beacon.getId1() + ", Major: " + beacon.getId2() + ", Minor: " + beacon.getId3() + ", "
                                            + beacon.getDistance() + " meters away.");
                            up_beacons.add(beacon);
                        } else {
                            Log.d(BeaconController.class.getSimpleName(),
                                    "Found an beacon that is NOT one of ours:" + beacon.getId1() + ", Major: " + beacon.getId2() + ", Minor: "
                                            + beacon.getId3() + ", "
                                            + beacon.getDistance() + " meters away.");
                            LOG.debug(
                                    "Found an beacon that is NOT one of ours:" + beacon.getId1() + ", Major: " + beacon.getId2() + ", Minor: "
                                            + beacon.getId3() + ", "
                                            + beacon.getDistance() + " meters away.");
                        }

                    }

                    // Example: two of our beacons at 2.5 m and 1.2 m give the 1.2 m one; a message
                    // is sent only when it differs from the stored beacon by Beacon.equals, so
                    // steady readings do not repeat notifications.
                    Beacon closestBeacon = getClosestBeacon(up_beacons);
                    if (closestBeacon != null) {
                        Log.d(BeaconController.class.getSimpleName(),
                                "this beacon is closest: " + closestBeacon.getId1() + ", Major: " + closestBeacon.getId2() + ", Minor: "
                                        + closestBeacon.getId3() + ", "
                                        + closestBeacon.getDistance() + " meters away.");
                        LOG.debug(
                                "this beacon is closest: " + closestBeacon.getId1() + ", Major: " + closestBeacon.getId2() + ", Minor: "
                                        + closestBeacon.getId3() + ", "
                                        + closestBeacon.getDistance() + " meters away.");
                        if (!closestBeacon.equals(closestBeaconInfo.beacon)) {
                            closestBeaconInfo.beacon = closestBeacon;
                            closestBeaconInfo.dateTime = new DateTime(DateTimeZone.UTC);
                            Log.d(BeaconController.class.getSimpleName(), "closestBeacon: " + closestBeaconInfo);
                            LOG.debug("closestBeacon: " + closestBeaconInfo);
                            // The same closestBeaconInfo object is sent each time, so the handler
                            // reads its fields when it runs, which can be after a later cycle has
                            // changed them.
                            workerHandler.sendMessage(Message.obtain(workerHandler, 0, closestBeaconInfo));
                        }
                    } else {
                        // Beacons were seen but none of ours: the loss is reported once, and only
                        // if a beacon was stored before.
                        if (closestBeaconInfo.beacon != null) {
                            closestBeaconInfo.beacon = null;
                            closestBeaconInfo.dateTime = new DateTime(DateTimeZone.UTC);
                            workerHandler.sendMessage(Message.obtain(workerHandler, 0, closestBeaconInfo));
                        }
                    }
                } else {
                    // An empty cycle is handled like one with none of ours: it reports the loss
                    // once, when a beacon was stored.
                    if (closestBeaconInfo.beacon != null) {
                        closestBeaconInfo.beacon = null;
                        closestBeaconInfo.dateTime = new DateTime(DateTimeZone.UTC);
                        workerHandler.sendMessage(Message.obtain(workerHandler, 0, closestBeaconInfo));
                    }
                }
            });
            // Scan periods are set before ranging starts; if ranging is already running, only the
            // new notifier is installed.
            if (!isBeaconScanningNow) {
                beaconManager.setForegroundBetweenScanPeriod(scanInterval);
                beaconManager.setForegroundScanPeriod(scanTime);
                try {
                    for (Region beaconRegion : beaconUUIDs.values()) {
                        beaconManager.startRangingBeaconsInRegion(beaconRegion);
                    }
                    // Reached only when every region started without a RemoteException.
                    isBeaconScanningNow = true;
                } catch (RemoteException e) {
                    LOG.error("onBeaconServiceConnect RemoteException", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes every entry that refers to this listener, compared by identity.
     */
    public void removeListener(OnBeaconChange listener) {
        if (listener != null) {
            for (WeakReference<OnBeaconChange> weakRef : listeners) {
                OnBeaconChange ref = weakRef.get();
                if (ref != null && ref == listener) {
                    listeners.remove(weakRef);
                }
            }
        }
    }

    /**
     * Restarts from scratch: stops and unbinds, drops the old regions, then binds again only if at
     * least one UUID is set. Both arguments are in milliseconds: the pause between scans and the
     * length of each scan.
     */
    public synchronized void startScan(long scanAndroidInterval, long scanAndroidTime) {
        if (BluetoothHelper.isBleSupported(context)) {
            prepareToStop();
            // The regions of the old settings were stopped above; only the current UUIDs range.
            beaconUUIDs.clear();
            needStopScan = false;
            scanInterval = scanAndroidInterval;
            scanTime = scanAndroidTime;
            // The non-short-circuit | makes both UUIDs get tried even when the first is added; for
            // example, an empty BEACON_UUID with BEACON_UUID2 set still gives one region and a
            // bind.
            if (addBeacon(userSettings.getString("BEACON_UUID")) | addBeacon(
                    userSettings.getString("BEACON_UUID2"))) {
                beaconManager.getBeaconParsers().add(
                        new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")
                );
                // Binding makes the library call onBeaconServiceConnect once its service is
                // connected.
                beaconManager.bind(this);
            }
        }
    }

    /**
     * Stops only when no live listener returns true from canInitiateBeaconScanning; cleared
     * references met before such a listener are pruned on the way. On stop the stored beacon is
     * cleared without a change message, and listeners get onStopBeaconScanning instead.
     */
    public synchronized void stopScan() {
        if (BluetoothHelper.isBleSupported(context)) {
            boolean can_stop_scan = true;
            for (WeakReference<OnBeaconChange> weakRef : listeners) {
                OnBeaconChange ref = weakRef.get();
                if (ref == null) {
                    listeners.remove(weakRef);
                } else if (ref.canInitiateBeaconScanning()) {
                    can_stop_scan = false;
                    break;
                }
            }

            if (can_stop_scan) {
                prepareToStop();
                closestBeaconInfo.beacon = null;
                notifyListenersAboutStopScanning();
            }
        }
    }

    /**
     * BeaconConsumer callbacks delegate service binding to the context given at construction.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return context.bindService(intent, serviceConnection, flags);
    }

    @Override
    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    /**
     * Returns the live shared instance, not a copy; it is null when BLE is unsupported.
     */
    public BeaconInfo getClosestBeaconInfo() {
        return closestBeaconInfo;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    /**
     * Returning true from canInitiateBeaconScanning keeps stopScan from stopping. Closest-beacon
     * changes arrive on the worker looper, while stop notices arrive on the thread that called
     * stopScan.
     */
    public interface OnBeaconChange {
        boolean canInitiateBeaconScanning();

        void onClosestBeaconChange(BeaconInfo closestBeaconInfo);

        void onStopBeaconScanning();
    }

    /**
     * Runs on the worker looper, away from the ranging callback; each reading is saved to the
     * repository before listeners are told about it.
     */
    private final class BeaconControllerHandler extends Handler {
        BeaconControllerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null && msg.obj instanceof BeaconInfo) {
                BeaconInfo beaconInfo = (BeaconInfo) msg.obj;
                LOG.debug(
                        "handleMessage what:" + msg.what + "beaconInfo beacon:" + beaconInfo.beacon + ",dateTime:" + beaconInfo.dateTime);
                repository.saveBeaconInfo(beaconInfo);
                notifyListenersAboutClosestBeaconChange(beaconInfo);
            }
        }
    }
}
