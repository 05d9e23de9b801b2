package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.core.AppContext;
import app.logging.AppLogger;
import app.storage.PreferenceStore;

/**
 * Base dialog fragment that logs each lifecycle callback under the concrete subclass's class name,
 * so subclasses get this tracing by extending it.
 */
public class LoggingFragment extends DialogFragment {
    /**
     * Resolved when the fragment is constructed, so AppContext must already hold its instance
     * before any subclass is created.
     */
    protected final PreferenceStore preferences = AppContext.getInstance().getPreferenceStore();
    private final AppLogger logger = AppLogger.getLogger(getClass().getName());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.log("onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.log("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs before delegating, while the other callbacks call super first; the view returned is
        // whatever the superclass builds.
        logger.log("onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.log("onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.log("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.log("onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.log("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.log("onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.log("onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.log("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.log("onStop");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        logger.log("onDismiss");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.log("onLowMemory");
    }
}
