/*
 * Binds two reminder switches in a given view to the boolean preferences safety_timer_reminder_1
 * and safety_timer_reminder_5. The constructor loads each switch's checked state from the
 * preference store, defaulting to on, then attaches listeners that write each change back. After
 * writing, a listener asks the safety timer controller to reschedule reminders, but only while
 * SAFETY_TIMER_SET_ON_SERVER is true.
 */
package app.ui;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import app.core.AppContext;

import eu.obrazo.skygdandroid.R;

import app.storage.PreferenceStore;

public class ReminderSwitches {

    private SwitchCompat reminder1Switch;
    private SwitchCompat reminder5Switch;
    private Group remindersGroup;

    /**
     * Saves the choice. The reminders are rescheduled only while a safety timer is set on the
     * server; the 5-minute switch below follows the same rule.
     */
    private static void onReminder1Changed(
            PreferenceStore preferences, CompoundButton buttonView, boolean isChecked) {
        // Stored before the server-flag check, so the choice is kept even when no timer is active
        // on the server.
        preferences.putBoolean("safety_timer_reminder_1", isChecked);
        if (preferences.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false))
            AppContext.getInstance().getSafetyTimerController().scheduleReminders();
    }

    private static void onReminder5Changed(
            PreferenceStore preferences, CompoundButton buttonView, boolean isChecked) {
        preferences.putBoolean("safety_timer_reminder_5", isChecked);
        if (preferences.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false))
            AppContext.getInstance().getSafetyTimerController().scheduleReminders();
    }

    public ReminderSwitches(View root) {
        // The root must contain these IDs; otherwise findViewById returns null and the setChecked
        // calls below throw.
        reminder1Switch = root.findViewById(R.id.switchReminder1);
        reminder5Switch = root.findViewById(R.id.switchReminder5);
        remindersGroup = root.findViewById(R.id.groupReminders);

        // Initial state from the preferences
        // Note: Changing settings is done directly in the preferences
        final PreferenceStore preferences = AppContext.getInstance().getPreferenceStore();
        // States are set before the listeners are attached, so loading them does not call the
        // handlers and trigger a write or a reschedule.
        reminder1Switch.setChecked(preferences.getBoolean("safety_timer_reminder_1", true));
        reminder5Switch.setChecked(preferences.getBoolean("safety_timer_reminder_5", true));

        // Setup buttons
        reminder1Switch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onReminder1Changed(preferences, buttonView, isChecked));
        reminder5Switch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onReminder5Changed(preferences, buttonView, isChecked));
    }

}
