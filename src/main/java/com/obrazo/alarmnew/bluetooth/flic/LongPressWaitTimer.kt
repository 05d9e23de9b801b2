/*
 * Closes FlicManager's double-click-then-hold window: when the wait period ends without a hold,
 * onFinish zeroes the shared click count and drops the timer reference, so the next click starts
 * afresh.
 */
package com.obrazo.alarmnew.bluetooth.flic

import android.os.Looper
import com.obrazo.alarmnew.bluetooth.safeclick.helper.NonUICountDownTimer

internal class LongPressWaitTimer(looper: Looper, millisInFuture: Long, countDownInterval: Long) :
        NonUICountDownTimer(looper, millisInFuture, countDownInterval) {

    override fun onFinish() {
        FlicManager.LOG.info("DoubleClickAndHold timeout, resetting ${FlicManager.currentClickNumber} clicks")
        FlicManager.currentClickNumber = 0
        FlicManager.longPressWaitTimer = null
    }

    override fun onTick(millisUntilFinished: Long) {
    }
}
