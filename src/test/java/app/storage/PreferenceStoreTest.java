/*
 * Checks PreferenceStore, the app-wide key-value store from AppContext. The first test covers
 * plain puts, overwrites, removal and reset. The second merges server Setting rows with
 * updateSettings, which returns the changed rows keyed by setting name. It then passes that map to
 * saveSettings, which stores each value as a typed preference according to the row's type string.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.obrazo.alarmnew.storage.database.greendao.Setting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void keepsOverwritesAndResetsValues() {
        PreferenceStore store = AppContext.getInstance().getPreferenceStore();
        // The second put replaces the first, so only the later number is read back.
        store.putString("phonenumber", "+4520000001");
        store.putString("phonenumber", "+4520000002");
        store.putLong("lastBeaconSentDate", 42L);
        store.putBoolean("key_obrazo_service", true);

        // The settings screens read the same default preferences.
        assertEquals("+4520000002", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("phonenumber", null));
        assertEquals(42L, store.getLong("lastBeaconSentDate"));
        // After removal the key is absent, and getLong falls back to 0.
        store.remove("lastBeaconSentDate");
        assertFalse(store.contains("lastBeaconSentDate"));
        assertEquals(0L, store.getLong("lastBeaconSentDate"));

        // reset removes every key, whatever its type: the string reads back null and the boolean
        // key is gone.
        store.reset();
        assertNull(store.getString("phonenumber"));
        assertFalse(store.contains("key_obrazo_service"));
    }

    @Test
    public void updateSettingsReturnsOnlyWhatChangedAndSaveSettingsStoresTypedValues() {
        PreferenceStore store = AppContext.getInstance().getPreferenceStore();
        // On the first merge every row is new, so all three are reported as changed.
        HashMap<String, Setting> changed = store.updateSettings(Arrays.asList(
                new Setting(null, "EC_DISPLAYNAME", "Centre", "string", true, false),
                new Setting(null, "BEACON_SCAN_TIME", "10", "long", false, false),
                new Setting(null, "APP_VERSION", "2224", "int", false, false)), false);
        assertEquals(3, changed.size());

        // In the second merge EC_DISPLAYNAME is identical and left out. BEACON_SCAN_TIME changes
        // from 10 to 20. APP_VERSION keeps its value but differs in the last flag. key_send_sms is
        // new. Exactly these three names are expected.
        changed = store.updateSettings(Arrays.asList(
                new Setting(null, "EC_DISPLAYNAME", "Centre", "string", true, false),
                new Setting(null, "BEACON_SCAN_TIME", "20", "long", false, false),
                new Setting(null, "APP_VERSION", "2224", "int", false, true),
                new Setting(null, "key_send_sms", "true", "boolean", true, true)), false);
        assertEquals("[APP_VERSION, BEACON_SCAN_TIME, key_send_sms]", new TreeSet<>(changed.keySet()).toString());
        // The merge also writes the row to the database, where LocationRepository.getSetting reads
        // the new value.
        assertEquals("20", AppContext.getInstance().getLocationRepository().getSetting("BEACON_SCAN_TIME").getValue());
        // Overwriting (at login) hands on every setting, changed or not.
        assertEquals(1, store.updateSettings(Arrays.asList(
                new Setting(null, "EC_DISPLAYNAME", "Centre", "string", true, false)), true).size());

        // saveSettings converts each value by its type string: the long 20, the int 2224 and the
        // boolean true.
        store.saveSettings(changed, false);
        assertEquals(20L, store.getLong("BEACON_SCAN_TIME"));
        assertEquals(2224, store.getInt("APP_VERSION", 0));
        assertTrue(store.getBoolean("key_send_sms", false));
    }
}
