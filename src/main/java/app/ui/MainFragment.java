/*
 * Drives the app's main status screen: it shows whether the service is on, the response centre's
 * name, the age of the last message, location and provider, the Bluetooth button and battery, the
 * home beacon, and the alarm or safety-timer state, above a swipeable pager of alarm buttons.
 * onCreate takes shared controllers from AppContext. onResume registers listeners only when the
 * user is logged in, and onPause removes them all. Most listener callbacks post view updates
 * through a handler, so onPause can drop any update that has not run yet. The pager reads two JSON
 * preferences. Holding a button for 1.7 s sends a message to an alarm handler.
 */
package app.ui;

import android.animation.AnimatorInflater;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.alarm.task.ClientSettingsCommand;
import app.core.AppContext;
import app.device.AppUtils;
import app.location.LocationListener;
import app.location.LocationTracker;
import app.location.NullLocationListener;
import app.location.LocationFormatter;
import messaging.MessageManager;
import power.PowerSaveManager;
import app.storage.PreferenceStore;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.obrazo.alarmnew.bluetooth.BleButtonListener;
import com.obrazo.alarmnew.bluetooth.BleButtonState;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.DefaultButtonListener;
import com.obrazo.alarmnew.bluetooth.beacon.BeaconController;
import com.obrazo.alarmnew.bluetooth.beacon.BeaconInfo;
import com.obrazo.alarmnew.model.AlarmButton;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;

import alarm.controller.AlarmController;
import alarm.controller.BeaconUpdateTask;
import alarm.controller.SafetyTimerController;
import alarm.controller.TaskListenerAdapter;

import eu.obrazo.skygdandroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Every update method first reads the service-enabled preference. When the service is off, each
 * one blanks or hides its own views instead of showing stale status.
 */
public class MainFragment extends BaseFragment {
    private TextView serviceModeText;
    private TextView responseCenterText;
    private TextView messageText;
    private TextView testAlarmText;
    private TextView alarmStatusText;
    private TextView alarmTriggerText;
    private TextView bleTriggerText;
    private ImageView batteryLevelImage;
    private TextView locationText;
    private TextView positionStatusText;
    private ImageView homeImage;

    /**
     * Key-value store that holds the JSON alarm buttons, the safety-timer flag and end timestamp,
     * the response centre's display name and the service switches.
     */
    private PreferenceStore settings;
    private MessageManager messageManager;
    private PowerSaveManager powerSaveManager;
    private AlarmController alarmController;
    private BeaconUpdateTask serverController;
    private SafetyTimerController safetyTimerController;
    private LocationTracker locationTracker;
    private BeaconController beaconController;
    private ButtonManagerFactory buttonManagerFactory;

    /**
     * Bound to the looper of the thread that builds the fragment. It carries the delayed timer
     * ticks and the posted listener updates, all of which onPause cancels together.
     */
    private Handler handler = new Handler();
    /**
     * Receives the delayed long-press messages from the alarm buttons. It is separate from the
     * view-update handler, so releasing a button cancels only pending presses.
     */
    private AlarmButtonHandler alarmHandler = new AlarmButtonHandler(Looper.getMainLooper());

    private TabLayout tabLayout;
    private ViewPager alarmButtonsPager;
    private ValueAnimator alarmTextAnimator;
    private PagerAdapter pagerAdapter;

    /**
     * Buttons parsed from the ALARM_BUTTONS preference. They fill the pager pages that follow the
     * app button.
     */
    private ArrayList<AlarmButton> serverAlarmButtons = new ArrayList<>();
    /**
     * Holds exactly one entry after each load: either the parsed ALARM_APP_BUTTON or a default
     * built from resources. It always fills page 0.
     */
    private ArrayList<AlarmButton> appAlarmButtons = new ArrayList<>();

