/*
 * Drives one Flic button through a connection state machine and turns its clicks into alarm
 * triggers. Every field lives in the companion, so all instances share one context, one state, one
 * listener list and one background HandlerThread. Each construction replaces the thread, the
 * handler and the device callback. State changes normally go through changeState, which queues
 * them on the button thread. doChangeButtonState then acts on the new state: it often chains into
 * the next state, saves the paired address, schedules reconnect back-off and shows or cancels the
 * single notification. Device callbacks from the Flic library feed the same machine, and click
 * events are matched against the stored click pattern before the alarm runnable is posted to the
 * main looper.
 */
package com.obrazo.alarmnew.bluetooth.flic

import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.core.AppContext
import alarm.controller.AlarmController
import bluetooth.Device
import bluetooth.DeviceCallbackAdapter
import bluetooth.Flic2Manager
import bluetooth.PairingCallback
import com.obrazo.alarmnew.bluetooth.BleButtonListener
import com.obrazo.alarmnew.bluetooth.BleButtonState
import com.obrazo.alarmnew.bluetooth.BleFailedReason
import com.obrazo.alarmnew.bluetooth.ButtonManager
import com.obrazo.alarmnew.bluetooth.ButtonManagerType
import com.obrazo.alarmnew.bluetooth.ButtonStateHandler
import com.obrazo.alarmnew.bluetooth.ButtonUIHandler
import com.obrazo.alarmnew.bluetooth.safeclick.helper.NonUICountDownTimer
import com.obrazo.alarmnew.ui.activity.MainActivity
import eu.obrazo.skygdandroid.R
import app.logging.AppLogger
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import app.storage.PreferenceStore

/**
 * Constructing it restores the saved address, starts the button thread and initialises the Flic
 * library with that thread's handler.
 */
class FlicManager(appContext: Context) : ButtonManager {

