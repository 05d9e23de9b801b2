/*
 * Shows a countdown to the safety timer end time stored under SAFETY_TIMER_TIMESTAMP, as hh:mm:ss
 * plus the formatted absolute end time, and lets the user cancel the timer with the stored access
 * code. onCreate reads the preference store and end time. onCreateView binds the views, the cancel
 * button and ReminderSwitches, and onViewCreated draws once. onResume starts a CountDownTimer that
 * redraws every second through updateUI, and onPause cancels it. Once the remaining time reaches
 * zero, updateUI runs the expiry steps and sets finished, so later calls return at once.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import app.core.AppContext;
import app.device.AppUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.concurrent.TimeUnit;

import app.storage.PreferenceStore;

/**
 * Safety timer countdown. When the timer runs down to zero, the set-on-server flag
 * is cleared in the settings.
 */
public class SafetyTimerCountdownFragment extends BaseFragment {

    private PreferenceStore preferences;
    private TextView countDownText;
    private TextView absoluteTimeText;
    /**
     * Epoch milliseconds, assigned only in onCreate, so a timestamp changed while this fragment
     * exists is not picked up.
     */
    private long endTimeMillis;
    /**
     * Created in onResume and set to null in onPause, so it is non-null only while the fragment is
     * resumed.
     */
    private CountDownTimer timer;
    /**
     * Latch that stops updateUI after expiry. onResume clears it, so the expiry steps run again on
     * each resume past the end time.
     */
    private boolean finished;
    private ReminderSwitches reminders;

    /**
     * With cancelable(false) and autoDismiss(false), only the button handlers close the dialog.
     * Cancel always dismisses; OK dismisses only after a matching code and otherwise keeps the
     * dialog open with the wrong-PIN text so the user can retry.
     */
    private void showAccessCodeDialog() {
        log.debug("cancelDelayedAlarm,show Dialog");
        new MaterialDialog.Builder(getActivity())
                .title(eu.obrazo.skygdandroid.R.string.enter_access_code)
                .widgetColor(ContextCompat.getColor(getActivity(), eu.obrazo.skygdandroid.R.color.accent))
                .contentColor(ContextCompat.getColor(getActivity(), eu.obrazo.skygdandroid.R.color.accent))
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                .input(null, null, this::focusDialogInput)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(false)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        log.debug("cancelDelayedAlarm,dialog negative button");
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Exact string equality against the stored code, which defaults to
                        // NOTVALID when none is stored, so stored 0123 does not match entered 123.
                        final String accessCode = preferences.getString("accesscode", "NOTVALID");
                        final String enteredAccessCode = dialog.getInputEditText().getText().toString();
                        boolean correctPin = accessCode.equals(enteredAccessCode);
                        if (correctPin) {
                            // try to cancel the alarm
                            // this can only work if the pin is entered exactly the same as in settings
                            log.debug("cancelDelayedAlarm action");
                            AppContext.getInstance().getSafetyTimerController().cancelTimer();
                            dialog.dismiss();
                        } else {
                            dialog.setContent(eu.obrazo.skygdandroid.R.string.WrongPin);
                            log.debug("cancelDelayedAlarm,dialog - WrongPin");
                        }
                    }
                })
                .show();
    }

    /**
     * Focuses the dialog's input field and asks the input method manager to show the keyboard for
     * it. requireActivity throws IllegalStateException if the fragment is no longer attached.
     */
    private void focusDialogInput(MaterialDialog dialog, CharSequence input) {
        dialog.getInputEditText().requestFocus();
        ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(dialog.getInputEditText(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Update UI with settings from preferences.
     */
    private void updateUI() {
        if (finished) {
            return;
        }

        log.debug("SafetyTimerFragment updateUI");

        // Absolute End Time
        absoluteTimeText.setText(AppUtils.formatDayTime(getContext(), endTimeMillis));

        // Countdown
        DateTime now = DateTime.now(DateTimeZone.UTC);
        // getMillis is epoch time in any zone, so UTC does not shift the difference. toSeconds
        // truncates: 3725500 ms gives 3725 s, which splits into 1 h, 125 s left, 2 min and 5 s,
        // shown as 01:02:05. Hours are not capped, so 90000 s shows 25:00:00.
        long remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(endTimeMillis - now.getMillis());
        long hoursRemaining = remainingSeconds / 3600;
        long secondsAfterHours = remainingSeconds - 3600 * hoursRemaining;
        long minutesRemaining = secondsAfterHours / 60;
        String text = String.format("%02d:%02d:%02d", hoursRemaining, minutesRemaining, secondsAfterHours - 60 * minutesRemaining);
        countDownText.setText(text);
        // At 300 seconds or less the text switches to the alert color.
        if (remainingSeconds <= TimeUnit.MINUTES.toSeconds(5)) {
            countDownText.setTextColor(ContextCompat.getColor(getActivity(), eu.obrazo.skygdandroid.R.color.alert_text_color));
        } else {
            countDownText.setTextColor(ContextCompat.getColor(getActivity(), eu.obrazo.skygdandroid.R.color.foreground_text_color));
        }

        // Timer Expired
        if (remainingSeconds <= 0) {
            // Clearing this flag also stops ReminderSwitches from rescheduling reminders when a
            // switch changes.
            preferences.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
            AppContext.getInstance().getSafetyTimerController().dismissNotification();
            finished = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("SafetyTimerFragment onCreate");

        preferences = AppContext.getInstance().getPreferenceStore();
        endTimeMillis = preferences.getLong("SAFETY_TIMER_TIMESTAMP");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        log.debug("SafetyTimerFragment onCreateView");

        View view = inflater.inflate(eu.obrazo.skygdandroid.R.layout.fragment_safety_timer, parent, false);
        countDownText = view.findViewById(eu.obrazo.skygdandroid.R.id.textViewCountDownTime);
        absoluteTimeText = view.findViewById(eu.obrazo.skygdandroid.R.id.textViewAbsoluteTime);

        final Button cancelButton = view.findViewById(eu.obrazo.skygdandroid.R.id.buttonCancelTimer);
        cancelButton.setEnabled(true);
        cancelButton.setClickable(true);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("SafetyTimerFragment press on button cancel");
                showAccessCodeDialog();
            }
        });

        // Must run after inflation because ReminderSwitches looks up its switches in this view.
        reminders = new ReminderSwitches(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.debug("SafetyTimerFragment onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        log.debug("SafetyTimerFragment onPause");

        // Stops the ticks so updateUI does not run while paused. onResume builds a fresh timer
        // from the current time.
        timer.cancel();
        timer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        log.debug("SafetyTimerFragment onResume");

        finished = false;
        // If the end time has already passed, the duration is zero or negative and
        // CountDownTimer.start calls onFinish at once, so updateUI still runs the expiry steps.
        long timerDuration = endTimeMillis - System.currentTimeMillis();
        // onFinish also calls updateUI, because CountDownTimer gives no tick once less than one
        // interval remains. This way the zero state is drawn and expiry is handled.
        timer = new CountDownTimer(timerDuration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateUI();
            }

            @Override
            public void onFinish() {
                updateUI();
            }
        };
        timer.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.debug("SafetyTimerFragment onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        log.debug("SafetyTimerFragment onViewCreated");

        // Fills both text views as soon as they are bound, before the resumed timer delivers its
        // first tick.
        updateUI();
    }

    /**
     * @return A new instance of this fragment.
     */
    public static SafetyTimerCountdownFragment newInstance() {
        return new SafetyTimerCountdownFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
