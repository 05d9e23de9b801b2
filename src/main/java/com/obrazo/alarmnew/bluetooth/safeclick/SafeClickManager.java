/*
 * Runs one SafeClick button through a state machine. connectOrScan either connects the remembered
 * address with autoConnect or scans for SCAN_PERIOD. Each step reports through
 * doChangeButtonState, which sets buttonState, stores what is remembered, shows or cancels
 * notifications and calls the listeners. GATT and scan callbacks are reposted to handler, and the
 * commands (connect, beep, buzz, clear, battery read) pass their work to runOnHandler, so state
 * and queue changes run on the main looper. GATT reads and writes go through gattOperations, with
 * at most one in flight, and disconnect resets all of it before each new attempt.
 */
package com.obrazo.alarmnew.bluetooth.safeclick;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.obrazo.alarmnew.bluetooth.BleButtonListener;
import com.obrazo.alarmnew.bluetooth.BleButtonState;
import com.obrazo.alarmnew.bluetooth.BleFailedReason;
import com.obrazo.alarmnew.bluetooth.BluetoothHelper;
import com.obrazo.alarmnew.bluetooth.ButtonManager;
import com.obrazo.alarmnew.bluetooth.ButtonManagerType;
import com.obrazo.alarmnew.bluetooth.ButtonUIHandler;
import com.obrazo.alarmnew.bluetooth.safeclick.devices.SafeClickBii;
import com.obrazo.alarmnew.bluetooth.safeclick.devices.SafeClickClimax;
import com.obrazo.alarmnew.bluetooth.safeclick.devices.SafeClickInterface;
import com.obrazo.alarmnew.bluetooth.safeclick.devices.SafeClickVALRT;
import com.obrazo.alarmnew.bluetooth.safeclick.devices.SafeClickVK1011;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import alarm.controller.AlarmController;
import app.core.AppContext;
import app.logging.AppLogger;
import app.storage.PreferenceStore;
import eu.obrazo.skygdandroid.R;

/**
 * Manager of the SafeClick BLE buttons, whose profiles are in devices/. It scans for a button
 * whose name matches a profile, connects over GATT, makes the profile's writes, enables the press
 * notification and raises the SafeClick alarm on a press. A remembered button is connected
 * directly and reconnected when it is lost. All work runs on the main looper.
 */
public class SafeClickManager implements ButtonManager {

    private static final AppLogger LOG = AppLogger.forClass(SafeClickManager.class);

    /**
     * If no matching device turns up within these 10000 ms, runnableScanTimeout stops the scan and
     * reports BUTTON_CAN_NOT_FIND_ANY.
     */
    private static final long SCAN_PERIOD = TimeUnit.SECONDS.toMillis(10);

    /**
     * Wait after a known button is lost before runnableReconnect calls connect again on the same
     * GATT object.
     */
    private static final long RECONNECT_DELAY = TimeUnit.SECONDS.toMillis(10);

    /**
     * Length of a short beep or buzz.
     */
    private static final long SHORT_SIGNAL = TimeUnit.SECONDS.toMillis(1);

    /**
     * Every button notification uses this one id, so each new one replaces the last and
     * cancelNotification removes whichever is shown.
     */
    private static final int NOTIFICATION_ID = 101;

    private final Context context;

    private final PreferenceStore userSettings;

    /**
     * Main looper; it also shows the delayed disconnected notification.
     */
    private final Handler handler = new ButtonUIHandler(Looper.getMainLooper());

    /**
     * findProfile tries these in order, so the first profile whose name check accepts a device
     * wins.
     */
    private final List<SafeClickInterface> profiles;

    private final List<BleButtonListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * GATT allows one operation at a time: writes, reads and notification set-ups wait here.
     */
    private final LinkedList<Object> gattOperations = new LinkedList<>();

    /**
     * isButtonConnected, and through it most commands, check only for BUTTON_CONNECTED.
     */
    private BleButtonState buttonState = BleButtonState.BUTTON_NOT_USED;

    /**
     * Set in connect and read on binder threads in onCharacteristicChanged. disconnect does not
     * clear it, so the last profile stays after a disconnect.
     */
    private volatile SafeClickInterface profile;

    /**
     * The live connection. A callback that names another GATT object comes from a closed or
     * replaced connection and is ignored.
     */
    private volatile BluetoothGatt gatt;

    private BluetoothLeScanner scanner;

