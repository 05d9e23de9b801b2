/*
 * Caches the latest battery level and status by receiving system battery broadcasts between start
 * and stop. getLevel returns the cached level.
 */
package telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.logging.AppLogger;

public class BatteryMonitor {
    private Context context;
    private AppLogger log;
    private boolean registered;
    private int level;
    private int status;
    /**
     * Missing extras fall back to level 0 and status -1. Because the battery broadcast is sticky,
     * registering delivers the current value right away.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }
    };


    public BatteryMonitor(Context context) {
        log = AppLogger.getLogger(getClass());
        this.context = context;
        this.registered = false;
    }

    /**
     * The registered flag keeps repeated start calls from registering the receiver twice.
     */
    public void start() {
        if (!registered) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(receiver, ifilter);
            registered = true;
        }
    }

    /**
     * registered is cleared before unregistering, so a later start registers again even if this
     * call throws. Unregistering a receiver that is not registered throws, and that exception is
     * logged and swallowed.
     */
    public void stop() {
        try {
            registered = false;
            context.unregisterReceiver(receiver);
        } catch (Throwable e) {
            e.printStackTrace();
            log.error("stop, exception",e);
        }
    }

    /**
     * Returns 0 until the first broadcast arrives.
     */
    public int getLevel() {
        return level;
    }
}
