package power;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppContext;
import app.device.AlarmScheduler;
import app.logging.AppLogger;
import app.storage.PreferenceStore;

import eu.obrazo.skygdandroid.R;

/**
 * Power-save mode as the settings set it: key_power_save on with list position 1 (always) or 2
 * (daily from the start time to the stop time, across midnight when the stop time is earlier;
 * equal times mean all day). With a window, the next switch is scheduled through AlarmScheduler;
 * its intent brings ObrazoForegroundService back to update(). Listeners hear each change on the
 * main thread.
 */
public class PowerSaveManager {
    public static final String ACTION_POWER_SAVE_MODE_CHANGED = PowerSaveManager.class.getName() + ".ACTION_POWER_SAVE_MODE_CHANGED";

    public interface PowerSaveListener {
        void onPowerSaveChanged(boolean powerSave);
    }

    private final Context context;
    private final AppLogger logger = AppLogger.forClass(PowerSaveManager.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<PowerSaveListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean powerSaveMode;

    public PowerSaveManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the settings, sets the mode for the current time and schedules the next switch.
     */
    public synchronized void update() {
        PreferenceStore settings = AppContext.getInstance().getPreferenceStore();
        int position = settings.getInt(context.getString(R.string.key_power_save_enabled_list_position), 0);
        boolean mode = position > 0 && settings.getBoolean(context.getString(R.string.key_power_save),
                context.getResources().getBoolean(R.bool.default_power_save));
        long nextSwitchMillis = 0;
        if (mode && position > 1) {
            int start = settings.getInt(context.getString(R.string.key_power_save_start_hour), 0) * 60
                    + settings.getInt(context.getString(R.string.key_power_save_start_minute), 0);
            int stop = settings.getInt(context.getString(R.string.key_power_save_stop_hour), 0) * 60
                    + settings.getInt(context.getString(R.string.key_power_save_stop_minute), 0);
            if (start != stop) {
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());
                int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                mode = start < stop ? minute >= start && minute < stop : minute >= start || minute < stop;

                // The next switch is the stop time while on and the start time while off.
                int next = mode ? stop : start;
                Calendar switchTime = (Calendar) now.clone();
                switchTime.set(Calendar.HOUR_OF_DAY, next / 60);
                switchTime.set(Calendar.MINUTE, next % 60);
                switchTime.set(Calendar.SECOND, 0);
                switchTime.set(Calendar.MILLISECOND, 0);
                if (!switchTime.after(now)) {
                    switchTime.add(Calendar.DAY_OF_MONTH, 1);
                }
                nextSwitchMillis = switchTime.getTimeInMillis();
            }
        }
        logger.info("update, position:" + position + ",powerSave:" + mode + ",nextSwitch:" + nextSwitchMillis);
        if (nextSwitchMillis > 0) {
            AlarmScheduler.scheduleAlarm(context, nextSwitchMillis, ACTION_POWER_SAVE_MODE_CHANGED,
                    ACTION_POWER_SAVE_MODE_CHANGED.hashCode(), true, logger);
        } else {
            AlarmScheduler.cancelAlarm(context, ACTION_POWER_SAVE_MODE_CHANGED, ACTION_POWER_SAVE_MODE_CHANGED.hashCode(), logger);
        }
        if (mode != powerSaveMode) {
            powerSaveMode = mode;
            final boolean powerSave = mode;
            for (PowerSaveListener listener : listeners) {
                mainHandler.post(() -> listener.onPowerSaveChanged(powerSave));
            }
        }
    }

    /**
     * Cancels the scheduled switch; the mode stays as it is until the next update().
     */
    public synchronized void stop() {
        AlarmScheduler.cancelAlarm(context, ACTION_POWER_SAVE_MODE_CHANGED, ACTION_POWER_SAVE_MODE_CHANGED.hashCode(), logger);
    }

    /**
     * AlarmController calls this with false when an alarm has ended; the mode and the next switch
     * are then worked out again from the settings.
     */
    public void setAlarmActive(boolean active) {
        logger.info("setAlarmActive:" + active);
        update();
    }

    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    public void addPowerSaveListener(PowerSaveListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removePowerSaveListener(PowerSaveListener listener) {
        listeners.remove(listener);
    }
}
