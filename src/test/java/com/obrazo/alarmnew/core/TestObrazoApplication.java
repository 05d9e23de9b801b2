package com.obrazo.alarmnew.core;

import com.obrazo.alarmnew.api.ObrazoApiClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import app.core.AppContext;

/**
 * The application Robolectric creates in tests (its "Test" + application name convention): the app's
 * process-wide singletons outlive a test in the shared sandbox, so each test starts with fresh ones.
 */
public class TestObrazoApplication extends ObrazoApplication {

    @Override
    public void onCreate() {
        setStatic(AppContext.class, "instance", newAppContext());
        super.onCreate();
        ObrazoApiClient.needRebuildApiClient();
        setStatic(ObrazoApiClient.class, "userSettings", AppContext.getInstance().getPreferenceStore());
    }

    private static AppContext newAppContext() {
        try {
            Constructor<AppContext> constructor = AppContext.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