    /**
     * True while a new button is being added. Each listener call receives it, and it is cleared
     * once a button connects, which lets haveWeTriedWorkWithPreviousConnectedButton accept the
     * remembered button again.
     */
    private boolean addNewButton;

    /**
     * True while one started GATT operation waits for its completion callback; nextOperation
     * starts nothing else meanwhile.
     */
    private boolean gattBusy;

    /**
     * True while "find my button" beeps; a press then stops the beep instead of raising the alarm.
     */
    private volatile boolean beeping;

    /**
     * Battery percent from the last successful read; -1 until then and again after disconnect.
     */
    private int batteryLevel = -1;

    public SafeClickManager(Context context) {
        this.context = context;
        userSettings = AppContext.getInstance().getPreferenceStore();
        profiles = Arrays.asList(new SafeClickBii(), new SafeClickVALRT(), new SafeClickVK1011(), new SafeClickClimax());
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Every scan result, matching or not, is posted to the main looper; onDeviceFound
            // filters by profile and state.
            handler.post(() -> onDeviceFound(result.getDevice()));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changedGatt, int status, int newState) {
            // The callback's GATT object travels with each posted event, so the handler side can
            // drop events from a connection it has since closed or replaced.
            handler.post(() -> onConnectionChanged(changedGatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt changedGatt, int status) {
            handler.post(() -> onServicesFound(changedGatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic, int status) {
            // A read ends the running operation whether it succeeded or not; only a successful
            // read on the current GATT can update the battery.
            handler.post(() -> {
                if (changedGatt == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                    onBatteryRead(characteristic);
                }
                nextOperation(true);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write results are not checked; the callback only frees the queue for the next
            // operation.
            handler.post(() -> nextOperation(true));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt changedGatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> nextOperation(true));
        }

        /**
         * The event is read here, before the stack reuses the characteristic for the next one.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic) {
            SafeClickInterface deviceProfile = profile;
            CharacteristicNotificationInfo info = deviceProfile == null ? null : deviceProfile.getAlarmButtonNotificationInfo();
            // Events from another GATT, or on any characteristic other than the profile's press
            // notification, are dropped here.
            if (changedGatt != gatt || info == null || !info.getCharacteristicUUID().equals(characteristic.getUuid())) {
                return;
            }
            // Both flags are worked out now; onButtonEvent picks between them by whether the
            // button is beeping.
            boolean stopBeep = deviceProfile.isSomeEventToStopBeeping(characteristic)
                    || (deviceProfile.handleReleaseButtonEventAsStopBeeping() && deviceProfile.isReleasedButtonEvent(characteristic));
            // For a profile that reports only releases, a release counts as the press.
            boolean alarm = deviceProfile.isPressedButtonEvent(characteristic)
                    || (deviceProfile.isOnlyReleaseButtonEventSupported() && deviceProfile.isReleasedButtonEvent(characteristic));
            handler.post(() -> onButtonEvent(stopBeep, alarm));
        }
    };

    /**
     * Runs SCAN_PERIOD after the scan starts, unless stopScan removed it because a button was
     * found.
     */
    private final Runnable runnableScanTimeout = () -> {
        stopScan();
        doChangeButtonState(BleButtonState.BUTTON_CAN_NOT_FIND_ANY);
    };

    /**
     * Reuses the existing GATT rather than calling connectGatt again; if disconnect has closed it
     * meanwhile, nothing happens.
     */
    private final Runnable runnableReconnect = () -> {
        if (gatt != null) {
            doChangeButtonState(BleButtonState.BUTTON_CONNECTING);
            gatt.connect();
        }
    };

    /**
     * Sends the beep-on writes again each beepRepeatDelay while beeping stays true; beepButtonOff
     * stops the cycle.
     */
    private final Runnable runnableRepeatBeep = () -> {
        if (beeping) {
            beepButtonOn(true);
        }
    };

    /**
     * Posted SHORT_SIGNAL after a buzz starts; write drops the off writes if the button is no
     * longer connected.
     */
    private final Runnable runnableBuzzOff = () -> write(profile.getBuzzOffInfo());

    @Override
    public void addListener(BleButtonListener listener) {
        // A duplicate is ignored, so a listener is called only once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(BleButtonListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void beepButtonOff() {
        // beeping and the pending repeat are cleared first so runnableRepeatBeep cannot switch the
        // beep back on. The off writes are only sent while connected.
        runOnHandler(() -> {
            beeping = false;
            handler.removeCallbacks(runnableRepeatBeep);
            if (isButtonConnected()) {
                write(profile.getBeepOffInfo());
            }
        });
    }

    /**
     * keepOn beeps until beepButtonOff, repeated as the profile needs; else one short beep.
     */
    @Override
    public void beepButtonOn(boolean keepOn) {
        runOnHandler(() -> {
            if (!isButtonConnected()) {
                return;
            }
            // Set before the writes, so a press during a kept-on beep stops the beep instead of
            // raising an alarm. A short beep sets it false.
            beeping = keepOn;
            handler.removeCallbacks(runnableRepeatBeep);
            write(profile.getBeepOnInfo());
            if (!keepOn) {
                // A short beep ends through beepButtonOff after SHORT_SIGNAL, 1000 ms.
                handler.postDelayed(this::beepButtonOff, SHORT_SIGNAL);
            } else if (profile.beepRepeatDelay() > 0) {
                // A delay of 0 or less means the profile's beep is not repeated.
                handler.postDelayed(runnableRepeatBeep, profile.beepRepeatDelay());
            }
        });
    }

    @Override
    public void buzzButton() {
        runOnHandler(() -> {
            if (isButtonConnected()) {
                write(profile.getBuzzOnInfo());
                // The buzz-off writes follow SHORT_SIGNAL, 1000 ms, later.
                handler.postDelayed(runnableBuzzOff, SHORT_SIGNAL);
            }
        });
    }

    @Override
    public void clear() {
        // Passed to the main looper like the other commands, so the teardown does not overlap a
        // callback being handled there.
        runOnHandler(() -> doChangeButtonState(BleButtonState.BUTTON_CLEAR));
    }

    @Override
    public void doChangeButtonState(BleButtonState newButtonState) {
        // The previous state is kept so that BUTTON_DISCONNECTED can tell a lost connection from a
        // failed attempt.
        BleButtonState prevButtonState = buttonState;
        LOG.info("changeState, newBleButtonStatus:" + newButtonState + ", prevBleButtonStatus:" + prevButtonState);
        buttonState = newButtonState;
        switch (newButtonState) {
            case BUTTON_NOT_USED:
            // BUTTON_CLEAR tears down like BUTTON_NOT_USED but calls no buttonNotConnection; both
            // still end in buttonUpdateUI.
            case BUTTON_CLEAR:
                disconnect();
                cancelNotification();
                if (newButtonState == BleButtonState.BUTTON_NOT_USED) {
                    notifyListeners(listener -> listener.buttonNotConnection(addNewButton));
                }
                break;
            case BUTTON_CONNECTED:
                // Remembered, so the next start connects this button directly.
                userSettings.putString(context.getString(R.string.key_last_connected_safe_click), gatt.getDevice().getAddress());
                // Profile class and manager type are stored with the address, so connectOrScan can
                // skip the scan and findProfile can choose the profile by class name.
                userSettings.putString(context.getString(R.string.key_last_connected_safe_click_classname), profile.getClass().getSimpleName());
                userSettings.putString(context.getString(R.string.key_last_connected_safe_click_manager), ButtonManagerType.SafeClickManager.name());
                // Listeners see addNewButton before it is reset, so they can still tell whether
                // this connect was a new pairing.
                notifyListeners(listener -> listener.buttonConnected(addNewButton));
                addNewButton = false;
                cancelNotification();
                showConnectedButtonNotification(newButtonState, false);
                break;
            case BUTTON_DISCONNECTED:
                // Only a drop from BUTTON_CONNECTED counts as out of range. The notification waits
                // the settings delay, and cancelNotification removes it if BUTTON_CONNECTED comes
                // first.
                if (prevButtonState == BleButtonState.BUTTON_CONNECTED) {
                    notifyListeners(BleButtonListener::buttonOutOfRange);
                    showDisconnectedButtonNotification(newButtonState, true);
                }
                break;
            case BUTTON_CONNECT_FAILED:
                // Profiles that support resetting make listeners ask for a reset; others report
                // NoNeedReset.
                BleFailedReason reason = profile.isBLEDeviceSupportResetting() ? BleFailedReason.NeedReset : BleFailedReason.NoNeedReset;
                notifyListeners(listener -> listener.buttonConnectionFailed(addNewButton, reason));
                break;
            case BUTTON_CAN_NOT_FIND_ANY:
                notifyListeners(listener -> listener.buttonCanNotFindAny(addNewButton));
                break;
            case BUTTON_BT_OFF:
                notifyListeners(listener -> listener.buttonNotConnection(addNewButton));
                showDisconnectedButtonNotification(newButtonState, false);
                break;
            default:
                break;
        }
        // Runs after every state change, including states with no case above.
        notifyListeners(BleButtonListener::buttonUpdateUI);
    }

    @Override
    public int getButtonBatteryLevel() {
        // Once the state leaves BUTTON_CONNECTED, a level from an earlier connection is no longer
        // reported.
        return isButtonConnected() ? batteryLevel : -1;
    }

    @Override
    public CharSequence getButtonConnectedString() {
        return context.getText(R.string.safeclickGen3IsConnectedLabel);
    }

    @Override
    public BleButtonState getButtonState() {
        return buttonState;
    }

    @Override
    public int getButtonType() {
        return R.string.safeclickmanager;
    }

    /**
     * The profile's setting holds the lower limit; the range up to its upper value is split in four.
     */
    @Override
    public int getDrawableBatteryLevel() {
        int level = getButtonBatteryLevel();
        // No known level, or a profile without limit info, gives 0, meaning no drawable.
        Pair<String, Pair<Integer, Integer>> limitInfo = level > -1 ? profile.getBatteryLimitInfo() : null;
        if (limitInfo == null) {
            return 0;
        }
        // The settings key named in the pair may override the lower limit; the pair's first value
        // is its default.
        int batteryLimit = userSettings.getInt(limitInfo.first, limitInfo.second.first);
        // For example, a limit of 20 with upper value 100 gives a step of 20: 20 or less shows 0,
        // up to 40 shows 25, up to 60 shows 50, up to 80 shows 75 and above 80 shows 100.
        float gradient = (limitInfo.second.second - batteryLimit) / 4f;
        if (level <= batteryLimit) {
            return R.drawable.safeclick_battery_0;
        } else if (level <= batteryLimit + gradient) {
            return R.drawable.safeclick_battery_25;
        } else if (level <= batteryLimit + 2 * gradient) {
            return R.drawable.safeclick_battery_50;
        } else if (level <= batteryLimit + 3 * gradient) {
            return R.drawable.safeclick_battery_75;
        }
        return R.drawable.safeclick_battery_100;
    }

    @Override
    public String getNotFoundConnectInstruction() {
        return context.getString(R.string.safeclick_not_found_to_connect_instruction);
    }

    @Override
    public boolean haveWeTriedWorkWithPreviousConnectedButton() {
        // True only when no new button is being added, the stored manager is SafeClickManager and
        // an address is stored. connectOrScan and onConnectionChanged use it to prefer the
        // remembered button.
        return !addNewButton
                && ButtonManagerType.SafeClickManager.name().equals(userSettings.getString(context.getString(R.string.key_last_connected_safe_click_manager), null))
                && !TextUtils.isEmpty(userSettings.getString(context.getString(R.string.key_last_connected_safe_click), null));
    }

    @Override
    public void initializeButtonAndConnect(boolean addNewButton) {
        LOG.info("initializeButtonAndConnect, addNewButton:" + addNewButton);
        // Without BLE support the call does nothing: no state change and no listener call follow.
        if (BluetoothHelper.isBleSupported(context)) {
            runOnHandler(() -> connectOrScan(addNewButton));
        }
    }

    @Override
    public boolean isButtonClickPatternSupported() {
        // Clicks are not counted here; any press that the profile reports raises the alarm through
        // onButtonEvent.
        return false;
    }

    @Override
    public boolean isButtonConnected() {
        return buttonState == BleButtonState.BUTTON_CONNECTED;
    }

    @Override
    public boolean isFindButtonSupported() {
        return isButtonConnected() && profile.isFindSafeclickSupported();
    }

    @Override
    public void requestUpdateButtonBatteryLevel() {
        runOnHandler(() -> {
            if (isButtonConnected()) {
                // Some profiles need several reads, and each one is queued as its own operation.
                for (int i = 0; i < profile.numberOfReadBatteryInfoRequests(); i++) {
                    gattOperations.add(profile.getReadBatteryInfo());
                }
                // false because nothing has finished: an operation still running keeps the queue
                // blocked until its callback arrives.
                nextOperation(false);
            }
        });
    }

    @Override
    public void showConnectedButtonNotification(BleButtonState bleButtonState, boolean withDelay) {
        if (withDelay) {
            // Calls itself again after the settings delay, this time showing the notification at
            // once.
            handler.postDelayed(() -> showConnectedButtonNotification(bleButtonState, false), getNotificationDelay());
            return;
        }
        showNotification(ButtonManager.BLE_BUTTON_CONNECTED, context.getString(R.string.app_name),
                context.getString(R.string.safeclickGen3IsConnectedLabel));
    }

    /**
     * withDelay shows it after BLEBUTTON_RECONNECT_BEEPLIMIT seconds, unless the button is
     * connected again before.
     */
    @Override
    public void showDisconnectedButtonNotification(BleButtonState bleButtonState, boolean withDelay) {
        if (withDelay) {
            // Removing the earlier message first keeps at most one disconnected notification
            // pending.
            handler.removeMessages(ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION);
            // ButtonUIHandler later calls this method again with withDelay false, taking the state
            // from arg1.
            handler.sendMessageDelayed(Message.obtain(handler, ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION,
                    bleButtonState.getValue(), 0), getNotificationDelay());
        } else if (bleButtonState == BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT) {
            showNotification(ButtonManager.BLE_BUTTON_NOT_FOUND_TO_CONNECT,
                    context.getString(R.string.safeclick_not_found_to_connect), getNotFoundConnectInstruction());
        } else if (bleButtonState == BleButtonState.BUTTON_BT_OFF) {
            // Bluetooth off reuses the not-found action, so tapping it opens MainActivity the same
            // way.
            showNotification(ButtonManager.BLE_BUTTON_NOT_FOUND_TO_CONNECT,
                    context.getString(R.string.safeclick_not_found_to_connect), context.getString(R.string.safeclick_bt_off));
        } else {
            // A null action opens MainActivity with no special intent action.
            showNotification(null, context.getString(R.string.app_name), context.getString(R.string.safeclick_connection_lost));
        }
    }

    private void connectOrScan(boolean addNew) {
        // The earlier scan, connection and pending work are dropped first, so only one attempt
        // runs at a time.
        disconnect();
        addNewButton = addNew;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The SafeClick setting must be on and then Bluetooth must be enabled; only after both
        // does a connect or scan start.
        if (!userSettings.getBoolean(context.getString(R.string.key_safe_click), false)) {
            doChangeButtonState(BleButtonState.BUTTON_NOT_USED);
        } else if (adapter == null || !adapter.isEnabled()) {
            doChangeButtonState(BleButtonState.BUTTON_BT_OFF);
        } else {
            BluetoothDevice device = null;
            SafeClickInterface deviceProfile = null;
            if (haveWeTriedWorkWithPreviousConnectedButton()) {
                device = adapter.getRemoteDevice(userSettings.getString(context.getString(R.string.key_last_connected_safe_click), null));
                // If no profile matches the stored class name or the device's name, deviceProfile
                // stays null and the code falls back to scanning.
                deviceProfile = findProfile(device, userSettings.getString(context.getString(R.string.key_last_connected_safe_click_classname), null));
            }
            if (deviceProfile != null) {
                // autoConnect: the stack connects whenever the button comes into range.
                connect(device, deviceProfile, true);
            } else {
                scanner = adapter.getBluetoothLeScanner();
                doChangeButtonState(BleButtonState.BUTTON_SCAN);
                // Without a scanner no scan runs, but the timeout still fires and reports
                // BUTTON_CAN_NOT_FIND_ANY.
                if (scanner != null) {
                    scanner.startScan(scanCallback);
                }
                handler.postDelayed(runnableScanTimeout, SCAN_PERIOD);
            }
        }
    }

    private void onDeviceFound(BluetoothDevice device) {
        SafeClickInterface deviceProfile = findProfile(device, null);
        // Results arriving outside BUTTON_SCAN, or without a matching profile, are ignored. The
        // first match stops the scan, so only one connection starts.
        if (buttonState == BleButtonState.BUTTON_SCAN && deviceProfile != null) {
            LOG.info("Found a SafeClick " + deviceProfile.getClass().getSimpleName() + ". Trying to connect");
            stopScan();
            connect(device, deviceProfile, false);
        }
    }

    /**
     * The profile named className (the remembered one), else the first whose name check accepts
     * the device.
     */
    private SafeClickInterface findProfile(BluetoothDevice device, String className) {
        for (SafeClickInterface candidate : profiles) {
            // className is null during a scan, so only the name check applies then.
            if (candidate.getClass().getSimpleName().equals(className) || candidate.isBLEDeviceSafeClick(device)) {
                return candidate;
            }
        }
        return null;
    }

    private void connect(BluetoothDevice device, SafeClickInterface deviceProfile, boolean autoConnect) {
        profile = deviceProfile;
        doChangeButtonState(BleButtonState.BUTTON_CONNECTING);
        // Bonding starts only for profiles that need it and devices not yet bonded; connectGatt
        // follows at once without waiting for the bond.
        if (deviceProfile.isBondingRequired() && device.getBondState() == BluetoothDevice.BOND_NONE) {
            device.createBond();
        }
        // With autoConnect false, as after a scan, the stack only connects to a device in range
        // now.
        gatt = device.connectGatt(context, autoConnect, gattCallback);
    }

    private void onConnectionChanged(BluetoothGatt changedGatt, int status, int newState) {
        if (changedGatt != gatt) {
            return;
        }
        LOG.info("onConnectionStateChange, status:" + status + ", newState:" + newState);
        // A successful connect first discovers services; the state becomes BUTTON_CONNECTED only
        // in onServicesFound.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            doChangeButtonState(BleButtonState.BUTTON_DISCOVERING_SERVICES);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The queue is emptied and gattBusy cleared, so that operations from the lost link
            // cannot block the queue after a reconnect.
            gattOperations.clear();
            gattBusy = false;
            // A connected or remembered button keeps its GATT for runnableReconnect; a failed
            // first attempt is closed and reported as BUTTON_CONNECT_FAILED.
            if (buttonState == BleButtonState.BUTTON_CONNECTED || haveWeTriedWorkWithPreviousConnectedButton()) {
                doChangeButtonState(BleButtonState.BUTTON_DISCONNECTED);
                handler.postDelayed(runnableReconnect, RECONNECT_DELAY);
            } else {
                gatt.close();
                gatt = null;
                doChangeButtonState(BleButtonState.BUTTON_CONNECT_FAILED);
            }
        }
    }

    /**
     * Connected: the profile's writes, the press notification, the battery read, then the beep
     * the profile may ask for.
     */
    private void onServicesFound(BluetoothGatt changedGatt, int status) {
        if (changedGatt != gatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // A failed discovery disconnects, which returns through onConnectionChanged as a
            // disconnect.
            gatt.disconnect();
            return;
        }
        // The state is set first because write, requestUpdateButtonBatteryLevel and beepButtonOn
        // act only while connected.
        doChangeButtonState(BleButtonState.BUTTON_CONNECTED);
        gattOperations.addAll(profile.getCommandsToExecuteAfterConnection());
        // The press notification is queued after the profile's own writes and before the battery
        // reads; requestUpdateButtonBatteryLevel then starts the queue.
        gattOperations.add(profile.getAlarmButtonNotificationInfo());
        requestUpdateButtonBatteryLevel();
        if (profile.requireBeepAfterConnect()) {
            beepButtonOn(false);
        }
    }

    private void onButtonEvent(boolean stopBeep, boolean alarm) {
        // During a find beep a press can only stop the beep; it never raises the alarm.
        if (beeping) {
            if (stopBeep) {
                beepButtonOff();
                notifyListeners(BleButtonListener::buttonDismissBeep);
            }
        } else if (alarm) {
            LOG.info("SafeClick pressed, Sending Alarm!");
            AppContext.getInstance().getAlarmController().triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceSafeClick);
        }
    }

    private void onBatteryRead(BluetoothGattCharacteristic characteristic) {
        // Only reads of the profile's battery characteristic update the level; other reads are
        // ignored.
        if (profile.getReadBatteryInfo().getCharacteristicUUID().equals(characteristic.getUuid())) {
            // A percent profile gives the first byte as unsigned 8-bit, for example 0x4B reads as
            // 75; other profiles convert the value themselves.
            Integer level = profile.isBatteryLevelInPercent()
                    ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                    : Integer.valueOf(profile.readBatteryLevelInPercent(characteristic));
            // getIntValue returns null when the value is too short for the format, and the old
            // level then stays.
            if (level != null) {
                batteryLevel = level;
                notifyListeners(BleButtonListener::buttonUpdateUI);
            }
        }
    }

    private void write(List<WriteCharacteristicInfo> writes) {
        // While not connected, writes are dropped rather than kept for later.
        if (isButtonConnected()) {
            gattOperations.addAll(writes);
            nextOperation(false);
        }
    }

    /**
     * Starts the queued operations one at a time; finished is true when the running one is done.
     * An operation that cannot start (its characteristic is missing) is skipped.
     */
    private void nextOperation(boolean finished) {
        if (finished) {
            gattBusy = false;
        }
        // A start that fails leaves gattBusy false, so the loop goes on to the next operation; one
        // that starts stops the loop until its callback.
        while (!gattBusy && gatt != null && !gattOperations.isEmpty()) {
            gattBusy = startOperation(gattOperations.poll());
        }
    }

    private boolean startOperation(Object operation) {
        if (operation instanceof WriteCharacteristicInfo) {
            WriteCharacteristicInfo write = (WriteCharacteristicInfo) operation;
            BluetoothGattCharacteristic characteristic = getCharacteristic(write.getServiceUUID(), write.getCharacteristicUUID());
            // The characteristic must exist and both setValue and writeCharacteristic must succeed
            // for the write to count as started.
            return characteristic != null && characteristic.setValue(write.getValue()) && gatt.writeCharacteristic(characteristic);
        } else if (operation instanceof ReadCharacteristicInfo) {
            ReadCharacteristicInfo read = (ReadCharacteristicInfo) operation;
            BluetoothGattCharacteristic characteristic = getCharacteristic(read.getServiceUUID(), read.getCharacteristicUUID());
            return characteristic != null && gatt.readCharacteristic(characteristic);
        } else if (operation instanceof CharacteristicNotificationInfo) {
            CharacteristicNotificationInfo info = (CharacteristicNotificationInfo) operation;
            BluetoothGattCharacteristic characteristic = getCharacteristic(info.getServiceUUID(), info.getCharacteristicUUID());
            BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(info.getDescriptorUUID());
            if (descriptor == null) {
                return false;
            }
            // The local switch takes effect at once; the descriptor write is what completes
            // through onDescriptorWrite and frees the queue.
            gatt.setCharacteristicNotification(characteristic, info.isEnabled());
            // A disabled info writes the disable value, else the indication or notification value
            // that the info asks for.
            descriptor.setValue(!info.isEnabled() ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : info.isIndication() ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
        // An operation of any other type is skipped.
        return false;
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // Needs a non-null gatt; it is only reached through nextOperation, whose loop checks that
        // first.
        BluetoothGattService service = gatt.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    private void stopScan() {
        handler.removeCallbacks(runnableScanTimeout);
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException ex) {
                LOG.error("stopScan, Bluetooth is off", ex);
            }
            scanner = null;
        }
    }

    /**
     * Drops the scan, the connection and everything pending.
     */
    private void disconnect() {
        stopScan();
        // Removes every pending runnable and message on handler: scan timeout, reconnect, beep
        // repeat, buzz-off, the delayed notification and callback events not yet handled.
        handler.removeCallbacksAndMessages(null);
        gattOperations.clear();
        gattBusy = false;
        beeping = false;
        batteryLevel = -1;
        if (gatt != null) {
            // Once closed and set to null, callbacks still queued for the old GATT fail their
            // changedGatt check.
            gatt.close();
            gatt = null;
        }
    }

    private void runOnHandler(Runnable runnable) {
        // Runs at once when already on the main looper, else posts, so the work always runs on the
        // handler's looper.
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private interface ListenerCall {
        void call(BleButtonListener listener);
    }

    /**
     * A listener may add or remove listeners during a call; the copy-on-write list is walked as it
     * was when the loop began.
     */
    private void notifyListeners(ListenerCall call) {
        for (BleButtonListener listener : listeners) {
            call.call(listener);
        }
    }

    private long getNotificationDelay() {
        // The setting is in seconds with a default of 15, so the default delay is 15000 ms.
        return TimeUnit.SECONDS.toMillis(userSettings.getInt("BLEBUTTON_RECONNECT_BEEPLIMIT", 15));
    }

    private void cancelNotification() {
        // Both the pending delayed notification and any notification already shown are removed.
        handler.removeMessages(ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private void showNotification(String action, String title, String text) {
        Intent notifyIntent = new Intent(context, MainActivity.class).setAction(action);
        // The package name serves as the notification channel id. FLAG_IMMUTABLE is set from
        // Android 12 (API 31), which requires a mutability flag; older versions get no flag.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.getInstance().getPackageName())
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, notifyIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}