    init {
        context = appContext
        buttonAddress = ""
        val lastConnectedSafeClickDeviceId = userSettings.getString(appContext.getString(R.string.key_last_connected_safe_click), null)
        val lastConnectedSafeClickWithLib = userSettings.getString(appContext.getString(R.string.key_last_connected_safe_click_manager), null)
        // The saved address is reused only when the last stored manager is FlicManager and the id
        // is non-empty; otherwise buttonAddress stays empty, which makes getConnectedButton return
        // null. ButtonManagerType.valueOf throws IllegalArgumentException for a stored name that
        // matches no constant.
        if (lastConnectedSafeClickWithLib != null && ButtonManagerType.valueOf(lastConnectedSafeClickWithLib) == ButtonManagerType.FlicManager && lastConnectedSafeClickDeviceId != null && lastConnectedSafeClickDeviceId.isNotEmpty()) {
            buttonAddress = lastConnectedSafeClickDeviceId
        }
        threadButton = HandlerThread("FlicManager").apply {
            start()
        }
        handlerButton = ButtonStateHandler(threadButton.looper)
        // Starting at BUTTON_NOT_USED gives doChangeButtonState a previous state to log and
        // compare on the first transition.
        FlicManager.buttonState = BleButtonState.BUTTON_NOT_USED

        flicButtonListener = object : DeviceCallbackAdapter() {

            // The adapter check separates a radio that is switched off (BT_OFF) from a plain
            // disconnect; only DISCONNECTED enters the reconnect back-off.
            override fun onDisconnect(button: Device) {
                LOG.info("Flic button disconnected")
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    LOG.info("Bluetooth is turned off")
                    changeState(BleButtonState.BUTTON_BT_OFF)
                } else {
                    changeState(BleButtonState.BUTTON_DISCONNECTED)
                }
            }

            override fun onButtonSingleOrDoubleClickOrHold(
                button: Device?,
                wasQueued: Boolean,
                lastQueued: Boolean,
                timestamp: Long,
                isSingle: Boolean,
                isDouble: Boolean,
                isHold: Boolean
            ) {
                LOG.info("Button action: Single - $isSingle Double - $isDouble Hold - $isHold")
                // The pattern is read on every event, so a change in settings takes effect at the
                // next click without reconnecting.
                val clickPattern = userSettings.getString(
                    context.getString(R.string.key_safe_click_pattern),
                    context.getString(R.string.default_safe_click_pattern)
                )
                when (clickPattern) {
                    "111" -> {
                        // In the 111 branch a single adds 1 and a double adds 2 within one
                        // TripleClickWaitTimer window. For example, a single then a double gives 1
                        // then 3 and fires the alarm. The first event of a window starts the
                        // timer, and the timer's onFinish zeroes the counter if three is not
                        // reached.
                        if (tripleClickCounter == 0) {
                            tripleClickWaitTimer = TripleClickWaitTimer(
                                threadButton.looper,
                                ButtonManager.TRIPLE_CLICK_WAIT_PERIOD,
                                ButtonManager.COUNT_DOWN_FOR_CLICK_TICK_CALLBACK
                            ).start()
                            if (isSingle) {
                                tripleClickCounter++
                            }
                            if (isDouble) {
                                tripleClickCounter += 2
                            }
                        } else {
                            // A null timer here means the window has already ended, so the count
                            // starts over from zero and this event is not counted.
                            if (tripleClickWaitTimer != null) {
                                if (isSingle) {
                                    tripleClickCounter++
                                }
                                if (isDouble) {
                                    tripleClickCounter += 2
                                }
                                if (tripleClickCounter >= 3) {
                                    LOG.info("TripleClick activated, Sending Alarm!")
                                    // Removing any pending post first keeps two quick matches from
                                    // triggering the alarm twice.
                                    handlerUI.removeCallbacks(runnableActivateAlarm)
                                    handlerUI.post(runnableActivateAlarm)
                                    tripleClickCounter = 0
                                }
                            } else {
                                tripleClickCounter = 0
                            }
                        }
                    }
                    "112" -> {
                        //double click then long press
                        if (currentClickNumber == 0) { //isLongClick - TIMER to capture all possible combinations.
                            // In the 112 branch, from zero a single gives 1 and a double gives 2,
                            // and each such click restarts the LongPressWaitTimer; a hold at zero
                            // is ignored. From 1, only another single moves on to 2, while a
                            // double or a hold resets the count. Example: a double (count 2)
                            // followed by a hold before the timer ends fires the alarm, and so
                            // does single, single, hold.
                            if (!isHold) {
                                if (isSingle) {
                                    currentClickNumber++
                                } else if (isDouble) {
                                    currentClickNumber += 2
                                }

                                //for new click recreate timer
                                if (longPressWaitTimer != null) {
                                    // Cancelling the old timer first stops its onFinish from
                                    // zeroing the count that this click just set.
                                    longPressWaitTimer!!.cancel()
                                    longPressWaitTimer = null
                                    LOG.info("Alarm Canceled, longpress aborted...")
                                }
                                longPressWaitTimer = LongPressWaitTimer(
                                    threadButton.looper,
                                    ButtonManager.LONG_CLICK_WAIT_PERIOD,
                                    ButtonManager.COUNT_DOWN_FOR_CLICK_TICK_CALLBACK
                                ).start()
                            }
                        } else if (currentClickNumber == 1) { //need to catch ONLY SINGLE click only here!
                            if (isSingle) {
                                currentClickNumber++
                            } else {
                                if (isDouble || isHold) {
                                    currentClickNumber = 0
                                }
                            }
                        }
                        // This check also runs when the count reached 2 on an earlier event. A
                        // hold that arrives while the timer still runs fires the alarm, and
                        // further singles leave the count at 2. Once onFinish nulls the timer, a
                        // hold does nothing.
                        if (longPressWaitTimer != null && currentClickNumber == 2) {
                            if (isHold) {
                                LOG.info("DoubleClickAndHold activated, Sending Alarm!")
                                handlerUI.removeCallbacks(runnableActivateAlarm)
                                handlerUI.post(runnableActivateAlarm)
                                currentClickNumber = 0
                            }
                        }
                    }
                    "200" -> {//only Hold
                        // In the 200 branch any hold fires the alarm at once, with no counting or
                        // timer. Unknown patterns fall to the empty else and are ignored.
                        if (isHold) {
                            LOG.info("HoldClick activated, Sending Alarm!")
                            handlerUI.removeCallbacks(runnableActivateAlarm)
                            handlerUI.post(runnableActivateAlarm)
                        }
                    }
                    else -> {

                    }
                }
            }

            override fun onConnect(button: Device) {
                // Connection states 2 and 3 are the ones isButtonConnected counts as connected; in
                // any other state this callback only logs.
                when (button.connectionState) {
                    3, 2 -> {
                        // While CONNECTING, a reconnect attempt or its timeout check may still be
                        // queued on handlerButton. Removing them stops a late
                        // runnableConnectWithButton from reporting CONNECT_FAILED after this
                        // success.
                        if (FlicManager.buttonState === BleButtonState.BUTTON_CONNECTING) {
                            handlerButton.removeCallbacks(runnableStartWorkWithButton)
                            handlerButton.removeCallbacks(runnableConnectWithButton)
                        }
                        changeState(BleButtonState.BUTTON_CONNECTED)
                    }
                }
                LOG.info("Flic button connected")
            }
        }

