/*
 * Counts down on a Handler bound to the given looper. start fixes a stop time on the
 * elapsedRealtime clock and posts a runnable that calls onTick with the time left and reposts
 * itself until that time passes, then calls onFinish. start, cancel and the runnable share one
 * lock, so a queued tick that runs after cancel returns without calling anything.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A count down like android.os.CountDownTimer whose callbacks run on the given looper instead of
 * the thread that starts it: onTick every countDownInterval ms, then onFinish after
 * millisInFuture ms.
 */
public abstract class NonUICountDownTimer {

    private final long millisInFuture;

    private final long countDownInterval;

    private final Handler handler;

    private long stopTimeInFuture;

    private boolean cancelled;

    private final Runnable runnableTick = new Runnable() {
        @Override
        public void run() {
            synchronized (NonUICountDownTimer.this) {
                if (cancelled) {
                    return;
                }
                long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    onFinish();
                } else {
                    onTick(millisLeft);
                    // With 2500 ms left and a 1000 ms interval the next run waits 1000 ms; with
                    // 300 ms left it waits 300 ms, so the last run lands on the stop time and
                    // finishes.
                    handler.postDelayed(this, Math.min(millisLeft, countDownInterval));
                }
            }
        }
    };

    public NonUICountDownTimer(Looper looper, long millisInFuture, long countDownInterval) {
        this.handler = new Handler(looper);
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public synchronized final void cancel() {
        cancelled = true;
        handler.removeCallbacks(runnableTick);
    }

    public synchronized final NonUICountDownTimer start() {
        cancelled = false;
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        // Dropping any pending tick makes a second start restart the countdown rather than run two
        // chains.
        handler.removeCallbacks(runnableTick);
        handler.post(runnableTick);
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
