/*
 * Builds the settings screen from an XML resource and keeps each preference in step with per-key
 * Setting records, which can hide or lock it, and with the PreferenceStore, which holds its value.
 * onAttach registers this fragment with the default SharedPreferences and the button manager
 * factory, onDetach undoes both, and every onResume reruns setupPreferences to reread values and
 * reinstall listeners. Safe-click pairing runs as a chain of dialogs whose confirm, cancel and
 * option callbacks are routed by tag string. The factory's BleButtonListener callbacks then report
 * connection results into updateButtonConnected and into the retry, progress and out-of-range
 * dialogs.
 */
package app.ui;

import app.core.AppContext;
import app.device.AppUtils;
import app.dialog.ConfirmDialogFragment;
import app.dialog.SingleChoiceWithImagesDialogFragment;
import app.location.LocationTracker;
import app.logging.AppLogger;
import app.storage.PreferenceStore;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.alarmnew.bluetooth.BleButtonListener;
import com.obrazo.alarmnew.bluetooth.BleFailedReason;
import com.obrazo.alarmnew.bluetooth.BluetoothHelper;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.ButtonManagerType;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.Setting;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.customview.ListPreferenceWithSummary;

import eu.obrazo.skygdandroid.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * PreferenceFragment for settings.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
                   BleButtonListener,
                   ConfirmDialogFragment.ConfirmListener,
                   SingleChoiceWithImagesDialogFragment.Listener {
    /**
     * Store for the values this screen reads and writes. It is assigned in onCreatePreferences, so
     * every method that reads it relies on the preferences having been created first.
     */
    private PreferenceStore appPreferences;
    /**
     * Out-of-range alert; showOutOfRangeDialog builds a new one only while this field is null.
     */
    private AlertDialog alertDialog;
    /**
     * Host callback set through setListener; every use checks for null, so the screen works
     * without a host listener.
     */
    private SettingsListener listener;
    /**
     * Progress dialog shown while a button manager connects; its Cancel button undoes the pairing,
     * and the connection callbacks dismiss it.
     */
    private ProgressDialog connectingDialog;
    /**
     * Non-null while the retry prompt is showing; both of its buttons reset it to null so that a
     * later failure can build a fresh prompt.
     */
    private MaterialDialog retryDialog;
    /**
     * Taken from AppContext on attach and may be null, which is why most button actions check it
     * first.
     */
    private ButtonManagerFactory buttonManagerFactory;
    /**
     * Handler bound to the looper of the thread that constructs the fragment; used to delay the
     * out-of-range dismissal and to defer starting a connection.
     */
    private Handler handler = new Handler();
    /**
     * Kept as one instance so that removeCallbacks cancels exactly the runnable that
     * showOutOfRangeDialog posted.
     */
    private Runnable dismissAlertRunnable = () -> dismissAlertDialog();
    private AppLogger logger = AppLogger.getLogger(this.getClass().getName());
    /**
     * Last button-manager selection dialog shown; onOptionSelected reads it to reach that dialog's
     * positive button.
     */
    private SingleChoiceWithImagesDialogFragment choiceDialog;

    /**
     * Applies a server Setting to a checkbox. When a record exists for the key, its bool value,
     * visibility and changeability replace the three passed defaults. The checked state comes from
     * the store under prefKey and falls back to that default, so a stored user choice wins over
     * the server value. A hidden preference is removed from the screen, and a visible one is
     * enabled only when it is changeable.
     */
    private void bindCheckBoxPreference(String key, CheckBoxPreference pref, String prefKey, boolean defaultValue, boolean defaultVisible,
            boolean defaultChangeable) {
        Setting setting = AppContext.getInstance().getLocationRepository().getSetting(key);

        if(setting !=null){
            defaultValue = setting.getBoolValue();
        }
        if(setting !=null){
            defaultVisible = setting.getVisible();
        }
        if(setting != null){
            defaultChangeable = setting.getChangeable();
        }

        // Example: with no stored value and a server bool of true the box is checked; a stored
        // false keeps it unchecked whatever the server says.
        pref.setChecked(appPreferences.getBoolean(prefKey, defaultValue));

        if(!defaultVisible) {
            getPreferenceScreen().removePreference(pref);
        }else {
            if(!defaultChangeable) {
            pref.setEnabled(false);
            } else {
                pref.setEnabled(true);
            }
        }
    }

    /**
     * Same visibility and enabling rule as bindCheckBoxPreference, but for a non-checkbox
     * preference and without touching its value. Without a Setting record the preference stays
     * visible and enabled.
     */
    private void bindPreference(String key, Preference pref) {
        Setting setting = AppContext.getInstance().getLocationRepository().getSetting(key);

        boolean defaultVisible = true, defaultChangeable = true;

        if(setting != null){
            defaultVisible = setting.getVisible();
        }
        if(setting != null){
            defaultChangeable = setting.getChangeable();
        }

        if(!defaultVisible){
            getPreferenceScreen().removePreference(pref);
        }else{
            if(!defaultChangeable){
                pref.setEnabled(false);
            }else{
                pref.setEnabled(true);
            }
        }
    }

    /**
     * A public no-argument constructor is required because the fragment manager recreates
     * fragments through it; hosts create instances with newInstance.
     */
    public SettingsFragment() {
    }

    /**
     * Runs through dismissAlertRunnable ten minutes after the out-of-range dialog is shown and
     * closes it only if it is still on screen; the field keeps its reference.
     */
    private void dismissAlertDialog() {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Shared failure path for the connection callbacks. It first closes any progress dialog and
     * then, if the fragment is still attached, unchecks the safe-click box. With manualReset set
     * it stops there without a prompt. Otherwise it shows a single retry prompt, or only logs if
     * one is already up. canReset is passed through to the retry attempt.
     */
    private void showRetryDialog(boolean canReset, boolean manualReset) {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }

        // The progress dialog is closed even when the fragment is detached; everything below needs
        // an attached fragment for findPreference, getString and the dialog builder.
        if (!isAdded() || isDetached() || getActivity() == null) {
            return;
        }

        final CheckBoxPreference safeClickButton = findPreference(getString(R.string.key_safe_click));
        safeClickButton.setChecked(false);

        logger.debug("Show the dialog Try again. onlyDismiss:" + manualReset);
        if (manualReset) {
            return;
        }

        // autoDismiss is off, so each button callback below dismisses the dialog itself and clears
        // retryDialog. Because the prompt is not cancelable, Back cannot close it and leave the
        // field set.
        if (retryDialog == null) {
            retryDialog = new MaterialDialog.Builder(getActivity())
                    .content(R.string.cannot_find_suitable_safeclick)
                    .positiveText(R.string.try_again)
                    .negativeText(R.string.cancel)
                    .cancelable(false)
                    .autoDismiss(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        // Cancel action for the progress dialog started by a retry: it unchecks
                        // the box, releases the assigned manager and marks the button as
                        // deliberately disconnected.
                        private void onRetryCancelled(CheckBoxPreference checkBox, DialogInterface dialogInterface, int which) {
                            checkBox.setChecked(false);
                            if (buttonManagerFactory != null) {
                                buttonManagerFactory.clearAssignedButtonManager();
                            }
                            updateButtonConnected(true);
                            dialogInterface.dismiss();
                        }

                        // Cancel only closes the prompt, because the box was already unchecked
                        // when the prompt was shown.
                        @Override
                        public void onNegative(MaterialDialog materialDialog) {
                            super.onNegative(materialDialog);

                            materialDialog.dismiss();
                            retryDialog = null;
                        }

                        // Try again releases the current assignment, shows a progress dialog and
                        // checks the box again before starting a new connection with the same
                        // canReset value. Without a factory nothing is retried and the prompt just
                        // closes.
                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            if (buttonManagerFactory != null) {
                                buttonManagerFactory.clearAssignedButtonManager();
                                updateButtonConnected(false);

                                connectingDialog = new ProgressDialog(getActivity());
                                connectingDialog.setMessage(getString(R.string.connectingsafeclick));
                                connectingDialog.setCancelable(false);
                                connectingDialog.setButton(
                                        DialogInterface.BUTTON_NEGATIVE,
                                        getString(android.R.string.cancel),
                                        (d, what) -> onRetryCancelled(safeClickButton, d, what));
                                connectingDialog.show();

                                safeClickButton.setChecked(true);
                                logger.debug("ObrazoSettingsUI in button onclick, " + "calling initializeSafeClickAndConnect, should I?: ");
                                // The connection result comes back later through the
                                // BleButtonListener callbacks, which close the progress dialog.
                                buttonManagerFactory.getCurrentManager().initializeButtonAndConnect(canReset);
                            }

                            super.onPositive(materialDialog);

                            materialDialog.dismiss();
                            retryDialog = null;
                        }
                    })
                    .build();
            retryDialog.show();
        } else {
            logger.debug("The dialog Try again is already shown.");
        }
    }

    /**
     * Turns a digit pattern into a readable label. Zeros are dropped, each remaining '1' becomes
     * the short-press word and any other digit becomes the long-press word, joined by commas.
     * Example: label X with pattern "102" reduces to "12" and yields X followed by (short, long)
     * in the localized words.
     */
    private String buildPatternLabel(String label, String pattern) {
        StringBuilder builder = new StringBuilder();
        builder.append(label);
        builder.append(" (");
        String s = pattern.replaceAll("0", "");
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '1') {
                builder.append(getString(R.string.short_str));
            } else {
                builder.append(getString(R.string.long_str));
            }
            if (i != len - 1) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    // PreferenceFragment
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        logger.debug("onCreatePreferences");

        appPreferences = AppContext.getInstance().getPreferenceStore();

        // Only inflates the screen; values and listeners are applied in setupPreferences from
        // onResume, so they are reread whenever the screen returns.
        addPreferencesFromResource(R.xml.settings);
    }

    // PreferenceFragment
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.debug("onAttach");
        // Paired with the unregistration in onDetach; between the two, this fragment hears every
        // change to the default SharedPreferences.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        buttonManagerFactory = AppContext.getInstance().getButtonManagerFactory();
        if (buttonManagerFactory != null) {
            // Adds this fragment as a BleButtonListener so that connection results reach the
            // callbacks near the end of the class.
            buttonManagerFactory.addListener(this);
        }
    }

    // PreferenceFragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
    }

    // PreferenceFragment
    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView");
        super.onDestroyView();
    }

    // PreferenceFragment
    @Override
    public void onDetach() {
        super.onDetach();
        logger.debug("onDetach");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        if (buttonManagerFactory != null) {
            buttonManagerFactory.removeListener(this);
        }
        // The out-of-range dialog's auto-dismiss is not left pending for a detached screen.
        handler.removeCallbacks(dismissAlertRunnable);
    }

    /**
     * Reapplies every preference from stored and server values and installs its handlers. It runs
     * on each onResume, and because each setter replaces the previous handler, repeated runs do
     * not stack listeners. It ends by refreshing the safe-click status.
     */
    private void setupPreferences() {
        Preference updateProfilePhotoButton = findPreference(getString(R.string.key_update_profile_photo));
        updateProfilePhotoButton.setOnPreferenceClickListener(this::onUpdateProfilePhotoClick);

        final CheckBoxPreference sendSmsButton = findPreference(getString(R.string.key_send_sms));
        // The lambda captures the checkbox so that the handler can read its state after the click
        // has toggled it.
        sendSmsButton.setOnPreferenceClickListener(p -> onSendSmsClick(sendSmsButton, p));

        CheckBoxPreference obrazoServiceCheckBox = findPreference(getString(R.string.key_obrazo_service));

        if (obrazoServiceCheckBox != null) {
            // The service switch uses the CONNECT_SERVICE server record and a default taken from
            // resources.
            bindCheckBoxPreference(
                    "CONNECT_SERVICE",
                    obrazoServiceCheckBox,
                    getString(R.string.key_obrazo_service),
                    getResources().getBoolean(R.bool.default_obrazo_service),
                    true,
                    true);
        }

        if (obrazoServiceCheckBox != null) {
            // The change handler can reject the change, which keeps the box checked while the
            // access-code dialog or timer warning is handled.
            obrazoServiceCheckBox.setOnPreferenceChangeListener(this::onObrazoServiceChange);
        }

        Preference changeUserButton = findPreference(getString(R.string.key_change_user));
        changeUserButton.setOnPreferenceClickListener(this::onChangeUserClick);

        CheckBoxPreference safeClickButton = findPreference(getString(R.string.key_safe_click));
        Preference addNewSafeClickButton = findPreference(getString(R.string.key_add_new_safe_click));

        // Safe-click handlers are installed only on devices that report Bluetooth Low Energy
        // support; elsewhere this class gives the two preferences no click or change behavior.
        if (BluetoothHelper.isBleSupported(getActivity())) {
            LocationTracker locationTracker = AppContext.getInstance().getLocationTracker();
            safeClickButton.setOnPreferenceChangeListener((p, v) -> onSafeClickToggle(locationTracker, p, v));
            addNewSafeClickButton.setOnPreferenceClickListener(p -> onAddNewSafeClick(locationTracker, p));
        }

        ListPreferenceWithSummary clickPatternPref = findPreference(getString(R.string.key_safe_click_pattern));

        if (clickPatternPref != null) {
            bindPreference("BUTTON_CLICKPATTERN", clickPatternPref);

            // The store holds a semicolon-separated list of pattern strings under
            // BUTTON_CLICKPATTERN, with a resource default. Only the first three patterns get
            // labels, while all of them become entry values.
            String patterns = appPreferences.getString("BUTTON_CLICKPATTERN",
                    getString(R.string.default_safe_click_patterns_list));
            String[] patternArray = patterns.split(";");
            CharSequence[] labels = new CharSequence[Math.min(3, patternArray.length)];
            Pattern pattern = Pattern.compile("[0-2]+");

            // Each pattern is labeled by case: "111" is a triple press, "200" is a long press, and
            // any other three-digit string of 0, 1 and 2 that is not "000" is a candidate
            // customised pattern. Anything else gets no label.
            for (int i = 0; i < patternArray.length && i < 3; i++) {
                CharSequence p = patternArray[i];
                if (TextUtils.equals(p, "111")) { // triple press
                    labels[i] = getString(R.string.triple_press);
                } else if (TextUtils.equals(p, "200")) { // long press
                    labels[i] = getString(R.string.long_press);
                } else if (p.length() == 3 && !p.equals("000") && pattern.matcher(p).matches()) {
                    // customised pattern
                    String modPattern = p.toString();
                    // After zeros are removed, the pattern is shown when it has at most one press,
                    // has no long press, or ends with its long press. A pattern whose long press
                    // comes earlier is shown only if it has no short press. Examples: "120"
                    // becomes "12" and is shown; "210" becomes "21" and gets no label; "220"
                    // becomes "22" and is shown.
                    modPattern = modPattern.replaceAll("0", "");
                    int longPressPos = modPattern.indexOf("2");
                    boolean showPattern = false;
                    if (modPattern.length() <= 1 || longPressPos < 0 || longPressPos >= modPattern.length() - 1) {
                        showPattern = true;
                    } else {
                        int pos = modPattern.indexOf("1");
                        if (pos < 0) {
                            showPattern = true;
                        }
                    }

                    if (showPattern) {
                        labels[i] = buildPatternLabel(getString(R.string.customized_activation), p.toString());
                    }
                }
            }

            clickPatternPref.setEntries(labels);
            clickPatternPref.setEntryValues(patternArray);

            // The stored selection is kept only if it is one of the listed patterns; otherwise the
            // first pattern is selected. Example: with the list "111;200;120", a stored "200" is
            // kept, while a stored "210" falls back to "111".
            String preference = appPreferences.getString(
                    getString(R.string.key_safe_click_pattern), getString(R.string.default_safe_click_pattern));
            boolean hasPreference = false;
            for (int i = 0; i < patternArray.length; i++) {
                if (patternArray[i].toString().equals(preference)) {
                    hasPreference = true;
                    break;
                }
            }

            if (hasPreference) {
                String valuepreference = appPreferences.getString(
                        getString(R.string.key_safe_click_pattern), getString(R.string.default_safe_click_pattern));
                clickPatternPref.setValue(valuepreference);
            } else {
                clickPatternPref.setValue(patternArray[0].toString());
            }
        }

        CheckBoxPreference powerSavePref = findPreference(getString(R.string.key_power_save));
        if (powerSavePref != null) {
            bindCheckBoxPreference(
                    "POWERSAVE",
                    powerSavePref,
                    getString(R.string.key_power_save),
                    getResources().getBoolean(R.bool.default_power_save),
                    true,
                    true);
        }
        // When the power-save checkbox is not found, its whole category is removed so that the
        // start and stop rows are not left behind.
        if (powerSavePref == null) {
            PreferenceCategory cat =
                    findPreference(getString(R.string.key_power_save_category));
            if (cat != null) {
                getPreferenceScreen().removePreference(cat);
            }
        } else {
            Preference startPref = findPreference(getString(R.string.key_power_save_start));
            Preference stopPref = findPreference(getString(R.string.key_power_save_stop));

            // Stored list position of the power-save mode: 0 is off, 1 is on, 2 is on during a
            // time interval. The start and stop times each default to 0 and matter only for
            // position 2.
            int selection = appPreferences.getInt(getString(R.string.key_power_save_enabled_list_position), 0);
            int startHour = appPreferences.getInt(getString(R.string.key_power_save_start_hour), 0);
            int startMinute = appPreferences.getInt(getString(R.string.key_power_save_start_minute), 0);
            int stopHour = appPreferences.getInt(getString(R.string.key_power_save_stop_hour), 0);
            int stopMinute = appPreferences.getInt(getString(R.string.key_power_save_stop_minute), 0);

            // Times are zero-padded to two digits, so hour 7 and minute 5 show as 07:05.
            startPref.setSummary(String.format("%02d:%02d", startHour, startMinute));
            stopPref.setSummary(String.format("%02d:%02d", stopHour, stopMinute));
            // Start and stop are editable only in the interval mode, which is position 2 or above.
            startPref.setEnabled(selection > 1);
            stopPref.setEnabled(selection > 1);

            // A position outside 0 to 2 leaves the summary as it was.
            switch (selection) {
                case 0:
                    powerSavePref.setSummary(R.string.off);
                    break;
                case 1:
                    powerSavePref.setSummary(R.string.on);
                    break;
                case 2:
                    powerSavePref.setSummary(R.string.on_with_time_interval);
                    break;
            }

            // A click opens the mode dialog, and the selection made there sets the checked state,
            // the summary and the enabling of both time rows.
            powerSavePref.setOnPreferenceClickListener(
                    p -> showPowerSaveModeDialog(powerSavePref, startPref, stopPref, p));
            startPref.setOnPreferenceClickListener(p -> onPowerSaveStartClick(startPref, p));
            stopPref.setOnPreferenceClickListener(p -> onPowerSaveStopClick(stopPref, p));
        }

        CheckBoxPreference hideLogosCheckBox =
                findPreference(getString(R.string.key_hide_alarm_logos));
        if (hideLogosCheckBox != null) {
            bindCheckBoxPreference(
                    "HIDE_ALARM_LOGOS",
                    hideLogosCheckBox,
                    getString(R.string.key_hide_alarm_logos),
                    false,
                    true,
                    true);
        }
        // Refreshes the safe-click summary and checked state from the current manager's connection
        // status.
        if (buttonManagerFactory != null) {
            updateButtonConnected(false);
        }
    }

    // preference click handler
    private boolean onUpdateProfilePhotoClick(Preference preference) {
        // Forwards the click to the host, if one is set.
        if (listener != null) {
            listener.onPhotoClick();
        }
        return true;
    }

    // preference click handler
    private boolean onSendSmsClick(CheckBoxPreference sendSmsCheckbox, Preference preference) {
        // By the time a click listener runs, the checkbox has already toggled, so a checked state
        // means it was just switched on and needs confirmation. If the user declines, onCancelled
        // unchecks it again.
        if (sendSmsCheckbox.isChecked()) {
            ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance("SEND_SMS_WARNING_DIALOG",
                    getString(R.string.send_sms_setting), getString(R.string.send_sms_setting_message), getString(R.string.ok),
                    getString(R.string.no_button_text), true);
            confirmDialog.setListener(this);
            confirmDialog.show(getParentFragmentManager(), "SEND_SMS_WARNING_DIALOG");
        }
        return true;
    }

    /**
     * Change handler for the service switch. Turning it on starts the foreground service and
     * accepts the change. Turning it off is rejected here, which leaves the box checked: a safety
     * timer on the server leads to a warning, and otherwise the access-code dialog decides and its
     * OK path unchecks the box itself. A non-Boolean value is rejected.
     */
    private boolean onObrazoServiceChange(Preference preference, Object newValue) {
        if (newValue instanceof Boolean) {
            boolean wantToConnect = (Boolean) newValue;
            if (!wantToConnect) {
                // Warn if a safety timer is set on the server; otherwise ask for
                // the access code before stopping the service.
                AppUtils.clearExpiredSafetyTimer();
                if (appPreferences.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false)) {
                    ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstanceWithTitle("SAFETY_TIMER_WARNING_DIALOG",
                            getString(R.string.app_name), getString(R.string.safety_timer_warning_before_off), false);

                    confirmDialog.setListener(this);
                    confirmDialog.show(getParentFragmentManager(), "SAFETY_TIMER_WARNING_DIALOG");
                } else {
                    showAccessCodeDialog();
                }
                return false;
            } else {
                startSafetyService();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Blocks a user change while SAFETY_TIMER_SET_ON_SERVER is true and shows a warning whose
     * confirm opens the safety-timer screen. Otherwise it opens the login screen in change-user
     * mode. clearExpiredSafetyTimer runs before the flag is read.
     */
    private boolean onChangeUserClick(Preference preference) {
        AppUtils.clearExpiredSafetyTimer();
        if (appPreferences.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false)) {
            ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstanceWithTitle("SAFETY_TIMER_WARNING_DIALOG",
                    getString(R.string.app_name), getString(R.string.safety_timer_warning_before_off), false);
            confirmDialog.setListener(this);
            confirmDialog.show(getParentFragmentManager(), "SAFETY_TIMER_WARNING_DIALOG");
            return false;
        }
        startLoginActivity();
        return true;
    }

    /**
     * Switching off releases the assigned manager and shows the not-connected summary. Switching
     * on from API 23 with both GPS and network location off is rejected with a warning whose
     * confirm opens location settings. Otherwise the change is accepted and the manager-type
     * choice follows, so the box is checked before any connection exists.
     */
    private boolean onSafeClickToggle(LocationTracker locationTracker, Preference preference, Object newValue) {
        boolean safeClickChecked = (Boolean) newValue;
        if (!safeClickChecked) {
            if (buttonManagerFactory != null) {
                buttonManagerFactory.clearAssignedButtonManager();
            }
            updateButtonConnected(true);
        } else {
            if (Build.VERSION.SDK_INT >= 23 && !locationTracker.isGpsEnabled() && !locationTracker.isNetworkEnabled()) {
                logger.debug("show enable warning dialog");
                ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstanceWithTitle("LOCATION_WARNING_DIALOG",
                        getString(R.string.safeclick_need_location_enable_warning), null, true);
                confirmDialog.setListener(this);
                confirmDialog.show(getParentFragmentManager(), "LOCATION_WARNING_DIALOG");

                return false;
            }
            logger.debug("toggleButtonBleOn: ON");
            showButtonManagerSelection("BUTTON_MANAGER_SELECTION_DIALOG");
        }
        return true;
    }

    /**
     * Uses the same location check as the toggle, then asks for confirmation; the OK path in
     * onConfirm checks the box, releases the current manager and opens the manager choice. The
     * click always reports false.
     */
    private boolean onAddNewSafeClick(LocationTracker locationTracker, Preference preference) {
        if (Build.VERSION.SDK_INT >= 23 && !locationTracker.isGpsEnabled() && !locationTracker.isNetworkEnabled()) {
            logger.debug("addNewSafeClick show enable warning dialog");
            ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstanceWithTitle("LOCATION_WARNING_DIALOG",
                    getString(R.string.safeclick_need_location_enable_warning), null, true);
            confirmDialog.setListener(this);
            confirmDialog.show(getParentFragmentManager(), "LOCATION_WARNING_DIALOG");
            return false;
        }
        logger.debug("show connect to new safeclick warning dialog");

        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstanceWithButtons("CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG",
                getString(R.string.warning_message_connect_to_new_safeclick), getString(R.string.yes), getString(R.string.cancel), true);
        confirmDialog.setListener(this);
        confirmDialog.show(getParentFragmentManager(), "CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG");

        return false;
    }

    /**
     * Single-choice callback for the power-save dialog. It checks the box for any mode except off,
     * stores the position and the on flag, and updates the summary. Mode 1 also resets both times
     * to 00:00, while mode 2 and above keep the stored times. The time rows are enabled only above
     * 1, the power-save manager is told to reload, and returning true lets the selection stand.
     */
    private boolean onPowerSaveModeSelected(final CheckBoxPreference powerSavePreference, final Preference startTimePreference,
            final Preference stopTimePreference, MaterialDialog dialog, View itemView, int which, CharSequence text) {
        powerSavePreference.setChecked(which > 0);

        switch (which) {
            case 0:
                appPreferences.putBoolean(getString(R.string.key_power_save), false);
                appPreferences.putInt(getString(R.string.key_power_save_enabled_list_position), which);

                appPreferences.putBoolean(getString(R.string.key_power_save), false);
                powerSavePreference.setSummary(R.string.off);
                break;
            case 1:
                appPreferences.putBoolean(getString(R.string.key_power_save), true);
                powerSavePreference.setSummary(R.string.on);
                appPreferences.putInt(getString(R.string.key_power_save_start_hour), 0);
                appPreferences.putInt(getString(R.string.key_power_save_start_minute), 0);
                appPreferences.putInt(getString(R.string.key_power_save_stop_hour), 0);
                appPreferences.putInt(getString(R.string.key_power_save_stop_minute), 0);
                appPreferences.putInt(getString(R.string.key_power_save_enabled_list_position), which);
                break;

            default:
                appPreferences.putBoolean(getString(R.string.key_power_save), true);
                powerSavePreference.setSummary(R.string.on_with_time_interval);
                appPreferences.putBoolean(getString(R.string.key_power_save), true);
                appPreferences.putInt(getString(R.string.key_power_save_enabled_list_position), which);
        }
        startTimePreference.setEnabled(which > 1);
        stopTimePreference.setEnabled(which > 1);

        AppContext.getInstance().getPowerSaveManager().update();

        return true;
    }

    private boolean showPowerSaveModeDialog(final CheckBoxPreference powerSavePreference, final Preference startTimePreference,
            final Preference stopTimePreference, Preference preference) {
        // The dialog opens with the stored mode preselected, or 0 when nothing is stored.
        int checkedRadioButtonPosition =
                appPreferences.getInt(getString(R.string.key_power_save_enabled_list_position), 0);
        new MaterialDialog.Builder(getActivity())
                .title(R.string.powersavemode)
                .items(R.array.psavearray)
                .itemsCallbackSingleChoice(checkedRadioButtonPosition, (dialog, itemView, position, text) ->
                        onPowerSaveModeSelected(powerSavePreference, startTimePreference, stopTimePreference, dialog, itemView, position, text))
                .positiveText(R.string.ok)
                .show();
        return true;
    }

    // preference click handler
    private boolean onPowerSaveStartClick(Preference startTimePreference, Preference preference) {
        // The picker starts at the stored start time, 00:00 by default, and follows the device's
        // 12 or 24 hour setting.
        int hour = appPreferences.getInt(getString(R.string.key_power_save_start_hour), 0);
        int minute = appPreferences.getInt(getString(R.string.key_power_save_start_minute), 0);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                (picker, selectedHour, selectedMinute) -> onPowerSaveStartTimeSet(startTimePreference, picker, selectedHour, selectedMinute), hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.setTitle(R.string.power_save_start_time);
        timePickerDialog.show();
        return true;
    }

    /**
     * Stores the chosen start time, shows it zero-padded (for example 06:05), and has the
     * power-save manager reload.
     */
    private void onPowerSaveStartTimeSet(Preference startTimePreference, TimePicker timePicker, int hour, int minute) {
        appPreferences.putInt(getString(R.string.key_power_save_start_hour), hour);
        appPreferences.putInt(getString(R.string.key_power_save_start_minute), minute);

        startTimePreference.setSummary(String.format("%02d:%02d", hour, minute));

        AppContext.getInstance().getPowerSaveManager().update();
    }

    /**
     * Mirror of onPowerSaveStartTimeSet for the stop time.
     */
    private void onPowerSaveStopTimeSet(Preference stopTimePreference, TimePicker timePicker, int hour, int minute) {
        appPreferences.putInt(getString(R.string.key_power_save_stop_hour), hour);
        appPreferences.putInt(getString(R.string.key_power_save_stop_minute), minute);

        stopTimePreference.setSummary(String.format("%02d:%02d", hour, minute));

        AppContext.getInstance().getPowerSaveManager().update();
    }

    // preference click handler
    private boolean onPowerSaveStopClick(Preference stopTimePreference, Preference preference) {
        // Same picker flow as onPowerSaveStartClick, reading and writing the stop-time keys.
        int hour = appPreferences.getInt(getString(R.string.key_power_save_stop_hour), 0);
        int minute = appPreferences.getInt(getString(R.string.key_power_save_stop_minute), 0);
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                (picker, selectedHour, selectedMinute) -> onPowerSaveStopTimeSet(stopTimePreference, picker, selectedHour, selectedMinute), hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.setTitle(R.string.power_save_end_time);
        timePickerDialog.show();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume");

        // A location warning still held by the fragment manager gets this fragment as its listener
        // again before the preferences are rebuilt.
        Fragment fragment = getParentFragmentManager().findFragmentByTag("LOCATION_WARNING_DIALOG");
        if (fragment != null) {
            ConfirmDialogFragment dialog = (ConfirmDialogFragment) fragment;
            dialog.setListener(this);
        }

        setupPreferences();
    }

    // okButton in ConfirmDialog
    @Override
    public void onConfirm(String tag) {
        // Each tag names the dialog that was confirmed and picks the step that follows it.
        if (TextUtils.equals(tag, "LOCATION_WARNING_DIALOG")) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } else if (TextUtils.equals(tag, "CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG")) {
            // After the user confirms replacing the button, the box is checked, the current
            // assignment is dropped and the manager choice opens under the tag for the new-button
            // flow.
            final CheckBoxPreference safeClickButton =
                    findPreference(getString(R.string.key_safe_click));
            if (buttonManagerFactory != null) {
                logger.debug("ObrazoSettingsUI, toggleButtonBleOn: OFF");

                // The current change listener is detached while the box is checked in code and
                // then restored, so the same handler stays installed.
                Preference.OnPreferenceChangeListener onPreferenceChangeListener = safeClickButton.getOnPreferenceChangeListener();
                safeClickButton.setOnPreferenceChangeListener(null);
                safeClickButton.setChecked(true);
                safeClickButton.setOnPreferenceChangeListener(onPreferenceChangeListener);

                buttonManagerFactory.clearAssignedButtonManager();
                updateButtonConnected(false);
                showButtonManagerSelection("CONNECT_NEW_BUTTON_MANAGER_SELECTION_DIALOG");
            }
        } else if (TextUtils.equals(tag, "SAFETY_TIMER_WARNING_DIALOG")) {
            if (listener != null) {
                listener.navigateTo(R.id.drawer_safety_timer);
            }
        } else if (TextUtils.equals(tag, "CONNECT_NEW_BUTTON_MANAGER_SELECTION_DIALOG")) {
            // New-button flow after a manager is chosen: the progress dialog's text depends on the
            // chosen manager type, and connecting starts at once with canReset true.
            final CheckBoxPreference safeClickButton =
                    findPreference(getString(R.string.key_safe_click));
            connectingDialog = new ProgressDialog(getActivity());
            String connectingDialogMessage = getString(R.string.connectingsafeclick);
            if (buttonManagerFactory != null) {
                // valueOf needs the current manager's simple class name to match a
                // ButtonManagerType constant exactly, or it throws IllegalArgumentException.
                ButtonManagerType buttonManagerType = ButtonManagerType.valueOf(
                        buttonManagerFactory.getCurrentManager().getClass().getSimpleName());
                if (buttonManagerType == ButtonManagerType.FlicManager) {
                    connectingDialogMessage = getString(R.string.connectingflic);
                }
            }
            connectingDialog.setMessage(connectingDialogMessage);
            connectingDialog.setCancelable(false);
            connectingDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(android.R.string.cancel),
                    (dialog, which) -> onConnectingCancelled(safeClickButton, dialog, which));
            connectingDialog.show();

            logger.debug("ObrazoSettingsUI in button onclick, " + "calling initializeButtonAndConnect, should I?: ");
            buttonManagerFactory.getCurrentManager().initializeButtonAndConnect(true);
        } else if (TextUtils.equals(tag, "BUTTON_MANAGER_SELECTION_DIALOG")) {
            // Toggle flow after a manager is chosen: the same progress dialog is shown, but its
            // cancel goes to onButtonManagerCancelled and the connection starts with canReset
            // false.
            final CheckBoxPreference safeClickButton =
                    findPreference(getString(R.string.key_safe_click));

            connectingDialog = new ProgressDialog(getActivity());
            String connectingDialogMessage = getString(R.string.connectingsafeclick);
            if (buttonManagerFactory != null) {
                ButtonManagerType buttonManagerType = ButtonManagerType.valueOf(
                        buttonManagerFactory.getCurrentManager().getClass().getSimpleName());
                if (buttonManagerType == ButtonManagerType.FlicManager) {
                    connectingDialogMessage = getString(R.string.connectingflic);
                }
            }
            connectingDialog.setMessage(connectingDialogMessage);
            connectingDialog.setCancelable(false);
            connectingDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(android.R.string.cancel),
                    (dialog, which) -> onButtonManagerCancelled(safeClickButton, dialog, which));
            connectingDialog.show();

            // Posting starts the connection in a later message on the handler's looper, after this
            // callback has returned.
            handler.post(() -> initializeButton());
        }
    }

    /**
     * Cancel from the new-button progress dialog: it unchecks the box, releases the manager and
     * shows the disconnected state.
     */
    private void onConnectingCancelled(CheckBoxPreference safeClickButton, DialogInterface dialog, int which) {
        logger.debug("user pressed Cancel in connecting button dialog");
        safeClickButton.setChecked(false);
        if (buttonManagerFactory != null) {
            buttonManagerFactory.clearAssignedButtonManager();
        }
        updateButtonConnected(true);
        dialog.dismiss();
    }
    /**
     * Cancel from the toggle-flow progress dialog; it leaves the same end state as
     * onConnectingCancelled.
     */
    private void onButtonManagerCancelled(CheckBoxPreference safeClickButton, DialogInterface dialog, int which) {
        if (buttonManagerFactory != null) {
            buttonManagerFactory.clearAssignedButtonManager();
        }
        safeClickButton.setChecked(false);
        updateButtonConnected(true);
        dialog.dismiss();
    }

    /**
     * Posted from onConfirm; the factory is checked again because this runs later.
     */
    private void initializeButton() {
        if (buttonManagerFactory != null) {
            logger.debug("calling initializeButtonAndConnect with Manager - "
                    + buttonManagerFactory.getCurrentManager().getClass().getSimpleName());
            logger.debug("calling initializeButtonClickAndConnect");
            buttonManagerFactory.getCurrentManager().initializeButtonAndConnect(false);
        }
    }

    private static void onAccessCodeInput(MaterialDialog dialog, CharSequence input) {
        // not used
    }

    /**
     * Asks for the access code before stopping the service. The input is numeric and masked, and
     * the dialog cannot be closed without pressing a button. OK compares the typed text with the
     * stored accesscode using TextUtils.equals, so a missing stored code never matches. A match
     * stops the service with that code, unchecks the switch and stores false; a mismatch shows a
     * wrong-PIN toast and leaves the switch checked.
     */
    private void showAccessCodeDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.enter_access_code)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(null, null, (dialog, input) -> SettingsFragment.onAccessCodeInput(dialog, input))
                .widgetColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent))
                .contentColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent))
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Cancel checks the switch again, matching the change that
                        // onObrazoServiceChange rejected.
                        final CheckBoxPreference obrazoServiceCheckbox =
                                findPreference(getString(R.string.key_obrazo_service));
                        obrazoServiceCheckbox.setChecked(true);
                        super.onNegative(dialog);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String accessCode = appPreferences.getString("accesscode");
                        if (TextUtils.equals(dialog.getInputEditText().getText().toString(), accessCode)) {
                            stopSafetyService(dialog.getInputEditText().getText().toString());
                            CheckBoxPreference serviceCheckBox =
                                    findPreference(getString(R.string.key_obrazo_service));
                            serviceCheckBox.setChecked(false);

                            appPreferences.putBoolean(getString(R.string.key_obrazo_service), false);
                        } else {
                            Toast.makeText(getActivity(), R.string.WrongPin, Toast.LENGTH_SHORT).show();
                        }
                        super.onPositive(dialog);
                    }
                })
                .show();
    }

    /**
     * Offers every ButtonManagerType by enum name in declaration order, so a chosen option can be
     * turned back into a type with valueOf. The tag is passed both to the dialog and as its
     * fragment tag, which is how onOptionSelected and onCancelled tell the toggle flow from the
     * new-button flow. The dialog is kept in choiceDialog for onOptionSelected.
     */
    private void showButtonManagerSelection(String dialogFragmentTag) {
        String title = getString(R.string.safeclick_versions);
        ArrayList<String> options = new ArrayList<>();
        ButtonManagerType[] allButtonManagerType = ButtonManagerType.values();
        for (ButtonManagerType buttonMgrType :
                allButtonManagerType) {
            options.add(buttonMgrType.name());
        }
        int style = R.style.AppTheme_AlertDialogTheme;
        String negativeButtonText = getString(R.string.cancel);
        String positiveButtonText = getString(R.string.positive_button);

        boolean setShouldCancelDialog = true;
        String dialogHeaderText = getString(R.string.choose_safeclick_version);
        boolean showOkayOption = true;
        SingleChoiceWithImagesDialogFragment dialog = SingleChoiceWithImagesDialogFragment.newInstance(title,options, style, dialogFragmentTag,
                setShouldCancelDialog, showOkayOption, dialogHeaderText, negativeButtonText, positiveButtonText);
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), dialogFragmentTag);
        choiceDialog = dialog;
    }

    /**
     * Copies the stored safe-click flag from the default SharedPreferences onto the checkbox,
     * using false when it is unset, and skips the step when the checkbox is missing.
     */
    private void refreshSafeClickSetting() {
        if (!isAdded() || isDetached() || getActivity() == null) {
            logger.debug("refreshSafeClickSetting activity is not added or is detached or is null");
            return;
        }

        SharedPreferences sharedPrefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean safeClickChecked = sharedPrefs.getBoolean(getString(R.string.key_safe_click), false);
        logger.debug("refreshSafeClickSetting:" + safeClickChecked);

        final CheckBoxPreference safeClickButton =
                findPreference(getString(R.string.key_safe_click));
        if (safeClickButton != null) {
            safeClickButton.setChecked(safeClickChecked);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The store is told about the key before the attachment check, so it hears about changes
        // even when the screen cannot be updated.
        logger.debug("onSharedPreferenceChanged, key:" + key);
        appPreferences.onPreferenceChanged(key);

        if (!isAdded() || isDetached() || getActivity() == null) {
            logger.debug("onSharedPreferenceChanged activity is not added or is detached or is null");
            return;
        }

        // Only the safe-click key refreshes the checkbox, and only the test-alarm key makes the
        // alarm controller update its mode; other keys need nothing here.
        if (TextUtils.equals(key, getString(R.string.key_safe_click))) {
            refreshSafeClickSetting();
        } else if (TextUtils.equals(key, getString(R.string.key_test_alarm))) {
            AppContext.getInstance().getAlarmController().updateAlarmMode();
        }
    }

    private static void cancelDialog(DialogInterface d, int i) {
        d.cancel();
    }

    /**
     * Builds and shows the alert only while alertDialog is null and schedules dismissAlertRunnable
     * for 600000 ms, which is ten minutes. OK cancels the dialog but leaves the field set.
     */
    private void showOutOfRangeDialog(String title, String message) {
        if (alertDialog == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> cancelDialog(dialog, which));

            alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            handler.postDelayed(dismissAlertRunnable, 600000);
        }
    }

    /**
     * Recomputes the safe-click row. With buttonDisconnectClicked true it shows not connected
     * without asking the manager; otherwise it asks the current manager. When the button is
     * connected, the summary comes from the manager, the box is checked, and the click-pattern row
     * follows the manager's pattern support. The adapter is then told to redraw, a connecting
     * dialog is closed on success, and the host is notified.
     */
    private void updateButtonConnected(boolean buttonDisconnectClicked) {
        logger.debug("updateButtonConnected forceDisable:" + buttonDisconnectClicked);

        if (!isAdded() || isDetached() || getActivity() == null || getListView() == null || getListView().getAdapter() == null) {
            logger.debug("updateButtonConnected  activity is not added or is detached or is null");
            return;
        }
        CheckBoxPreference safeClickButton = findPreference(getString(R.string.key_safe_click));
        boolean buttonConnected = false;
        if (buttonDisconnectClicked) {
            safeClickButton.setSummary(R.string.safeclickIsNotConnectedLabel);
            // In each branch the click listener is cleared and the existing change listener is set
            // again, so the safe-click toggle handler stays in place.
            Preference.OnPreferenceChangeListener onPreferenceChangeListener = safeClickButton.getOnPreferenceChangeListener();
            safeClickButton.setOnPreferenceClickListener(null);
            safeClickButton.setOnPreferenceChangeListener(onPreferenceChangeListener);
        } else {
            if (buttonManagerFactory != null) {
                // Without a factory the button counts as not connected.
                buttonConnected = buttonManagerFactory.getCurrentManager().isButtonConnected();
            }
            logger.debug("updateButtonConnected buttonConnected:" + buttonConnected);

            if (buttonConnected) {
                // buttonConnected can only be true here when the factory exists, so these calls
                // always reach a manager.
                safeClickButton.setSummary(buttonManagerFactory.getCurrentManager().getButtonConnectedString());
                Preference.OnPreferenceChangeListener onPreferenceChangeListener = safeClickButton.getOnPreferenceChangeListener();
                safeClickButton.setOnPreferenceClickListener(null);
                safeClickButton.setChecked(true);
                safeClickButton.setOnPreferenceChangeListener(onPreferenceChangeListener);
                ListPreferenceWithSummary clickPatternPref =
                        findPreference(getString(R.string.key_safe_click_pattern));
                // The click-pattern preference, unless a server setting removed it, is enabled only
                // when the connected manager supports click patterns.
                if (clickPatternPref != null) {
                    if (!buttonManagerFactory.getCurrentManager().isButtonClickPatternSupported()) {
                        clickPatternPref.setEnabled(false);
                    } else {
                        clickPatternPref.setEnabled(true);
                    }
                }
            } else {
                safeClickButton.setSummary(R.string.safeclickIsNotConnectedLabel);
                Preference.OnPreferenceChangeListener onPreferenceChangeListener = safeClickButton.getOnPreferenceChangeListener();
                safeClickButton.setOnPreferenceClickListener(null);
                safeClickButton.setOnPreferenceChangeListener(onPreferenceChangeListener);
            }
        }
        // Forces the list to redraw after summaries and checked states were changed in code.
        getListView().getAdapter().notifyDataSetChanged();
        if (buttonConnected) {
            if (connectingDialog != null && connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
        }

        if (listener != null) {
            listener.onButtonStateChanged();
        }
    }

    /**
     * Opens the login screen in its change-user mode.
     */
    private void startLoginActivity() {
        LoginActivity.startForChangeUser(getActivity());
    }

    /**
     * Starts the foreground service through the service's own static helper.
     */
    private void startSafetyService() {
        ObrazoForegroundService.startSelf(getActivity());
    }

    /**
     * Passes the access code the user typed to the service's stop helper.
     */
    private void stopSafetyService(String accessCode) {
        ObrazoForegroundService.stopSelf(getActivity(), accessCode);
    }

    /**
     * The fragment takes no arguments, so this only calls the constructor.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * A plain field that is not saved with the fragment, so a recreated instance has no listener
     * until the host sets one again.
     */
    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    // SettingsListener
    public interface SettingsListener {
        /**
         * Called when the profile-photo row is clicked.
         */
        void onPhotoClick();

        /**
         * Receives a navigation item id; here it is the safety-timer item, sent after a timer
         * warning is confirmed.
         */
        void navigateTo(int itemId);

        /**
         * Called at the end of every updateButtonConnected run that gets past its attachment
         * check.
         */
        void onButtonStateChanged();
    }

    @Override
    public void buttonConnected(boolean canReset) {
        // Logs before the attachment check, so the line is written even for a detached screen.
        Log.d("SETTINGS_FRAGMENT_TAG", "button is connected - settings fragment");
        if (!isAdded()) {
            return;
        }
        // A successful connection closes the progress and retry dialogs and clears both fields.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss();
            retryDialog = null;
        }
        // The pending auto-dismiss is removed before the dialog is dropped, so the runnable never
        // meets a cleared field from here. A dialog already closed by OK or the auto-dismiss is
        // dropped too, so the next out-of-range event shows a new one.
        if (alertDialog != null) {
            handler.removeCallbacks(dismissAlertRunnable);
            alertDialog.dismiss();
            alertDialog = null;
        }
        updateButtonConnected(false);
    }

    @Override
    public void buttonCanNotFindAny(boolean canReset) {
        // Failing to find a button always leads to a retry prompt while the fragment is attached.
        if (!isAdded()) {
            return;
        }

        showRetryDialog(canReset, false);
    }

    @Override
    public void buttonConnectionFailed(boolean canReset, BleFailedReason reason) {
        if (!isAdded()) {
            return;
        }
        // Without reset ability, NoNeedReset and CanNotFoundToConnect only close the progress
        // dialog. Every other case goes to showRetryDialog, where NeedReset unchecks the box
        // without a prompt. Example: canReset false with NeedReset takes the retry path and only
        // unchecks; canReset true with CanNotFoundToConnect shows the prompt.
        if (!canReset
                && (reason == BleFailedReason.NoNeedReset || reason == BleFailedReason.CanNotFoundToConnect)) {
            if (connectingDialog != null && connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
        } else {
            showRetryDialog(canReset, reason == BleFailedReason.NeedReset);
        }
        updateButtonConnected(false);
    }

    @Override
    public void buttonNotConnection(boolean canReset) {
        if (!isAdded()) {
            return;
        }
        // A lost connection without reset ability only closes the progress dialog; with reset
        // ability the retry prompt appears.
        if (!canReset) {
            if (connectingDialog != null && connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
        } else {
            showRetryDialog(canReset, false);
        }
        updateButtonConnected(false);
    }

    @Override
    public void buttonOutOfRange() {
        // showOutOfRangeDialog ignores repeated events while an earlier alert is still held in
        // alertDialog.
        showOutOfRangeDialog(getString(R.string.safe_click), getString(R.string.safeclick_out_of_range));
    }

    @Override
    public void buttonDismissBeep() {
        // do nothing
    }

    @Override
    public void buttonUpdateUI() {
        // General refresh request from the manager; it rereads the connection state without
        // forcing the disconnected view.
        if (!isAdded()) {
            return;
        }

        updateButtonConnected(false);
    }

    @Override
    public void onOptionSelected(String option, String tag) {
        // Only the two manager-selection tags are handled. Choosing an option enables the dialog's
        // positive button and makes that type the factory's current manager at once, before the
        // user presses OK. Nothing happens when the fragment has no dialog to show.
        if (TextUtils.equals(tag, "BUTTON_MANAGER_SELECTION_DIALOG") || TextUtils.equals(tag, "CONNECT_NEW_BUTTON_MANAGER_SELECTION_DIALOG")) {
            SingleChoiceWithImagesDialogFragment dialogFragment = choiceDialog;
            AlertDialog alertDialog = (AlertDialog) dialogFragment.getDialog();
            if (alertDialog != null) {
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setEnabled(true);
                }
                // option is a ButtonManagerType name, as built in showButtonManagerSelection, so
                // valueOf finds it.
                ButtonManagerType type = ButtonManagerType.valueOf(option);
                logger.debug("Button Manager chosen: " + type);
                if (buttonManagerFactory != null) {
                    buttonManagerFactory.setCurrentManager(type);
                }
            }
        }
    }

    // noButton in ConfirmDialog
    @Override
    public void onCancelled(String tag) {
        // Declining the SMS warning unchecks SMS sending again, and cancelling the toggle-flow
        // manager choice unchecks safe-click.
        if (TextUtils.equals(tag, "SEND_SMS_WARNING_DIALOG")) {
            CheckBoxPreference sendSmsButton = findPreference(getString(R.string.key_send_sms));
            sendSmsButton.setChecked(false);
        } else if (TextUtils.equals(tag, "BUTTON_MANAGER_SELECTION_DIALOG")) {
            CheckBoxPreference safeClickButton = findPreference(getString(R.string.key_safe_click));
            safeClickButton.setChecked(false);
        }
    }
}
