package com.obrazo.alarmnew.bluetooth.flic;

import static com.obrazo.alarmnew.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrazo.alarmnew.bluetooth.BleButtonState;
import com.obrazo.alarmnew.bluetooth.ButtonManager;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.ButtonManagerType;
import com.obrazo.alarmnew.bluetooth.ButtonTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import app.core.AppContext;
import bluetooth.Device;
import bluetooth.Flic2Manager;
import eu.obrazo.skygdandroid.R;

/**
 * A Flic button paired, clicked and lost through the app's ButtonManagerFactory and FlicManager,
 * with the Flic stand-in playing the button. FlicManager and Flic2Manager keep static state, so the
 * Flic checks stay in this one test.
 */
@RunWith(RobolectricTestRunner.class)
public class FlicManagerTest extends ButtonTestBase {
    private final Recorder recorder = new Recorder();

    @Test
    public void tripleClickRaisesTheSafeClickAlarmAndStateChangesReachTheListeners() throws Exception {
        ButtonManagerFactory factory = AppContext.getInstance().getButtonManagerFactory();
        factory.setCurrentManager(ButtonManagerType.FlicManager);
        factory.addListener(recorder);
        ButtonManager manager = factory.getCurrentManager();
        Device button = new Device("80:E4:DA:70:00:01");
        Flic2Manager.getInstance().addNearbyButton(button);
        // the first two back-off tiers cut to nothing: a wait timed from more than a second back is
        // the last tier (300 s)
        prefs.putLong(context.getString(R.string.key_scan_period1), 0);
        prefs.putLong(context.getString(R.string.key_scan_period2), 0);

        manager.initializeButtonAndConnect(true);
        waitFor(() -> recorder.events.contains("connected:true"));
        assertEquals(BleButtonState.BUTTON_CONNECTED, manager.getButtonState());
        assertEquals(button.getBdAddr(), prefs.getString(context.getString(R.string.key_last_connected_safe_click)));

        button.click(true, false, false);
        button.click(true, false, false);
        button.click(true, false, false);
        assertEquals(Collections.singletonList("3"), alarmFlags());

        // Lost, then found again after the first back-off (10 s); twice, each time after more than
        // a second connected, so a loss timed from the one before would wait the last tier.
        for (int loss = 0; loss < 2; loss++) {
            Thread.sleep(1000);
            recorder.events.clear();
            button.setInRange(false);
            waitFor(() -> manager.getButtonState() == BleButtonState.BUTTON_DISCONNECTED);
            button.setInRange(true);
            waitFor(() -> recorder.events.contains("connected:false"), Duration.ofMillis(500));
            assertTrue(manager.isButtonConnected());
        }
    }
}
