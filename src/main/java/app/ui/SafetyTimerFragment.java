/*
 * Lets the user set a safety timer with hours, minutes and a message, and starts it through
 * SafetyTimerController. The hours and minutes fields come from saved instance state, then stored
 * settings, then a one-hour default. Two NumberPickers keep them in step, and the minute range
 * depends on the hour. Without a last location or location permission, a warning dialog comes
 * first; its confirm callback stores the input, requests a beacon update and starts the timer.
 * From Android 12, onStart shows an error dialog when exact alarms cannot be scheduled, and
 * reporting that dialog leaves the screen.
 */
package app.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.dialog.ConfirmDialogFragment;
import app.dialog.ErrorDialogFragment;
import app.core.AppContext;
import app.location.LocationTracker;
import app.storage.PreferenceStore;

import alarm.controller.SafetyTimerController;

import com.google.android.material.textfield.TextInputEditText;
import com.obrazo.alarmnew.model.response.ErrorResponse;

import eu.obrazo.skygdandroid.R;

import java.util.Calendar;
import java.util.Locale;

public class SafetyTimerFragment extends BaseFragment
        implements ConfirmDialogFragment.ConfirmListener,
    ErrorDialogFragment.ErrorDialogListener{

    private static final String KEY_HOURS = "key_hours";
    private static final String KEY_MINUTES = "key_minutes";
    private static final String WARNING_LOCATION_DIALOG_TAG = "WARNING_LOCATION_DIALOG_TAG";
    private static final String CANNOT_SCHEDULE_EXACT_ALARMS_DIALOG_TAG = "CANNOT_SCHEDULE_EXACT_ALARMS_DIALOG_TAG";

    private PreferenceStore settings;
    private SafetyTimerController alarmScheduler;
    private LocationTracker locationSource;

    private TextInputEditText messageInput;
    private Button startButton;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    /**
     * Two-digit minute labels for the current hour, rebuilt by updateMinuteValues. The minutes
     * picker value is an index into this array, not the minute itself.
     */
    private String [] minuteValues;

    /**
     * Timer length: hours runs from 0 to 24, and minutes holds the numeric minute shown, not the
     * picker index.
     */
    private int hours;
    private int minutes;
    /**
     * Timer end in epoch milliseconds, computed in onConfirm.
     */
    private long endTimeMillis;

    private NumberPicker.OnValueChangeListener pickerListener = (picker, oldValue, newValue) -> {
        onPickerValueChanged(picker, oldValue, newValue);
    };
    private ReminderSwitches reminders;

    public static SafetyTimerFragment newInstance() {
        return new SafetyTimerFragment();
    }

    /**
     * An hour change rebuilds the minute labels first, which re-selects the old minute if the new
     * list has it, and then reads minutes back from the picker index. Going from 1 h 00 to 0 h
     * makes the list 01..59; 00 is not found, index 0 is chosen and minutes becomes 1.
     */
    private void onPickerValueChanged(final NumberPicker picker, final int oldVal, final int newVal) {
        if (picker == hoursPicker) {
            hours = hoursPicker.getValue();
            updateMinuteValues(hours);
            minutes = Integer.valueOf(minuteValues[minutesPicker.getValue()]);
        } else if (picker == minutesPicker) {
            minutes = Integer.valueOf(minuteValues[newVal]);
        }
        // Runs after every change, so a minute change also rebuilds the labels and points the
        // picker at that same minute again.
        updateMinuteValues(hours);
    }

    /**
     * Closes the soft keyboard on the Done action and reports it handled; any other action returns
     * false and gets default handling.
     */
    private boolean onMessageEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean result = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            final InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(),
                    0); // hide
            result = true;
        }
        return result;
    }

    /**
     * Shows the location warning when there is no last location or neither fine nor coarse
     * permission. Otherwise it calls onConfirm with the warning tag directly, so both paths start
     * the timer the same way.
     */
    private void onStartClicked(final View view) {
        log.log("SafetySetTimerFragment press button start timer");
        String message;
        if (locationSource.getLastLocation() != null
                && (locationSource.hasFineLocationPermission() || locationSource.hasCoarseLocationPermission())) {
            message = null;
        } else {
            message = getString(R.string.safety_timer_location_permissions);
        }
        if (message != null) {
            final ConfirmDialogFragment dialog =
                    ConfirmDialogFragment.newInstanceWithButtons(WARNING_LOCATION_DIALOG_TAG, message,
                            getString(R.string.safety_button_start), getString(R.string.cancel), true);
            dialog.setListener(this);
            // Shown in the activity's fragment manager, where onStart and onStop look it up by tag
            // to attach or detach this listener.
            dialog.show(getActivity().getSupportFragmentManager(), WARNING_LOCATION_DIALOG_TAG);
        } else {
            onConfirm(WARNING_LOCATION_DIALOG_TAG);
        }
    }

    /**
     * Rebuilds the minute labels for an hour. 0 h offers 01 to 59 so the timer is never zero, 24 h
     * offers only 00 so the total stays at most 24 hours, and any other hour offers 00 to 59. The
     * previous minute is selected again if the new list has it, else index 0. Going from 23 h 30
     * to 24 h leaves the single label 00, selected.
     */
    private void updateMinuteValues(final int hours) {
        // -1 marks the first call, when there is no list yet and the picker starts at index 0.
        // After that, the search uses the minutes field, not the old picker index.
        final int oldMinutes = minuteValues != null ? minutes : -1;
        switch (hours) {
            case 0:
                minuteValues = new String[59];
                for (int i = 1; i <= minuteValues.length; i++) {
                    minuteValues[i - 1] = String.format(Locale.getDefault(), "%02d", i);
                }
                break;
            case 24:
                minuteValues = new String[1];
                minuteValues[0] = "00";
                break;
            default:
                minuteValues = new String[60];
                for (int i = 0; i < minuteValues.length; i++) {
                    minuteValues[i] = String.format(Locale.getDefault(), "%02d", i);
                }
                break;
        }
        // Displayed values are cleared before the range changes and set again afterwards, because
        // NumberPicker rejects a displayed-values array shorter than its range. The range is set
        // before the index below, which setValue would otherwise clamp or wrap.
        minutesPicker.setDisplayedValues(null);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(minuteValues.length - 1);
        if (oldMinutes >= 0) {
            // try to calculate minutes picker value to minutes array index
            if (oldMinutes >= 0) {
                Log.d("TEST",
                        "oldValue:" + oldMinutes +
                                ",hours:" + hours +
                                ",minutes:" + minutes +
                                ",numberPickerMinutes.getValue():" +
                                minutesPicker.getValue() +
                                ",minutesPickerValues.length:" +
                                minuteValues.length);
                // Each list has at least one entry (59, 1 or 60), so the do-while can read index 0
                // before its first test.
                boolean found = false;
                int index = 0;
                do {
                    if (Integer.valueOf(minuteValues[index]) == oldMinutes) {
                        Log.d("TEST", "set number picker minutes value, index:" + index +
                                ",oldValue:" + oldMinutes);
                        minutesPicker.setValue(index);
                        found = true;
                        break;
                    }
                    index++;
                } while (index <= minuteValues.length - 1);
                if (!found) {
                    minutesPicker.setValue(0);
                }
            }
        } else {
            minutesPicker.setValue(0);
        }
        minutesPicker.setDisplayedValues(minuteValues);
    }

    @Override
    public void onCancelled(String tag) {

    }

    @Override
    public void onConfirm(final String tag) {
        // Only the location warning tag starts the timer; onStartClicked also calls this directly
        // with that tag.
        if (TextUtils.equals(tag, WARNING_LOCATION_DIALOG_TAG)) {
            log.log("onMessageDialogPositive location - start timer");
            final String message = messageInput.getText().toString();

            // The end time is the current time plus the chosen hours and minutes; 1 h 30 set at
            // 10:00 gives 11:30.
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, hours);
            calendar.add(Calendar.MINUTE, minutes);
            endTimeMillis = calendar.getTime().getTime();

            // onCreate reads these hours and minutes back on the next fresh start, and
            // onCreateView reads back the message.
            settings.putLong("SAFETY_TIMER_TIMESTAMP", endTimeMillis);
            settings.putInt("SAFETY_TIMER_HOURS", hours);
            settings.putInt("SAFETY_TIMER_MINUTES", minutes);
            settings.putString("SAFETY_TIMER_MESSAGE", messageInput.getText().toString());
            final Location location = locationSource.getLastLocation();
            // The beacon update needs a location, so it is skipped when none is known; the timer
            // still starts.
            if (location != null) {
                AppContext.getInstance().getBeaconUpdateTask().requestBeaconUpdate(location);
            }

            alarmScheduler.startTimer(endTimeMillis, message);
        }
    }

    /**
     * Reporting the exact-alarm error dialog leaves the screen through the back action; other tags
     * are ignored.
     */
    @Override
    public void onReport(String tag, String dialogMessage, ErrorResponse errorResponse) {
        if (TextUtils.equals(tag, CANNOT_SCHEDULE_EXACT_ALARMS_DIALOG_TAG)) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.log("SafetySetTimerFragment onCreate");

        settings = AppContext.getInstance().getPreferenceStore();
        alarmScheduler = AppContext.getInstance().getSafetyTimerController();
        locationSource = AppContext.getInstance().getLocationTracker();
        // Instance state takes priority over settings, so a recreated screen keeps picker changes
        // that were never started.
        if (savedInstanceState != null) {
            hours = savedInstanceState.getInt(KEY_HOURS);
            minutes = savedInstanceState.getInt(KEY_MINUTES);
        } else {
            hours = settings.getInt("SAFETY_TIMER_HOURS", -1);
            minutes = settings.getInt("SAFETY_TIMER_MINUTES", -1);
            // A negative stored hour means no timer was ever stored, so the default is 1 h 00.
            if (hours < 0) {
                hours = 1;
                minutes = 0;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                   final Bundle savedInstanceState) {
        log.log("SafetySetTimerFragment onCreateView");
        final View view =
                inflater.inflate(R.layout.fragment_safety_set_timer, container, false);

        messageInput = view.findViewById(R.id.editTextMessage);
        startButton = view.findViewById(R.id.buttonStartTimer);
        hoursPicker = view.findViewById(R.id.numberPickerHours);
        minutesPicker = view.findViewById(R.id.numberPickerMinutes);
        // Hours run from 0 to 24 and are shown as two-digit labels; the 25-entry array matches
        // that range.
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(24);
        hoursPicker.setValue(hours);
        final String[] hoursPickerValues = new String[25];
        for (int i = hoursPicker.getMinValue(); i <= hoursPicker.getMaxValue(); i++) {
            hoursPickerValues[i] = String.format(Locale.getDefault(),"%02d", i);
        }
        hoursPicker.setDisplayedValues(hoursPickerValues);

        updateMinuteValues(hours);

        messageInput.setOnEditorActionListener(
                (v, actionId, event) -> onMessageEditorAction(v, actionId, event));

        minutesPicker.setOnValueChangedListener(pickerListener);
        hoursPicker.setOnValueChangedListener(pickerListener);

        startButton.setOnClickListener(v -> onStartClicked(v));

        // Only a fresh start loads the stored message; after recreation the EditText restores its
        // own text.
        if (savedInstanceState == null) {
            messageInput.setText(settings.getString("SAFETY_TIMER_MESSAGE"));
        }

        // The first call ran with no previous list and set index 0, so only this call selects the
        // restored minutes value.
        updateMinuteValues(hours);

        reminders = new ReminderSwitches(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.log("SafetySetTimerFragment onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        log.log("SafetySetTimerFragment onPause");
        if (getActivity() != null) {
            final InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        log.log("SafetySetTimerFragment onResume");
        log.log("onResume");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        log.log("SafetySetTimerFragment onSaveInstanceState");
        // Saves the field values, not picker indexes, so onCreate can use them as they are.
        outState.putInt(KEY_HOURS, hours);
        outState.putInt(KEY_MINUTES, minutes);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The location warning dialog, when present, gets this fragment as its listener again. onStop
        // sets it back to null.
        final Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag(WARNING_LOCATION_DIALOG_TAG);
        if (dialog != null) {
            final ConfirmDialogFragment confirmDialogFragment = (ConfirmDialogFragment) dialog;
            confirmDialogFragment.setListener(this);
        }
        // canScheduleExactAlarms exists only from Android 12 (API 31), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager;
            alarmManager = ContextCompat.getSystemService(requireContext(), AlarmManager.class);
            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                log.log("SafetySetTimerFragment cannot schedule exact alarms");
                // An error dialog still shown from before a restart only gets this fragment as its
                // listener again.
                final Fragment shownDialog = getActivity().getSupportFragmentManager().findFragmentByTag(CANNOT_SCHEDULE_EXACT_ALARMS_DIALOG_TAG);
                if (shownDialog != null) {
                    ((ErrorDialogFragment) shownDialog).setListener(this);
                    return;
                }
                // A new dialog is created only when none with this tag is shown, so coming back to
                // the screen several times does not stack copies.
                final ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(
                        CANNOT_SCHEDULE_EXACT_ALARMS_DIALOG_TAG, null,
                        getString(R.string.safety_timer_exact_alarm_error),
                        null, true);
                errorDialogFragment.setListener(this);
                errorDialogFragment.show(getActivity().getSupportFragmentManager(), CANNOT_SCHEDULE_EXACT_ALARMS_DIALOG_TAG);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        final Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag(WARNING_LOCATION_DIALOG_TAG);
        if (dialog != null) {
            final ConfirmDialogFragment confirmDialogFragment = (ConfirmDialogFragment) dialog;
            confirmDialogFragment.setListener(null);
        }
    }
}
