package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.obrazo.alarmnew.storage.database.greendao.Setting;

import java.util.HashMap;
import java.util.List;

import app.core.AppContext;

/**
 * The app's settings, kept in its default SharedPreferences. The server's settings are also kept
 * as Setting rows (see LocationRepository), which hold whether each is visible and changeable.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * null when the key is not stored.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * 0 when the key is not stored.
     */
    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Clears every stored preference but the server chosen on the developer screen, which the
     * login that resets the store has just used. The stored server Settings stay.
     */
    public void reset() {
        String serverUrl = preferences.getString("key_server_url", null);
        preferences.edit().clear().putString("key_server_url", serverUrl).apply();
    }

    /**
     * Stores each setting that differs from the stored one with its key (each one when overwrite)
     * and returns those by key. No settings give an empty map.
     */
    public HashMap<String, Setting> updateSettings(List<Setting> settings, boolean overwrite) {
        HashMap<String, Setting> changed = new HashMap<>();
        if (settings == null) {
            return changed;
        }
        LocationRepository repository = AppContext.getInstance().getLocationRepository();
        for (Setting setting : settings) {
            Setting stored = repository.getSetting(setting.getKey());
            if (overwrite || stored == null || !TextUtils.equals(stored.getValue(), setting.getValue())
                    || !TextUtils.equals(stored.getType(), setting.getType())
                    || stored.getVisible() != setting.getVisible() || stored.getChangeable() != setting.getChangeable()) {
                repository.saveSetting(setting);
                changed.put(setting.getKey(), setting);
            }
        }
        return changed;
    }

    /**
     * Writes each setting's value under its key as the type it names ("int", "long", "boolean",
     * else a string). The preferences' own listeners hear of each change, notify set or not.
     */
    public void saveSettings(HashMap<String, Setting> settings, boolean notify) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Setting setting : settings.values()) {
            String type = setting.getType();
            if ("int".equals(type)) {
                editor.putInt(setting.getKey(), Integer.parseInt(setting.getValue()));
            } else if ("long".equals(type)) {
                editor.putLong(setting.getKey(), Long.parseLong(setting.getValue()));
            } else if ("boolean".equals(type)) {
                editor.putBoolean(setting.getKey(), setting.getBoolValue());
            } else {
                editor.putString(setting.getKey(), setting.getValue());
            }
        }
        editor.apply();
    }

    /**
     * Told the key of each preference that changed. The store keeps no copy of the values, so
     * there is nothing to refresh.
     */
    public void onPreferenceChanged(String key) {
    }
}
