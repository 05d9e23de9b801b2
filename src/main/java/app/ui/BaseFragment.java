/*
 * Fragment base class that logs each lifecycle callback by name after calling the framework's
 * version, so subclasses get lifecycle tracing just by extending it.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.logging.AppLogger;

public class BaseFragment extends Fragment {

    /**
     * Named from the runtime class, so entries from a subclass carry the subclass's name rather
     * than BaseFragment; subclasses also use it for their own logging.
     */
    protected final AppLogger log = AppLogger.getLogger(this.getClass().getName());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log.debug("onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.debug("onCreateView");
        // Returns the framework default; subclasses that show a layout override this and inflate
        // their own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.debug("onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log.debug("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log.debug("onDetach");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log.debug("onLowMemory");
    }

    @Override
    public void onPause() {
        super.onPause();
        log.debug("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        log.debug("onResume");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        log.debug("onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        log.debug("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        log.debug("onStop");
    }
}