        // This must run before any Flic2Manager.getInstance call in this class.
        Flic2Manager.initAndGetInstance(appContext, handlerButton)
    }

    /**
     * Keeps the device in the shared flicButton field and attaches the shared callback, so clicks
     * and disconnects reach this manager.
     */
    private fun addButton(button: Device) {
        flicButton = button
        flicButton!!.apply {
            addListener(flicButtonListener)
            setAutoDisconnectTime(511)
        }
    }

    /**
     * Both notification kinds use id 101, so this clears whichever one is shown and also drops a
     * delayed show still queued on handlerUI. Resetting the visible flag keeps the next show from
     * being skipped as a duplicate.
     */
    private fun cancelDisconnectedButtonNotification() {
        LOG.info("cancelDisconnectedButtonNotification")
        handlerUI.removeMessages(ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(101)
        isNotificationVisible = false
    }

    /**
     * Stops both click-pattern timers and zeroes both counters, so a reconnect starts with no
     * half-finished pattern.
     */
    private fun cancelWorkWithButtonPattern() {
        if (longPressWaitTimer != null) {
            longPressWaitTimer!!.cancel()
            longPressWaitTimer = null
        }
        if (tripleClickWaitTimer != null) {
            tripleClickWaitTimer!!.cancel()
            tripleClickWaitTimer = null
        }
        tripleClickCounter = 0
        currentClickNumber = 0
    }


    /**
     * With delay true, the state's value is sent as a message to handlerButton, a
     * ButtonStateHandler on the FlicManager thread, so it is handled after the current call
     * returns and in order with other queued messages. With delay false, doChangeButtonState runs
     * at once on the caller's thread; nested transitions use this to finish before the caller
     * continues.
     */
    private fun changeState(newBleButtonStatus: BleButtonState, delay: Boolean = true) {
        if (delay) {
            handlerButton.sendEmptyMessage(newBleButtonStatus.value)
        } else {
            doChangeButtonState(newBleButtonStatus)
        }
    }

    /**
     * Switches the safe-click setting off; it is reached when a connection fails and no button was
     * connected before.
     */
    private fun disableButtonOption() {
        LOG.info("disableButtonOption")
        userSettings.putBoolean(context.getString(R.string.key_safe_click), false)
        cancelDisconnectedButtonNotification()
    }

    /**
     * An empty buttonAddress short-circuits to null, so no library lookup runs before an address
     * is known.
     */
    private fun getConnectedButton() =
        Flic2Manager.getInstance().run {
            when {
                buttonAddress.isNotEmpty() -> getButtonByBdAddr(buttonAddress)
                else -> null
            }
        }

    /**
     * The back-off grows with the time since timeOfTheFirstDisconnect, which must be set before
     * this runs. With default settings, 1800 s after the first disconnect gives 10 s (10000 ms).
     * 5000 s is past the 3600 s first period but within 3600 + 86400, so it gives 60 s. After
     * 90000 s the delay is 300 s. All settings are in seconds and are converted to milliseconds at
     * the end.
     */
    private fun getDelayBeforeReconnect(): Long {
        val diffBetweenReCheckAndTimeOfTheFirstDisconnect = System.currentTimeMillis() - timeOfTheFirstDisconnect!!
        val diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diffBetweenReCheckAndTimeOfTheFirstDisconnect)
        val schedule1s = userSettings.getLong(context.getString(R.string.key_scan_period1), 3600) // seconds
        val delay = when {
            diffSeconds <= schedule1s ->
                userSettings.getLong(context.getString(R.string.key_scan_time1), 10)
            diffSeconds <= schedule1s + userSettings.getLong(context.getString(R.string.key_scan_period2), 86400) ->
                userSettings.getLong(context.getString(R.string.key_scan_time2), 60)
            else ->
                userSettings.getLong(context.getString(R.string.key_scan_time3), 300)
        }
        val delayInMillis = delay * 1000
        LOG.info("getDelayBeforeReconnect:$delayInMillis")
        return delayInMillis
    }

    /**
     * Each notify function walks a snapshot of the CopyOnWriteArrayList, so removing a collected
     * reference during the loop is allowed. Callbacks are posted to the main looper, not run on
     * the caller's thread.
     */
    private fun notifyButtonConnected(addNewBleButton: Boolean) {
        for (reference in listeners) {
            when (val listener = reference.get()) {
                null -> listeners.remove(reference)
                else -> handlerUI.post { listener.buttonConnected(addNewBleButton) }
            }
        }
    }

    private fun notifyButtonConnectionFailed(addNewBleButton: Boolean, reason: BleFailedReason) {
        for (reference in listeners) {
            when (val listener = reference.get()) {
                null -> listeners.remove(reference)
                else -> handlerUI.post { listener.buttonConnectionFailed(addNewBleButton, reason) }
            }
        }
    }

    private fun notifyButtonNotConnected(addNewBleButton: Boolean) {
        for (reference in listeners) {
            when (val listener = reference.get()) {
                null -> listeners.remove(reference)
                else -> handlerUI.post { listener.buttonNotConnection(addNewBleButton) }
            }
        }
    }

    private fun notifyButtonOutOfRange() {
        for (reference in listeners) {
            when (val listener = reference.get()) {
                null -> listeners.remove(reference)
                else -> handlerUI.post { listener.buttonOutOfRange() }
            }
        }
    }

    private fun notifyUpdateUI() {
        for (reference in listeners) {
            when (val listener = reference.get()) {
                null -> listeners.remove(reference)
                else -> handlerUI.post { listener.buttonUpdateUI() }
            }
        }
    }

    /**
     * Removing every callback and message on handlerButton first drops pending reconnect runnables
     * and queued state changes, so none of them interrupts the scan.
     */
    private fun startScanning() {
        handlerButton.removeCallbacksAndMessages(null)
        Flic2Manager.getInstance().startScan(
            object : PairingCallback {
                override fun onConnected() {
                    LOG.info("Connected to a Flic button. Pairing now")
                }

                override fun onComplete(error: Int, errorSubCode: Int, button: Device?) {
                    // Error 0 is success. Errors 4 and 5 go to CAN_NOT_FIND_ANY, which can retry
                    // the scan; every other error goes straight to CONNECT_FAILED.
                    if (error == 0) {
                        LOG.info("Paired successfully with a Flic button")
                        changeState(BleButtonState.BUTTON_CONNECTED)
                    } else {
                        val reason = Flic2Manager.errorCodeToString(error)
                        LOG.info("Failed to connect to a Flic button - $reason")
                        when(error) {
                            4, 5 ->
                                changeState(BleButtonState.BUTTON_CAN_NOT_FIND_ANY)
                            else ->
                                changeState(BleButtonState.BUTTON_CONNECT_FAILED)

                        }
                    }
                }

                override fun onDiscovered(deviceId: String) {
                    // Saving the address before CONNECTING lets getConnectedButton resolve this
                    // device inside doChangeButtonState.
                    buttonAddress = deviceId
                    LOG.info("Found a Flic button. Trying to connect")
                    changeState(BleButtonState.BUTTON_CONNECTING)
                }

                override fun onDiscoveredAlreadyPairedButton(button: Device) {
                    LOG.info("Already paired with a Flic button")
                    LOG.info(button.connectionState.toString())
                    // Only an already-paired button in connection state 0 is picked up; in other
                    // states this callback only logs.
                    if (button.connectionState == 0) {
                        buttonAddress = button.bdAddr
                        changeState(BleButtonState.BUTTON_CONNECTING)
                    }
                }
            }
        )
    }

    /**
     * Debounces the UI refresh: each call cancels the pending post and reposts it 500 ms later, so
     * a burst of transitions produces one buttonUpdateUI per listener.
     */
    private fun updateUI() {
        handlerUI.run {
            removeCallbacks(runnableUpdateUI)
            postDelayed(runnableUpdateUI, DELAY_BEFORE_CONNECTING_ATTEMPT)
        }
    }

    /**
     * Posted with the back-off delay after a disconnect to begin a new connection attempt.
     */
    private val runnableStartWorkWithButton = Runnable {
        changeState(BleButtonState.BUTTON_CONNECTING)
    }

    /**
     * Timeout check for a connection attempt. If, after the back-off delay, the button has
     * vanished or is still in state 0 or 1, the attempt counts as failed. Any other state
     * re-enters CONNECTING, which moves states 2 and 3 on to CONNECTED.
     */
    private val runnableConnectWithButton = Runnable {
        val flicButton = getConnectedButton()
        if (flicButton != null) {
            when (flicButton.connectionState) {
                0, 1 -> {
                    changeState(BleButtonState.BUTTON_CONNECT_FAILED)
                }
                else -> {
                    changeState(BleButtonState.BUTTON_CONNECTING)
                }
            }
        } else {
            changeState(BleButtonState.BUTTON_CONNECT_FAILED)
        }
    }

    private val runnableUpdateUI = Runnable {
        notifyUpdateUI()
    }

    /**
     * Runs on the main looper because every click match posts it through handlerUI.
     */
    private val runnableActivateAlarm = Runnable {
        AppContext.getInstance().alarmController.triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceSafeClick)
    }

    /**
     * Compares by identity, so the same listener object is never stored twice.
     */
    override fun addListener(listener: BleButtonListener) {
        listeners
            .firstOrNull { it.get() != null && it.get() === listener }
            ?.also { return }

        listeners.add(WeakReference(listener))
    }

    override fun beepButtonOff() {
    }

    override fun beepButtonOn(keepOn: Boolean) {
    }

    override fun buzzButton() {
    }

    /**
     * Detaches from the remembered button only when buttons is non-empty. The synchronous CLEAR then
     * detaches from every listed button and empties the list.
     */
    override fun clear() {
        Flic2Manager.getInstance()
            .run {
                stopScan()
                if (buttons.isNotEmpty()) {
                    getConnectedButton()
                        ?.let { button ->
                            button.removeListener(flicButtonListener)
                            forgetButton(button)
                        }
                }
            }
        changeState(BleButtonState.BUTTON_CLEAR, false)
    }

    /**
     * buttonState is written before the when, so any nested changeState(..., false) sees this
     * state as its previous one. Example: CONNECT_FAILED reached from CONNECTED goes synchronously
     * to FAILED_NO_NEED_RESET, which then moves to DISCONNECTED. Because that previous state is
     * FAILED_NO_NEED_RESET, DISCONNECTED schedules no reconnect.
     */
    override fun doChangeButtonState(newButtonState: BleButtonState) {
        val prevBleButtonStatus = FlicManager.buttonState
        LOG.info("changeState, newBleButtonStatus:$newButtonState, prevBleButtonStatus:$prevBleButtonStatus")

        val manager = Flic2Manager.getInstance()
        val flicButton = getConnectedButton()
        FlicManager.buttonState = newButtonState
        when (newButtonState) {

            // On success it attaches the callback, tells listeners and clears any disconnect
            // notification. It saves the address, class name and manager type so later starts
            // reconnect to this button, and resets the add-new flag, the scan count and the
            // back-off base. A null button here means the address does not resolve, which is
            // treated as a failed connection.
            BleButtonState.BUTTON_CONNECTED  -> {
                if (flicButton != null) {
                    addButton(flicButton)
                    notifyButtonConnected(addNewBleButton)
                    cancelDisconnectedButtonNotification()
                    userSettings.apply {
                        putString(context.getString(R.string.key_last_connected_safe_click), buttonAddress)
                        putString(context.getString(R.string.key_last_connected_safe_click_classname), flicButton.javaClass.simpleName)
                        putString(context.getString(R.string.key_last_connected_safe_click_manager), ButtonManagerType.FlicManager.name)
                    }
                    addNewBleButton = false
                    scanAttempts = 0
                    timeOfTheFirstDisconnect = null
                    showConnectedButtonNotification(newButtonState, false)
                } else {
                    changeState(BleButtonState.BUTTON_CONNECT_FAILED)
                }
            }

            BleButtonState.BUTTON_CONNECTING  -> {
                if (flicButton != null) {
                    when (flicButton.connectionState) {
                        // For states 0 and 1, the first attempt fixes the back-off base, then
                        // connect is issued and runnableConnectWithButton is queued as the timeout
                        // check. With no button, or in any other state, nothing is scheduled.
                        0, 1 -> {
                            if (timeOfTheFirstDisconnect == null) {
                                timeOfTheFirstDisconnect = System.currentTimeMillis()
                            }
                            flicButton.connect()
                            flicButton.addListener(flicButtonListener)
                            LOG.info("Trying to connect to FlicButton.")
                            handlerButton.postDelayed(runnableConnectWithButton, getDelayBeforeReconnect())
                        }
                        2, 3 -> {
                            changeState(BleButtonState.BUTTON_CONNECTED)
                        }
                    }
                }
            }

            // NOT_USED and CLEAR both detach the callback from every button the library lists and
            // empty that list. NOT_USED reports not-connected to listeners, while CLEAR only
            // removes the notification.
            BleButtonState.BUTTON_NOT_USED, BleButtonState.BUTTON_CLEAR  -> {
                val buttons = manager.buttons
                for (button in buttons) {
                    button.removeListener(flicButtonListener)
                }
                manager.buttons.clear()
                scanAttempts = 0
                if (newButtonState == BleButtonState.BUTTON_NOT_USED) {
                    notifyButtonNotConnected(addNewBleButton)
                } else {
                    cancelDisconnectedButtonNotification()
                }
            }

            BleButtonState.BUTTON_SCAN -> {
                // A scan started after CAN_NOT_FIND_ANY counts as a retry; any other previous
                // state starts counting again at 1.
                scanAttempts = if (prevBleButtonStatus != BleButtonState.BUTTON_CAN_NOT_FIND_ANY) {
                    1
                } else {
                    scanAttempts+1
                }
                LOG.info("scanAttempts:$scanAttempts")
                startScanning()
            }

            BleButtonState.BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON -> {
                // A known button is connected directly and the click-pattern state is reset before
                // CONNECTING; with no known button this falls back to a fresh scan.
                if (flicButton != null) {
                    flicButton.connect()
                    buttonAddress = flicButton.bdAddr
                    cancelWorkWithButtonPattern()
                    changeState(BleButtonState.BUTTON_CONNECTING)
                } else {
                    changeState(BleButtonState.BUTTON_SCAN)
                }
            }

            BleButtonState.BUTTON_CONNECT_FAILED -> {
                notifyButtonNotConnected(addNewBleButton)
                //Если ещё ни разу не подключались, то нет смысла исследовать проблемы с соединением.
                if (haveWeTriedWorkWithPreviousConnectedButton() || flicButton != null) {
                    when(prevBleButtonStatus) {
                        BleButtonState.BUTTON_CONNECTED, BleButtonState.BUTTON_CONNECTING -> {
                            notifyButtonOutOfRange()
                            changeState(BleButtonState.BUTTON_FAILED_NO_NEED_RESET, false)
                            updateUI()
                            return
                        }
                        else -> {
                            changeState(BleButtonState.BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON, false)
                            updateUI()
                            return
                        }
                    }
                }
                changeState(BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT)
            }

            BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT -> {
                showDisconnectedButtonNotification(newButtonState, false)
            }

            BleButtonState.BUTTON_FAILED_NO_NEED_RESET -> {
                when {
                    // With a former button, the notification is shown before dropping to
                    // DISCONNECTED; without one, the safe-click option is switched off. Either
                    // way, listeners receive the NoNeedReset failure.
                    haveWeTriedWorkWithPreviousConnectedButton() -> {
                        showDisconnectedButtonNotification(newButtonState, false)
                        //После показа нотификейшена состояние можно делать как просто потеряли соединение.
                        changeState(BleButtonState.BUTTON_DISCONNECTED, false)
                    }
                    else -> {
                        disableButtonOption()
                    }
                }
                notifyButtonConnectionFailed(addNewBleButton, BleFailedReason.NoNeedReset)
            }

            BleButtonState.BUTTON_DISCONNECTED -> {
                // Coming from FAILED_NO_NEED_RESET, no reconnect is scheduled. Otherwise the first
                // disconnect sets the back-off base, the callback is detached and
                // runnableStartWorkWithButton is queued after getDelayBeforeReconnect.
                if (prevBleButtonStatus != BleButtonState.BUTTON_FAILED_NO_NEED_RESET) {
                    if (timeOfTheFirstDisconnect == null) {
                        timeOfTheFirstDisconnect = System.currentTimeMillis()
                    }
                    flicButton?.removeListener(flicButtonListener)
                    handlerButton.postDelayed(runnableStartWorkWithButton, getDelayBeforeReconnect())
                }
            }

            BleButtonState.BUTTON_BT_OFF ->  {
                notifyButtonNotConnected(addNewBleButton)
                showDisconnectedButtonNotification(BleButtonState.BUTTON_BT_OFF, false)
            }

            BleButtonState.BUTTON_CAN_NOT_FIND_ANY -> {
                // stopScan runs before deciding between another scan and giving up.
                manager.stopScan()
                // Trace: SCAN from a fresh state sets the count to 1, and each failed scan comes
                // here and returns to SCAN, which adds one. So after the fifth failed scan, with
                // scanAttempts at 5, scanning gives up with CONNECT_FAILED.
                if (scanAttempts == 5) {
                    changeState(BleButtonState.BUTTON_CONNECT_FAILED)
                } else {
                    changeState(BleButtonState.BUTTON_SCAN)
                }
            }
            else -> {
            }
        }
        // Every transition, nested ones included, ends with a debounced UI refresh.
        updateUI()
    }


    override fun getButtonBatteryLevel(): Int {
        val flicButton = getConnectedButton()
        // -1 means no button or no battery level is available.
        return flicButton?.lastKnownBatteryLevel?.percent ?: -1
    }

    override fun getButtonConnectedString(): CharSequence {
        return context.getText(R.string.safeclickGen3IsConnectedLabel)
    }

    override fun getButtonState(): BleButtonState {
        return FlicManager.buttonState
    }

    override fun getButtonType(): Int {
        return R.string.flicmanager
    }

    /**
     * Picks one of five drawables by splitting the range above the user's battery limit into four
     * equal bands; 0 means no drawable. Example with the default limit of 60: the gradient is 10,
     * so 60% or less gives battery_0, 65% gives battery_25, 85% gives battery_75 and 95% gives
     * battery_100.
     */
    override fun getDrawableBatteryLevel(): Int {
        val flicButton = getConnectedButton()
        return if (flicButton != null && isButtonConnected() && getButtonBatteryLevel() > -1) {
            val batteryInfo = flicButton.lastKnownBatteryLevel!!
            val batteryLimit = userSettings.getInt("BLEBUTTON_BATTERYLIMIT", 60)
            val gradient = (100 - batteryLimit) / 4f
            when {
                batteryInfo.percent <= batteryLimit -> R.drawable.safeclick_battery_0
                batteryInfo.percent.toFloat() <= batteryLimit.toFloat() + gradient -> R.drawable.safeclick_battery_25
                batteryInfo.percent.toFloat() <= batteryLimit.toFloat() + 2 * gradient -> R.drawable.safeclick_battery_50
                batteryInfo.percent.toFloat() <= batteryLimit.toFloat() + 3 * gradient -> R.drawable.safeclick_battery_75
                else -> R.drawable.safeclick_battery_100
            }
        } else {
            0
        }
    }

    override fun getNotFoundConnectInstruction(): String {
        return context.getString(R.string.flic_not_found_to_connect_instruction)
    }

    /**
     * True only when no new button is being added and an address is already known, whether from
     * settings or from a discovery.
     */
    override fun haveWeTriedWorkWithPreviousConnectedButton(): Boolean {
        //если ранее был подключен и сейчас ещё не
        return !addNewBleButton && buttonAddress.isNotEmpty()
    }

    /**
     * Chooses the first state. Nothing happens without BLE support, and with safe-click off the
     * state goes to NOT_USED. With Bluetooth off, the user is only asked to enable it and no state
     * is set. Otherwise a new button is scanned for, unless FlicManager was the last manager and
     * an address is saved, in which case that button is connected.
     */
    override fun initializeButtonAndConnect(addNewButton: Boolean) {
        LOG.info("initializeButtonAndConnect, addNewButton:$addNewButton")
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LOG.info("initializeButtonAndConnect, this device does not support bluetooth le")
            return;
        }

        val isSafeClickOn = userSettings.getBoolean(context.getString(R.string.key_safe_click), false)
        LOG.info("initializeButtonAndConnect, isSafeClickOn is $isSafeClickOn")
        addNewBleButton = addNewButton
        if (isSafeClickOn) {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                LOG.info("initializeButtonAndConnect, bluetooth is disabled")
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(enableBtIntent)
            } else {
                val manager = userSettings.getString(context.getString(R.string.key_last_connected_safe_click_manager), null)
                if (manager == null || manager.isEmpty()) { // если NULL, значит ранее кнопка не была подключена
                    changeState(BleButtonState.BUTTON_SCAN, true)
                } else {
                    if (ButtonManagerType.valueOf(manager) != ButtonManagerType.FlicManager) {
                        LOG.info("initializeButtonAndConnect, scanning for new button")
                        changeState(BleButtonState.BUTTON_SCAN, true)
                    } else {
                        //если ранее подключали Flic кнопку
                        if (buttonAddress.isNotEmpty()) {
                            //коннектимся к сохраненной кнопке
                            LOG.info("initializeButtonAndConnect, scanning for previously connected button")
                            changeState(BleButtonState.BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON, true)
                        } else {
                            //если ранее не подключались (но теля полей с lib и id существует а у ID нет значения)
                            changeState(BleButtonState.BUTTON_SCAN, true)
                        }
                    }
                }
            }
        } else {
            changeState(BleButtonState.BUTTON_NOT_USED, true)
        }

    }

    override fun isButtonClickPatternSupported(): Boolean {
        return true
    }

    /**
     * States 2 and 3 count as connected; a missing address or an unknown device counts as not
     * connected.
     */
    override fun isButtonConnected(): Boolean {
        val flicButton = getConnectedButton()
        return flicButton != null && (flicButton.connectionState == 3
                || flicButton.connectionState == 2)
    }

    override fun isFindButtonSupported(): Boolean {
        return false
    }

    /**
     * Removing while iterating is allowed because the CopyOnWriteArrayList iterator walks a
     * snapshot.
     */
    override fun removeListener(listener: BleButtonListener) {
        //removing null here insured by notifyXXX functions
        listeners.forEach {
            if (it.get() != null && it.get() == listener) {
                listeners.remove(it)
            }
        }
    }

    override fun requestUpdateButtonBatteryLevel() {
    }

    override fun showConnectedButtonNotification(bleButtonState: BleButtonState, withDelay: Boolean) {
        // With withDelay nothing is shown now: any earlier delayed show is removed, and the
        // state's value is sent to handlerUI as arg1 after BLEBUTTON_RECONNECT_BEEPLIMIT seconds
        // (default 15, so 15000 ms). Without it, the notification is shown at once.
        if (withDelay) {
            val delay = TimeUnit.SECONDS.toMillis(userSettings.getInt("BLEBUTTON_RECONNECT_BEEPLIMIT", 15).toLong())
            LOG.info("showButtonConnectedNotification runnable postDelayed,bleButtonState:$bleButtonState,millis:$delay")

            handlerUI.removeMessages(ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION)
            handlerUI.sendMessageDelayed(Message.obtain(handlerUI, ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION, bleButtonState.value, 0), delay)
            return
        }

        // Skipping a repeat keeps the same state from sounding the notification twice; a different
        // state replaces it under the shared id 101.
        if (isNotificationVisible && buttonStateForVisibleNotification == bleButtonState) {
            LOG.info("!showButtonConnectedNotification,bleButtonState:$bleButtonState,isNotificationVisible:$isNotificationVisible,buttonStateForVisibleNotification:$buttonStateForVisibleNotification")
            return
        }
        LOG.info("showButtonConnectedNotification,bleButtonState:$bleButtonState")
        Log.d("FlicManager", "showButtonConnectedNotification,bleButtonState:$bleButtonState")

        val notifyIntent = Intent(context, MainActivity::class.java)
        // The package name serves as the notification channel id.
        val channel = AppContext.getInstance().packageName
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.notification_icon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(context, R.color.primary))
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        builder.setSound(defaultSoundUri)
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)

        if (bleButtonState == BleButtonState.BUTTON_CONNECTED) {
            notifyIntent.action = ButtonManager.BLE_BUTTON_CONNECTED
        }

        val title = context.getString(R.string.app_name)
        val text = context.getString(R.string.safeclickGen3IsConnectedLabel)
        builder.setContentTitle(title)
        builder.setContentText(text)
        // FLAG_IMMUTABLE is passed on Android 12 and later, which require a mutability flag on
        // every PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, notifyIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )
        builder.setContentIntent(pendingIntent)
        // On NullPointerException the visible flag and the recorded state keep their old values,
        // so a later call tries again.
        try {
            val notification = builder.build()
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(101, notification)
            isNotificationVisible = true
            buttonStateForVisibleNotification = bleButtonState
        } catch (ex: NullPointerException) {
            LOG.error("NullPointerException in during of showButtonConnectedNotification,ex:", ex)
        }
    }

    override fun showDisconnectedButtonNotification(bleButtonState: BleButtonState, withDelay: Boolean) {
        // Follows the same delay and duplicate rules as showConnectedButtonNotification; only the
        // text and the intent action depend on the state.
        if (withDelay) {
            val delay = TimeUnit.SECONDS.toMillis(userSettings.getInt("BLEBUTTON_RECONNECT_BEEPLIMIT", 15).toLong())
            LOG.info("showButtonDisconnectedNotification runnable postDelayed,bleButtonState:$bleButtonState,millis:$delay")
            handlerUI.removeMessages(ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION)
            handlerUI.sendMessageDelayed(Message.obtain(handlerUI, ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION, bleButtonState.value, 0), delay)
            return
        }

        if (isNotificationVisible && buttonStateForVisibleNotification == bleButtonState) {
            LOG.info("!showButtonDisconnectedNotification,bleButtonState:$bleButtonState,isNotificationVisible:$isNotificationVisible,buttonStateForVisibleNotification:$buttonStateForVisibleNotification")
            return
        }
        LOG.info("showSafeclickDisconnectedNotification,safeClickState:$bleButtonState")
        Log.d("FlicManager", "showDisconnectedSafeClickNotification,safeClickState:$bleButtonState")

        val notifyIntent = Intent(context, MainActivity::class.java)
        val channel = AppContext.getInstance().packageName
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.notification_icon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(context, R.color.primary))
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        builder.setSound(defaultSoundUri)
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)

        if (bleButtonState == BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT) {
            notifyIntent.action = ButtonManager.BLE_BUTTON_NOT_FOUND_TO_CONNECT
            val title = context.getString(R.string.safeclick_not_found_to_connect)
            val text = getNotFoundConnectInstruction()
            builder.setContentTitle(title)
            builder.setContentText(text)
        } else {
            // Bluetooth off reuses the not-found action with its own text; any other state shows
            // the connection-lost text with no action.
            if (bleButtonState == BleButtonState.BUTTON_BT_OFF) {
                notifyIntent.action = ButtonManager.BLE_BUTTON_NOT_FOUND_TO_CONNECT
                val title = context.getString(R.string.safeclick_not_found_to_connect)
                val text = context.getString(R.string.safeclick_bt_off)
                builder.setContentTitle(title)
                builder.setContentText(text)
            } else {
                val title = context.getString(R.string.app_name)
                val text = context.getString(R.string.safeclick_connection_lost)
                builder.setContentTitle(title)
                builder.setContentText(text)
            }
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, notifyIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )
        builder.setContentIntent(pendingIntent)
        try {
            val notification = builder.build()
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(101, notification)
            isNotificationVisible = true
            buttonStateForVisibleNotification = bleButtonState
        } catch (ex: NullPointerException) {
            LOG.error("NullPointerException in during of showButtonDisconnectedNotification,ex:", ex)
        }
    }

    /**
     * Static state shared by all instances and by the timer classes, which reset the click fields
     * directly.
     */
    companion object {

        const val TAG = "FlicManager"

        private const val DELAY_BEFORE_CONNECTING_ATTEMPT: Long = 500


        /**
         * True while a new button is being added; cleared on a successful connection.
         */
        private var addNewBleButton: Boolean = false

        /**
         * Hardware address of the current button; empty means none is known.
         */
        private lateinit var buttonAddress: String

        private lateinit var buttonState: BleButtonState

        private lateinit var context: Context

        /**
         * Main-looper handler for listener callbacks, the alarm trigger, UI refreshes and delayed
         * notifications.
         */
        private val handlerUI: Handler = ButtonUIHandler(Looper.getMainLooper())

        private var flicButton: Device? = null

        private lateinit var flicButtonListener: DeviceCallbackAdapter

        /**
         * Together with buttonStateForVisibleNotification, records what notification 101 shows, so
         * repeats are skipped.
         */
        private var isNotificationVisible = false

        private var buttonStateForVisibleNotification = BleButtonState.BUTTON_NOT_USED

        private lateinit var handlerButton: Handler

        /**
         * Read from AppContext on each use, so it is always the settings of the current AppContext.
         */
        private val userSettings: PreferenceStore
            get() = AppContext.getInstance().preferenceStore

        /**
         * Number of scans in the current run of failures; scanning stops after the fifth one
         * fails.
         */
        private var scanAttempts: Int = 0

        /**
         * Weak, so a listener that is never removed can still be collected; cleared entries are
         * pruned by the notify functions.
         */
        private val listeners = CopyOnWriteArrayList<WeakReference<BleButtonListener>>()

        private lateinit var threadButton: HandlerThread

        /**
         * Set by the first disconnect or connect attempt; base of the back-off tiers. Cleared when a
         * button connects.
         */
        private var timeOfTheFirstDisconnect: Long? = null


        internal val LOG: AppLogger = AppLogger.forClass(javaClass)

        /**
         * Click-pattern state, written by the button callback and by the timers' onFinish; the
         * timers run on threadButton's looper.
         */
        internal var currentClickNumber = 0
        internal var longPressWaitTimer: NonUICountDownTimer? = null
        internal var tripleClickCounter = 0
        internal var tripleClickWaitTimer: NonUICountDownTimer? = null

    }

}
