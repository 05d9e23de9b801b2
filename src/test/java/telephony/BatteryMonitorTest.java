/*
 * Checks that BatteryMonitor, once started, takes its level from the EXTRA_LEVEL of an
 * ACTION_BATTERY_CHANGED broadcast.
 */
package telephony;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {

    @Test
    public void keepsTheLevelOfTheLatestBatteryBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryMonitor monitor = new BatteryMonitor(app);
        monitor.start();

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        // The broadcast is delivered on the main looper, so the level can only be read after
        // idling it.
        ShadowLooper.idleMainLooper();

        assertEquals(57, monitor.getLevel());
    }
}
