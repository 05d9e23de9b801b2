/*
 * Checks that the button manager choice outlives the factory that made it. A fresh
 * ButtonManagerFactory on the same context returns whatever manager the shared factory last set.
 * Once the choice is cleared, it falls back to SafeClickManager.
 */
package com.obrazo.alarmnew.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class ButtonManagerFactoryTest {

    @Test
    public void bringsBackTheManagerChosenBefore() {
        Context context = RuntimeEnvironment.getApplication();
        // Bluetooth LE is declared present before the factory is first read, so the default is
        // checked with the feature available.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ButtonManagerFactory factory = AppContext.getInstance().getButtonManagerFactory();
        assertEquals("SafeClickManager", factory.getCurrentManager().getClass().getSimpleName());

        factory.setCurrentManager(ButtonManagerType.FlicManager);
        // A new factory, not the shared one, is asked, which shows the choice does not live only
        // in the instance that set it.
        assertEquals("FlicManager", new ButtonManagerFactory(context).getCurrentManager().getClass().getSimpleName());

        factory.clearAssignedButtonManager();
        assertEquals("SafeClickManager", new ButtonManagerFactory(context).getCurrentManager().getClass().getSimpleName());
    }
}
