package app;

import android.app.Application;

/**
 * Parent of the app's Application class. ObrazoApplication adds the start-up work; this adds none.
 */
public class BaseApplication extends Application {
}
