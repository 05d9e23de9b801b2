/*
 * Keeps the one active ButtonManager in step with the type stored in the settings.
 * getCurrentManager builds it lazily from the stored type name, setCurrentManager swaps it when
 * another type is chosen, and clearAssignedButtonManager forgets the stored choice. The factory's
 * own listener list is the lasting record: createManager gives every listener in it to each new
 * manager, and a manager being replaced has them removed first.
 */
package com.obrazo.alarmnew.bluetooth;

import android.content.Context;

import com.obrazo.alarmnew.bluetooth.flic.FlicManager;
import com.obrazo.alarmnew.bluetooth.safeclick.SafeClickManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppContext;
import app.logging.AppLogger;
import app.storage.PreferenceStore;
import eu.obrazo.skygdandroid.R;

/**
 * Holds the current button manager: the one last chosen, as remembered in the settings, else
 * SafeClickManager. Listeners added here are handed on to the manager that replaces it.
 */
public class ButtonManagerFactory {

    private final AppLogger LOG = AppLogger.forClass(getClass());

    private final Context context;

    /**
     * Copy-on-write, so the unsynchronized addListener and removeListener can run while a
     * synchronized method iterates the list.
     */
    private final List<BleButtonListener> listeners = new CopyOnWriteArrayList<>();

    private ButtonManager currentManager;

    public ButtonManagerFactory(Context context) {
        this.context = context;
    }

    public synchronized ButtonManager getCurrentManager() {
        if (currentManager == null) {
            // A missing or unknown stored name keeps the SafeClickManager default set just below.
            String manager = getSettings().getString(context.getString(R.string.key_last_connected_safe_click_manager), null);
            ButtonManagerType type = ButtonManagerType.SafeClickManager;
            for (ButtonManagerType candidate : ButtonManagerType.values()) {
                if (candidate.name().equals(manager)) {
                    type = candidate;
                }
            }
            currentManager = createManager(type);
        }
        return currentManager;
    }

    /**
     * Remembers the chosen type; a button remembered for another type is forgotten. A manager of
     * another type is cleared and replaced, and the listeners move to the new one.
     */
    public synchronized void setCurrentManager(ButtonManagerType type) {
        LOG.info("setCurrentManager:" + type);
        PreferenceStore settings = getSettings();
        String key = context.getString(R.string.key_last_connected_safe_click_manager);
        // A remembered button belongs to one manager type, so switching types drops it; choosing
        // the stored type again changes nothing.
        if (!type.name().equals(settings.getString(key, null))) {
            settings.remove(context.getString(R.string.key_last_connected_safe_click));
            settings.putString(key, type.name());
        }
        // The manager is matched to the type by its class's simple name, which the enum names
        // mirror. The same type keeps its manager and its connection.
        if (currentManager != null && !currentManager.getClass().getSimpleName().equals(type.name())) {
            for (BleButtonListener listener : listeners) {
                currentManager.removeListener(listener);
            }
            // The old button is torn down before its replacement is made, and the old manager no
            // longer holds the factory's listeners.
            currentManager.clear();
            currentManager = null;
        }
        if (currentManager == null) {
            currentManager = createManager(type);
        }
    }

    /**
     * Disconnects the current button and forgets the remembered button and its manager.
     */
    public synchronized void clearAssignedButtonManager() {
        LOG.info("clearAssignedButtonManager");
        if (currentManager != null) {
            currentManager.clear();
        }
        PreferenceStore settings = getSettings();
        // currentManager itself is kept, so getCurrentManager still returns the cleared manager
        // until setCurrentManager replaces it.
        settings.remove(context.getString(R.string.key_last_connected_safe_click_manager));
        settings.remove(context.getString(R.string.key_last_connected_safe_click));
        settings.remove(context.getString(R.string.key_last_connected_safe_click_classname));
    }

    public void addListener(BleButtonListener listener) {
        // Recorded here as well so that a later manager also receives it; getCurrentManager may
        // have to build the manager first.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        getCurrentManager().addListener(listener);
    }

    public void removeListener(BleButtonListener listener) {
        listeners.remove(listener);
        getCurrentManager().removeListener(listener);
    }

    /**
     * Any type other than FlicManager gets a SafeClickManager.
     */
    private ButtonManager createManager(ButtonManagerType type) {
        ButtonManager manager = type == ButtonManagerType.FlicManager
                ? new FlicManager(context) : new SafeClickManager(context);
        for (BleButtonListener listener : listeners) {
            manager.addListener(listener);
        }
        return manager;
    }

    private PreferenceStore getSettings() {
        return AppContext.getInstance().getPreferenceStore();
    }
}