    /**
     * A message older than this turns the message-age text to the alert colour.
     */
    private static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Only fetches the shared controllers here. Listeners are attached in onResume, because the
     * user may not be logged in yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        settings = AppContext.getInstance().getPreferenceStore();
        powerSaveManager = AppContext.getInstance().getPowerSaveManager();
        serverController = AppContext.getInstance().getBeaconUpdateTask();
        messageManager = AppContext.getInstance().getMessageManager();
        alarmController = AppContext.getInstance().getAlarmController();
        buttonManagerFactory = AppContext.getInstance().getButtonManagerFactory();
        locationTracker = AppContext.getInstance().getLocationTracker();
        beaconController = AppContext.getInstance().getBeaconController();
        safetyTimerController = AppContext.getInstance().getSafetyTimerController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);


        alarmButtonsPager = view.findViewById(R.id.viewPagerAlarmButtons);
        tabLayout = view.findViewById(R.id.tabLayout);

        serviceModeText = view.findViewById(R.id.textViewServiceModeText);
        responseCenterText = view.findViewById(R.id.textViewResponseCenterText);
        messageText = view.findViewById(R.id.textViewMessageText);
        testAlarmText = view.findViewById(R.id.testAlarmTextView);

        alarmStatusText = view.findViewById(R.id.textViewAlarmStatusText);
        alarmTriggerText = view.findViewById(R.id.textViewAlarmTriggerText);
        bleTriggerText = view.findViewById(R.id.textViewBLETriggerText);
        batteryLevelImage = view.findViewById(R.id.imageViewBatteryLevel);
        locationText = view.findViewById(R.id.textViewLocationText);
        positionStatusText = view.findViewById(R.id.textViewPositionStatusText);
        homeImage = view.findViewById(R.id.imageViewHome);

        // One animator drives the alarm-status text colour. An ArgbEvaluator is set so the
        // animated values blend as colours, not as raw integers.
        alarmTextAnimator = (ValueAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.alarm_text_animator);
        alarmTextAnimator.setEvaluator(new ArgbEvaluator());
        alarmTextAnimator.setTarget(alarmStatusText);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created after the view exists, because it reads the button lists owned by
        // this fragment.
        pagerAdapter = new AlarmPagerAdapter(getContext());
        alarmButtonsPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(alarmButtonsPager, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every listener unconditionally, even those onResume skipped because the user was
        // not logged in.
        powerSaveManager.removePowerSaveListener(powerSaveListener);
        serverController.removeListener(serverListener);
        messageManager.setMessageListener(null);
        alarmController.removeListener(alarmListener);
        if (buttonManagerFactory != null) {
            buttonManagerFactory.removeListener(bleButtonListener);
        }
        locationTracker.removeListener(locationListener);
        if (beaconController != null) {
            beaconController.removeListener(beaconListener);
        }
        safetyTimerController.removeListener(safetyTimerListener);
        // Passing null removes every pending callback and message on this handler. That includes
        // the once-a-second safety-timer tick and the delayed button reload.
        handler.removeCallbacksAndMessages(null);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the user is not logged in, no listener is registered and the views keep their last
        // content.
        if (AppContext.getInstance().getLoginController().isLoggedIn()) {
            powerSaveManager.addPowerSaveListener(powerSaveListener);
            serverController.addListener(serverListener);
            messageManager.setMessageListener(messageListener);
            alarmController.addListener(alarmListener);

            if (buttonManagerFactory != null) {
                buttonManagerFactory.addListener(bleButtonListener);
            }

            locationTracker.addListener(locationListener);
            if (beaconController != null) {
                beaconController.addListener(beaconListener);
            }
            safetyTimerController.addListener(safetyTimerListener);

            // Fills every view once before the change listeners start, so the screen is current
            // even if no event arrives.
            updateAllViews();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);

    }

    /**
     * Rebuilds both button lists from preferences and refreshes the pager. If ALARM_APP_BUTTON is
     * empty or fails to parse, a default button is built from colour resources and the localized
     * label. A parse error in ALARM_BUTTONS leaves the server list empty.
     */
    private void loadAlarmButtons() {
        log.debug("updateAlarmButtons");
        appAlarmButtons.clear();

        // Starts true and is cleared only after a successful parse, so an empty string and a parse
        // error both fall through to the default button.
        boolean appButtonsChanged = true;
        String buttonJSON = settings.getString("ALARM_APP_BUTTON");
        if (!TextUtils.isEmpty(buttonJSON)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            try {
                Gson gson = gsonBuilder.create();
                AlarmButton alarmButton = gson.fromJson(buttonJSON, AlarmButton.class);
                appAlarmButtons.add(alarmButton);
                appButtonsChanged = false;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                log.error("json exception in updateAlarmButtons: ", e);
            } catch (JsonParseException e) {
                e.printStackTrace();
                log.error("json exception in updateAlarmButtons: ", e);

            }
        }
        // The default has null flags and a single text in the device language. Its colours are
        // converted to hex strings, so the adapter can read them back with Color.parseColor.
        if(appButtonsChanged){
            AlarmButton alarmButton = new AlarmButton();
            alarmButton.setFlags(null);
            alarmButton.setStartColor(AppUtils.toHexColor(ContextCompat.getColor(getContext(), R.color.alarm_button_start_color)));
            alarmButton.setEndColor(AppUtils.toHexColor(ContextCompat.getColor(getContext(), R.color.alarm_button_end_color)));
            alarmButton.setBorderColor(AppUtils.toHexColor(ContextCompat.getColor(getContext(), R.color.alarm_button_border_color)));
            alarmButton.setTextColor(AppUtils.toHexColor(ContextCompat.getColor(getContext(), R.color.alarm_button_text_color)));
            ArrayList<AlarmButton.LocalizedText> texts = new ArrayList<>();
            texts.add(new AlarmButton.LocalizedText(AppUtils.getLanguageCode(getContext()), getString(R.string.main_alarm_button_text)));
            alarmButton.setButtonText(texts);
            appAlarmButtons.add(alarmButton);
        }
        String buttonsJSON = settings.getString("ALARM_BUTTONS");
        // Cleared before parsing, so a missing or malformed value leaves no buttons from an
        // earlier load.
        serverAlarmButtons.clear();
        if (!TextUtils.isEmpty(buttonsJSON)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            try {
                Gson gson = gsonBuilder.create();

                // Replaces the list object rather than filling it. The adapter and the touch
                // listeners read the field each time, so they see the new list.
                serverAlarmButtons = gson.fromJson(buttonsJSON, new TypeToken<List<AlarmButton>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                log.error("json exception in updateAlarmButtons: ", e);
            } catch (JsonParseException e) {
                e.printStackTrace();
                log.error("json exception in updateAlarmButtons: ", e);

            }
        }
        // Tab dots are shown only when server buttons exist. Otherwise the single app button is
        // the only page.
        if (serverAlarmButtons.isEmpty()) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Guarded because listener callbacks may arrive while the fragment is not attached.
     */
    private void notifyPagerChanged() {
        if (isAdded()) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the Bluetooth trigger row. A manager reports the battery as a drawable resource id,
     * where 0 means no icon. When no button factory exists, the state defaults to BUTTON_NOT_USED,
     * which clears the text.
     */
    private void updateButtonStatus() {
        if (isAdded()) {
            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));

            if (!enabled) {
                alarmTriggerText.setText(null);
                bleTriggerText.setText(null);
                batteryLevelImage.setVisibility(View.GONE);
            } else {
                alarmTriggerText.setText(getString(R.string.alarm_button));

                // Holds a drawable resource id, not a percentage. It stays 0 when there is no
                // factory, and 0 hides the image.
                int batteryLevel = 0;
                if (buttonManagerFactory != null) {
                    batteryLevel = buttonManagerFactory.getCurrentManager().getDrawableBatteryLevel();
                }
                if (batteryLevel != 0) {
                    batteryLevelImage.setVisibility(View.VISIBLE);
                    batteryLevelImage.setImageResource(batteryLevel);
                } else {
                    batteryLevelImage.setVisibility(View.GONE);
                }

                BleButtonState bleButtonState = BleButtonState.BUTTON_NOT_USED;
                if (buttonManagerFactory != null) {
                    bleButtonState = buttonManagerFactory.getCurrentManager().getButtonState();
                }

                //BLE button state col
                switch (bleButtonState) {
                    // With Bluetooth off the text is cleared but the colour is still set to the
                    // alert colour. Any later text is then drawn in that colour until another
                    // state resets it.
                    case BUTTON_BT_OFF:
                        bleTriggerText.setText(null);
                        bleTriggerText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                        break;
                    default:
                        bleTriggerText.setText(null);
                        break;
                    // Only the connected state shows text in the normal colour: the type of the
                    // connected button.
                    case BUTTON_CONNECTED:
                        bleTriggerText.setText(buttonManagerFactory.getCurrentManager().getButtonType());
                        bleTriggerText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                        break;
                    // The three in-progress states share one alert-coloured "searching" label.
                    case BUTTON_DISCOVERING_SERVICES:
                    case BUTTON_BONDING:
                    case BUTTON_CONNECTING:
                        bleTriggerText.setText(R.string.ble_searched);
                        bleTriggerText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                        break;
                }
            }
        }
    }

    /**
     * The home icon shows only when the service is on and the controller has a closest beacon
     * whose beacon field is set. With no controller the icon stays hidden.
     */
    private void updateBeaconStatus() {
        if (isAdded()) {
            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service),
                    getResources().getBoolean(R.bool.default_obrazo_service));

            if (!enabled) {
                homeImage.setVisibility(View.GONE);
            } else {
                BeaconInfo closestBeacon = null;
                if (beaconController != null) {
                    closestBeacon = beaconController.getClosestBeaconInfo();
                }
                if (closestBeacon == null || closestBeacon.beacon == null) {
                    homeImage.setVisibility(View.GONE);
                } else {
                    homeImage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the safety-timer countdown, an active alarm or a pending alarm. In state None with a
     * server-side timer, it formats the time left as HH:MM:SS and schedules itself again one
     * second later through timerRunnable, until the time runs out.
     */
    private void updateAlarmStatus() {
        if (isAdded()) {

            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service),
                    getResources().getBoolean(R.bool.default_obrazo_service));

            if (!enabled) {
                alarmStatusText.setText(null);
                alarmTextAnimator.cancel();
                alarmStatusText.clearAnimation();

            } else {

                switch (alarmController.state) {
                    case None:
                        // Runs before the flag is read, so a timer that has already expired is
                        // cleared first.
                        AppUtils.clearExpiredSafetyTimer();
                        if (settings.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false)) {
                            // Example: 3,725,000 ms left gives totalSeconds 3725, then hours 1,
                            // remainder 125, minutes 2, seconds 5, shown as "01:02:05".
                            long endTimeMillis = settings.getLong("SAFETY_TIMER_TIMESTAMP");
                            DateTime now = DateTime.now(DateTimeZone.UTC);
                            long remaining = endTimeMillis - now.getMillis();
                            // convert to seconds for easier interval calculations (avoiding rounding errors)
                            long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(remaining);

                            long hours = totalSeconds / TimeUnit.HOURS.toSeconds(1);
                            long remainingSeconds = totalSeconds - hours * TimeUnit.HOURS.toSeconds(1);

                            long minutes = remainingSeconds / TimeUnit.MINUTES.toSeconds(1);
                            remainingSeconds = remainingSeconds - TimeUnit.MINUTES.toSeconds(1) * minutes;

                            String timeText = String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
                            alarmStatusText.setText(timeText);
                            // Five minutes or less left, meaning 300 s or fewer, switches the
                            // countdown to the alert colour.
                            if (totalSeconds <= TimeUnit.MINUTES.toSeconds(5)) {
                                alarmStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                            } else {
                                alarmStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                            }

                            alarmTextAnimator.cancel();
                            alarmStatusText.clearAnimation();
                            // Handler will keep running
                            if (totalSeconds <= 0) {
                                // The flag is cleared before the recursive call, so the nested
                                // call takes the no-timer branch and shows "--:--" instead of
                                // recursing again.
                                settings.putBoolean("SAFETY_TIMER_SET_ON_SERVER", false);
                                AppContext.getInstance().getSafetyTimerController().dismissNotification();
                                updateAlarmStatus();
                            } else {
                                // The next tick re-enters through onAlarmTimerTick. onPause stops
                                // the chain by clearing the handler.
                                handler.postDelayed(timerRunnable, TimeUnit.SECONDS.toMillis(1));
                            }


                        } else {
                            //No timer
                            alarmTextAnimator.cancel();
                            alarmStatusText.clearAnimation();

                            alarmStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                            alarmStatusText.setText("--:--");
                        }
                        break;
                    // The blinking animator starts only if it is not already running, so repeated
                    // refreshes do not restart it.
                    case Active:
                        alarmStatusText.setText(R.string.active_alarm);
                        if (!alarmTextAnimator.isStarted()) {
                            alarmTextAnimator.start();
                        }
                        break;
                    // Pending stops the blinking and shows a steady alert-coloured label.
                    case Pending:
                        alarmTextAnimator.cancel();
                        alarmStatusText.clearAnimation();
                        alarmStatusText.setText(R.string.pending);
                        alarmStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                        break;
                }
            }
        }
    }

    private void refreshOptionsMenu() {
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The location text is shown only when the service is on and at least one of GPS or network is
     * enabled. It shows "none" in the alert colour until a first location is known.
     */
    private void updateLocation() {
        if (isAdded()) {

            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));

            if (enabled && (locationTracker.isGpsEnabled() || locationTracker.isNetworkEnabled())) {
                Location location = locationTracker.getLastLocation();
                if (location == null) {
                    locationText.setText(R.string.none);
                    locationText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                } else {
                    String text = LocationFormatter.accuracyLabel(location);
                    locationText.setText(text);
                    locationText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                }
            } else {
                locationText.setText(null);
            }
        }
    }

    /**
     * Shows how many seconds ago the last message arrived, capped at 300. For example, an age of
     * 42 shows "42 s", and 400 shows ">300 s".
     */
    private void updateMessageStatus() {
        if (isAdded()) {

            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));

            if (!enabled) {
                messageText.setText(null);
            } else {
                long age = messageManager.getAgeSeconds();

                DateTime timestamp = messageManager.getLastMessageTime();
                // An age of zero or less, or no timestamp, counts as no message yet.
                if (messageManager.getAgeSeconds() <= 0 || timestamp == null) {
                    messageText.setText(R.string.none);
                    messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                } else {
                    if (age <= 300) {
                        messageText.setText(String.format("%d s", age));
                    } else {
                        messageText.setText(String.format(">%d s", 300));
                    }
                    // The colour depends on the timestamp's distance from now in UTC, not on the
                    // age shown. A timestamp older than one hour turns the text to the alert
                    // colour, even while the age shown is capped.
                    long diff = DateTime.now(DateTimeZone.UTC).getMillis()
                            - timestamp.getMillis();
                    if (diff > ONE_HOUR_MILLIS) {
                        messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.alert_text_color));
                    } else {
                        messageText.setTextColor(ContextCompat.getColor(getActivity(), R.color.foreground_text_color));
                    }
                }
            }
        }
    }

    /**
     * Only the GPS provider name shows the GPS label. Every other provider name shows the network
     * label. Without a location the text is cleared.
     */
    private void updatePositionStatus() {
        if (isAdded()) {
            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));

            if (!enabled || (!locationTracker.isGpsEnabled() && !locationTracker.isNetworkEnabled())) {
                positionStatusText.setText(null);
            } else {

                Location location = locationTracker.getLastLocation();
                if (location != null) {
                    String provider = location.getProvider();
                    log.debug("updatePositionStatus, provider:" + provider);
                    if (TextUtils.equals(provider, LocationManager.GPS_PROVIDER)) {
                        positionStatusText.setText(R.string.gps);
                    } else {
                        positionStatusText.setText(R.string.network);
                    }
                } else {
                    positionStatusText.setText(null);
                }
            }

        }
    }

    /**
     * The name comes straight from the EC_DISPLAYNAME preference that server setting events
     * update.
     */
    private void updateDisplayName() {
        if (isAdded()) {
            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));

            if (!enabled) {
                responseCenterText.setText(null);
            } else {
                responseCenterText.setText(settings.getString("EC_DISPLAYNAME"));
            }
        }
    }

    /**
     * Checks in order: service off, then power-save mode, then normal. Off wins even while power
     * saving.
     */
    private void updateServiceMode() {
        if (isAdded()) {
            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));

            if (!enabled) {
                serviceModeText.setText(R.string.off);
            } else if (powerSaveManager.isPowerSaveMode()) {
                serviceModeText.setText(R.string.power_save);
            } else {
                serviceModeText.setText(R.string.normal);
            }
        }
    }

    /**
     * The test-alarm banner needs both the service and the test-alarm preference to be on.
     */
    private void updateTestAlarmVisibility() {
        if (isAdded()) {
            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service), getResources().getBoolean(R.bool.default_obrazo_service));

            if (!enabled) {
                testAlarmText.setVisibility(View.GONE);
            } else if (settings.getBoolean(getString(R.string.key_test_alarm), false)) {
                testAlarmText.setVisibility(View.VISIBLE);
            } else {
                testAlarmText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes each status view in turn. loadAlarmButtons runs last, after the pager has already
     * been notified once, so the buttons are rebuilt from the current preferences.
     */
    private void updateAllViews() {
        if (isAdded()) {
            updateServiceMode();
            updateDisplayName();
            updateMessageStatus();
            updateTestAlarmVisibility();
            updateButtonStatus();
            updateAlarmStatus();
            notifyPagerChanged();
            updateLocation();
            updateBeaconStatus();
            updatePositionStatus();

            refreshOptionsMenu();
            loadAlarmButtons();
        }
    }

    private void onPowerSaveChanged(boolean powerSave) {
        updateServiceMode();
    }

    /**
     * Message callbacks are posted to the handler rather than run directly, so onPause can cancel
     * any still queued.
     */
    private void onMessageRefresh() {
        handler.post(() -> onMessageChanged());
    }

    private void onMessageChanged() {
        updateMessageStatus();
    }

    /**
     * Only the service switch and the test-alarm key cause work. The service switch redraws
     * everything, because every view depends on it. Other keys are ignored.
     */
    private void onPreferenceChanged(SharedPreferences sharedPreferences,
                                     String key) {
        if (isAdded() && !isDetached() && getActivity() != null) {
            if (TextUtils.equals(getString(R.string.key_obrazo_service), key)) {
                updateAllViews();
            } else if (TextUtils.equals(key, getString(R.string.key_test_alarm))) {
                updateTestAlarmVisibility();
            }
        } else {
            log.debug("onSharedPreferenceChanged activity is not added or is detached or is null");
        }
    }

    private void onAlarmTimerTick() {
        updateAlarmStatus();
    }

    /**
     * No item is handled here. Returning false leaves every menu item to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return false;
    }

    /**
     * Pages map to buttons in a fixed order: first the app buttons, then the server buttons. With
     * one app button and three server buttons there are 4 pages, and position 2 reads
     * serverAlarmButtons.get(1).
     */
    private class AlarmPagerAdapter extends PagerAdapter {
        private Context context;

        public AlarmPagerAdapter(Context context) {
            this.context = context;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Each page is a newly inflated layout. Nothing is reused, and destroyItem simply
            // removes the view.
            View alarmButtonContainer = LayoutInflater.from(context).inflate(R.layout.alarm_button, container, false);

            final com.obrazo.alarmnew.ui.customview.AlarmButton activationButton = alarmButtonContainer.findViewById(R.id.buttonAlarm);

            AlarmButton button;
            if (position >= appAlarmButtons.size()) {
                button = serverAlarmButtons.get(position - appAlarmButtons.size());
            } else {
                button = appAlarmButtons.get(position);
            }
            //set borderColor, buttonColor, buttonTextColor
            final AlarmButton alarmButton = button;
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse. The
            // catch then resets all four colours to the resource defaults, while the text set
            // first stays.
            try {
                activationButton.setText(getLocalizedButtonText(alarmButton.getButtonText()));
                if (alarmButton.getStartColor() != null) {
                    activationButton.setStartButtonColor(Color.parseColor(alarmButton.getStartColor()));
                } else {
                    activationButton.setStartButtonColor(ContextCompat.getColor(getContext(), R.color.alarm_button_start_color));
                }
                if (alarmButton.getEndColor() != null) {
                    activationButton.setEndButtonColor(Color.parseColor(alarmButton.getEndColor()));
                } else {
                    activationButton.setEndButtonColor(ContextCompat.getColor(getContext(), R.color.alarm_button_end_color));
                }
                if (alarmButton.getBorderColor() != null) {
                    activationButton.setBorderColor(Color.parseColor(alarmButton.getBorderColor()));
                } else {
                    activationButton.setBorderColor(ContextCompat.getColor(getContext(), R.color.alarm_button_border_color));
                }
                if (alarmButton.getTextColor() != null) {
                    activationButton.setTextColor(Color.parseColor(alarmButton.getTextColor()));
                } else {
                    activationButton.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_button_text_color));
                }
            } catch (IllegalArgumentException e) {
                log.error("exception in instantiate item,ex:", e);
                activationButton.setBorderColor(ContextCompat.getColor(getContext(), R.color.alarm_button_border_color));
                activationButton.setStartButtonColor(ContextCompat.getColor(getContext(), R.color.alarm_button_start_color));
                activationButton.setEndButtonColor(ContextCompat.getColor(getContext(), R.color.alarm_button_end_color));
                activationButton.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_button_text_color));
            }


            // The service flag is read per page. When the service is off the button is not
            // clickable and gets no touch listener.
            boolean enabled = settings.getBoolean(getString(R.string.key_obrazo_service),
                    getResources().getBoolean(R.bool.default_obrazo_service));


            if (!enabled) {

                activationButton.setClickable(false);
            } else {

                activationButton.setClickable(true);

                AlarmController.AlarmState alarmState = AppContext.getInstance().getAlarmController().state;
                log.debug("adapter initiate item alarmState:" + alarmState);
                // Active and Pending draw the button in its disabled colours, but it stays
                // clickable and still gets the touch listener.
                if (alarmState == AlarmController.AlarmState.Active || alarmState == AlarmController.AlarmState.Pending) {
                    activationButton.setUseDisableColors(true);


                } else {
                    activationButton.setUseDisableColors(false);

                }
                // Implements press-and-hold. ACTION_DOWN schedules a message 1700 ms ahead, and
                // ACTION_UP or ACTION_CANCEL removes every pending alarm message. The message is
                // delivered only if the finger stays down that long.
                activationButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        log.debug("activationButton onTouch action:" + event.getAction());

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            Message msg;
                            // The message's what field is 0 for the app button and 1 for a server
                            // button. Its obj field carries that button's flags.
                            if (position < appAlarmButtons.size()) {
                                msg = Message.obtain(alarmHandler, 0, alarmButton.getFlags());
                            } else {
                                // For server pages the button is looked up again at touch time, so
                                // its flags come from the list as it is now. This shadows the
                                // captured alarmButton.
                                AlarmButton alarmButton = serverAlarmButtons.get(position - appAlarmButtons.size());
                                msg = Message.obtain(alarmHandler, 1, alarmButton.getFlags());
                            }
                            alarmHandler.sendMessageDelayed(msg, 1700);
                        } else {
                            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                alarmHandler.removeCallbacksAndMessages(null);
                            }
                        }

                        // Returning false lets the view's own touch handling go on, such as its
                        // pressed state.
                        return false;
                    }
                });
            }

            container.addView(alarmButtonContainer);
            return alarmButtonContainer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Pages in total: the app buttons plus the server buttons.
            return appAlarmButtons.size() + serverAlarmButtons.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marking every page as changed makes the ViewPager rebuild all pages on
            // notifyDataSetChanged. This refreshes their colours, texts and clickable state.
            return POSITION_NONE;
        }
    }

    /**
     * Power-save changes affect only the service-mode text.
     */
    private PowerSaveManager.PowerSaveListener powerSaveListener = powerSave -> onPowerSaveChanged(powerSave);

    private TaskListenerAdapter<BeaconUpdateTask, HashMap<String, String>> serverListener =
            new TaskListenerAdapter<BeaconUpdateTask,
                    HashMap<String, String>>() {
                @Override
                public void onProgress(BeaconUpdateTask controller, String action, HashMap<String, String> arg) {
                    super.onProgress(controller, action, arg);
                    // An event carrying EC_DISPLAYNAME refreshes the name, and one carrying button
                    // settings reloads the buttons; an event may carry both.
                    if (TextUtils.equals(ClientSettingsCommand.ACTION_SETTING_CHANGED, action)) {
                        if (arg.containsKey("EC_DISPLAYNAME")) {
                            updateDisplayName();
                        }
                        if (arg.containsKey("ALARM_BUTTONS") || arg.containsKey("ALARM_APP_BUTTON")) {
                            loadAlarmButtons();
                        }
                    }
                }

            };

    private MessageManager.MessageListener messageListener =
            () -> onMessageRefresh();


    /**
     * The button manager calls this whenever its state changes. The whole button row is redrawn
     * from the current manager's state.
     */
    private BleButtonListener bleButtonListener = new DefaultButtonListener() {
        @Override
        public void buttonUpdateUI() {
            updateButtonStatus();
        }

    };

    /**
     * Only reacts to beacon changes. Returning false from canInitiateBeaconScanning means this
     * screen never asks for a scan to start.
     */
    private BeaconController.OnBeaconChange beaconListener = new BeaconController.OnBeaconChange() {

        @Override
        public boolean canInitiateBeaconScanning() {
            return false;
        }

        @Override
        public void onClosestBeaconChange(BeaconInfo beaconInfo) {
            // Both beacon callbacks redraw the home icon through the handler, so updates left over
            // after onPause are dropped.
            handler.post(() -> onClosestChanged());
        }

        @Override
        public void onStopBeaconScanning() {
            handler.post(() -> onScanStopped());
        }

        private void onClosestChanged() {
            updateBeaconStatus();
        }

        private void onScanStopped() {
            updateBeaconStatus();
        }

    };


    /**
     * Provider toggles and new fixes trigger the same two refreshes, because both the location
     * text and the provider label depend on them.
     */
    private LocationListener locationListener = new NullLocationListener() {
        @Override
        public void onProviderStateChanged(boolean gpsEnabled,
                                           boolean networkEnabled) {
            super.onProviderStateChanged(gpsEnabled, networkEnabled);
            handler.post(() -> updateStatusAfterProviderChange());
        }

        @Override
        public void onLocationUpdate(Location location, boolean firstFix) {

            handler.post(() -> updateStatusAfterLocation());
        }

        private void updateStatusAfterProviderChange() {
            updateLocation();
            updatePositionStatus();
        }

        private void updateStatusAfterLocation() {
            updateLocation();
            updatePositionStatus();
        }
    };

    /**
     * One tick is one call to updateAlarmStatus, which schedules the next tick itself while the
     * timer is still running.
     */
    private Runnable timerRunnable = () -> onAlarmTimerTick();

    /**
     * Kept in a field because the same instance has to be passed to both register and unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (sharedPreferences, key) ->
                    onPreferenceChanged(sharedPreferences, key);

    /**
     * Any alarm progress refreshes the trigger row, the alarm state, the options menu and then the
     * buttons. The button reload runs 100 ms later through the handler, so onPause cancels it.
     */
    private TaskListenerAdapter<AlarmController, Alarm> alarmListener =
            new TaskListenerAdapter<AlarmController, Alarm>() {
                @Override
                public void onProgress(AlarmController controller, String action, Alarm alarm) {
                    super.onProgress(controller, action, alarm);
                    log.debug("alarmController onProgress");

                    updateButtonStatus();
                    updateAlarmStatus();
                    refreshOptionsMenu();

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadAlarmButtons();//update local alarm buttons given from server(or created locally after not getting buttons from server)
                        }
                    }, 100);

                }

            };

    /**
     * Action "5" refreshes the status only when no alarm is Active or Pending, because those
     * states would replace the countdown with alarm text. Success refreshes the status in every
     * state.
     */
    private TaskListenerAdapter<SafetyTimerController, Object> safetyTimerListener =
            new TaskListenerAdapter<SafetyTimerController, Object>() {
                @Override
                public void onProgress(SafetyTimerController controller, String action, Object arg) {
                    super.onProgress(controller, action, arg);
                    if (TextUtils.equals(String.valueOf(5), action)) {
                        if (alarmController.state == AlarmController.AlarmState.None) {
                            updateAlarmStatus();
                        }
                    }
                }

                @Override
                public void onSuccess(SafetyTimerController controller) {
                    updateAlarmStatus();

                }

            };

    /**
     * Picks the text whose locale has the app's language. For example, with texts for "en" and
     * "de" and language "de", the second is returned. It returns null for a null or empty list.
     */
    private String getLocalizedButtonText(List<AlarmButton.LocalizedText> buttonTexts) {
        if (buttonTexts == null || buttonTexts.isEmpty())
            return null;
        String lang = AppUtils.getLanguageCode(getContext());
        for (AlarmButton.LocalizedText localizedText : buttonTexts) {
            // Entries with an empty locale are skipped in the match, but one can still be returned
            // as the fallback when it is first in the list.
            if (!TextUtils.isEmpty(localizedText.getLocale())) {
                Locale locale = new Locale(localizedText.getLocale());
                if (locale.getLanguage().equals(lang))
                    return localizedText.getValue();
            }
        }
        // No language matched, so the first entry is used whatever its locale.
        return buttonTexts.get(0).getValue();//if not found then the first one
    }
}
