/*
 * Lock-screen alarm button: the activity shows over the keyguard with one square button. Holding
 * the button for a delay set in preferences triggers an alarm and opens MainActivity, while an
 * earlier release closes the activity. Touch handling on the UI thread and the press and close
 * timers on their own threads share pressDownTimer and longPressOccurred. A ten-second close timer
 * ends the screen if it is never touched. On the one matched manufacturer, a long click makes
 * release do nothing, and the screen closes on the next touch or when the press timer runs.
 */
package com.obrazo.alarmnew.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import eu.obrazo.skygdandroid.R;

import app.core.AppContext;

import java.util.Timer;
import java.util.TimerTask;

import alarm.controller.AlarmController;

import app.storage.PreferenceStore;

public class ObrazoLockActivity extends LoggingActivity {

    private PreferenceStore settings;
    private Timer pressDownTimer = null;
    private TimerTask pressDownTask = null;
    private boolean longPressOccurred = false;
    private Button activatorButton;
    private String manufacturer;
    private boolean motorolaDevice = false;
    private Long startTime;
    private TimerTask closeTask;
    /**
     * Created with the object and scheduled once in onCreate. After a touch cancels it, it cannot
     * be scheduled again, so the auto-close does not return for this instance.
     */
    private Timer closeTimer = new Timer("closeTimer");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings =AppContext.getInstance().getPreferenceStore();
        startTime = System.nanoTime();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_obrazo_lock);
        activatorButton = findViewById(R.id.screenactivatorbutton);
        manufacturer = Build.MANUFACTURER;

        if(manufacturer.toUpperCase().equals("MOTOROLA")) {
            motorolaDevice = true;
        }
        int width = getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams params = activatorButton.getLayoutParams();
        params.width = width;
        params.height = width;
        activatorButton.setLayoutParams(params);
        activatorButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logger.info("event action:" + event.getAction() + ",longPressOccured:" + longPressOccurred);
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // On the matched manufacturer, a touch after a long click ends the screen,
                    // standing in for the release that ACTION_UP ignored.
                    if(motorolaDevice && longPressOccurred) {
                        if(pressDownTimer!=null) {
                            pressDownTimer.cancel();
                            pressDownTimer=null;
                        }
                        closeTimer.cancel();
                        activatorButton.setBackgroundResource(R.drawable.obrazo);

                        Log.w("touchwiz", "timeout of lockscreen! calling finish() ...2");
                        finish();
                    }
                    // Cleared on each press. The long-click listener sets it again only if this
                    // press lasts long enough.
                    longPressOccurred = false;
                    closeTimer.cancel();
                    activatorButton.setBackgroundResource(R.drawable.obrazo_inv);
                    // Only one timer is pending at a time, so a repeated ACTION_DOWN does not
                    // schedule a second alarm.
                    if(pressDownTimer == null) {
                        pressDownTimer = new Timer("Press down timer");
                        pressDownTask = new TimerTask() {

                            @Override
                            public void run() {
                                logger.info("pressDownTimerTask run");
                                sendAlarmActivation();
                                // A cancelled Timer cannot be scheduled again, so it is dropped
                                // and the next ACTION_DOWN builds a new one. The field is read once,
                                // as the UI thread may set it to null meanwhile.
                                Timer timer = pressDownTimer;
                                if(timer!=null) {
                                    timer.cancel();
                                    pressDownTimer = null;
                                }

                                if(motorolaDevice && longPressOccurred) {
                                    closeTimer.cancel();
                                    Log.w("touchwiz", "timeout of lockscreen! calling finish() ...3");
                                    finish();
                                }
                            }
                        };
                        // The delay defaults to 1700 ms. Releasing at 1200 ms cancels the timer in
                        // ACTION_UP and closes the screen without an alarm; holding for 2000 ms
                        // lets run fire at 1700 ms and trigger the alarm.
                        pressDownTimer.schedule(pressDownTask, settings.getLong("LOCKSCREEN_ALARMTIME", 1700L));
                    }
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // On other devices, any release or cancel ends the screen, whether or not the
                    // alarm already fired. After a long click on the matched manufacturer, the
                    // pending timer is left running, so the alarm still fires after release.
                    if(!motorolaDevice || !longPressOccurred) {
                        if (pressDownTimer != null) {
                            pressDownTimer.cancel();
                            pressDownTimer = null;
                        }

                        closeTimer.cancel();
                        activatorButton.setBackgroundResource(R.drawable.obrazo);
                        Log.w("touchwiz", "timeout of lockscreen! calling finish() ...4");
                        finish();
                    }
                }
                // Returning false lets the view's own touch handling run, which is what detects
                // the long click.
                return false;
            }
        });
        activatorButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                logger.info("onLongClick is happened");
                longPressOccurred = true;
                return true;
            }
        });
        closeTask = new TimerTask() {

            @Override
            public void run() {
                logger.info("closeTask is happened");
                Log.w("touchwiz", "timeout of lockscreen! calling finish() ...5");
                finish();
            }
        };
        closeTimer.schedule(closeTask, 1000 * 10);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The power key event is consumed and not passed to the superclass.
        if(event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            Log.e("sosbutton", "KEYCODE_POWER!!!");
            logger.info("keycode power is pressed");
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Runs on the press timer's thread; it opens MainActivity and then triggers the alarm with the
     * lock-screen source.
     */
    private void sendAlarmActivation() {
        logger.info("sendAlarmActivationIntent");
        MainActivity.start(this);
        AppContext.getInstance().getAlarmController().triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceLockScreen);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen before the delay ends therefore sends no alarm.
        if(pressDownTimer!=null) {
            pressDownTimer.cancel();
            pressDownTimer=null;
        }
        Long endTime = System.nanoTime();
        // Nanoseconds to milliseconds: a difference of 2,500,000,000 ns logs 2500.
        Long timeDiff = (endTime - startTime) / 1000000;
        Log.e("sosbutton", "timeDiff: " + timeDiff + ",startTime:" + startTime);
        logger.info("timeDiff in onPause:" + timeDiff);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the idle image and clears the long-click flag, so a resumed screen behaves like
        // a fresh one.
        activatorButton.setBackgroundResource(R.drawable.obrazo);
        longPressOccurred = false;
        startTime = System.nanoTime();
    }
}
