/*
 * Closes FlicManager's triple-click window: when the wait period ends before three clicks add up,
 * onFinish zeroes the shared counter and nulls the timer, so later clicks open a new window.
 */
package com.obrazo.alarmnew.bluetooth.flic

import android.os.Looper
import com.obrazo.alarmnew.bluetooth.safeclick.helper.NonUICountDownTimer

internal class TripleClickWaitTimer(looper: Looper, millisInFuture: Long, countDownInterval: Long) :
        NonUICountDownTimer(looper, millisInFuture, countDownInterval) {

    override fun onFinish() {
        FlicManager.LOG.info("TripleClickTimer timeout, reseting ${FlicManager.tripleClickCounter} clicks")
        FlicManager.tripleClickCounter = 0
        FlicManager.tripleClickWaitTimer = null
    }

    override fun onTick(millisUntilFinished: Long) {
    }
}
