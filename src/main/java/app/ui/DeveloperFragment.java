/*
 * Lets the user pick the server URL the app talks to and toggle extended logging. The URL comes
 * from the fixed ServerUrls lists or is typed in as a custom URL. Settings are read and written
 * through the PreferenceStore taken in onCreate, so onCreate must run before onCreateView uses it.
 * The server button opens a single-choice dialog whose OK handler either applies a listed URL or
 * opens an InputDialogFragment; that dialog's onConfirmed drops one trailing slash, checks the
 * text and applies it. Every path that changes the URL ends in applyServerUrl, which finishes the
 * hosting activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.config.ServerUrls;
import app.core.AppContext;
import app.dialog.InputDialogFragment;
import app.storage.PreferenceStore;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.ui.activity.LoginActivity;

import eu.obrazo.skygdandroid.R;

public class DeveloperFragment extends BaseFragment
        implements InputDialogFragment.InputListener {

    /**
     * Bundle key for the logout flag; onCreate treats a missing key as true.
     */
    private static final String NEED_LOGOUT_AFTER_CHANGING_SERVER_URL = "NEED_LOGOUT_AFTER_CHANGING_SERVER_URL";

    private Button serverUrlButton;
    private SwitchCompat extendedLogsSwitch;

    /**
     * URL that the next applyServerUrl call stores; the list dialog, the custom input and the
     * reset each set it just before that call.
     */
    private String serverUrl;
    private PreferenceStore settings;
    private boolean logoutAfterChange;
    /**
     * Position of the stored URL in ServerUrls.urls, or ServerUrls.urls.length when it matches no
     * entry, which is where showServerDialog appends the custom row. updateServerLabel sets it.
     */
    private int serverIndex;

    /**
     * Returns true as soon as one part is null or empty; an empty array gives false.
     */
    private static boolean anyEmpty(final String[] parts) {
        for (final String part : parts) {
            if (TextUtils.isEmpty(part)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidUrl(final String url) {
        boolean result = true;

        // Limit -1 keeps empty leading and trailing pieces, so " x" becomes "" and "x", two parts,
        // and a leading or trailing space is rejected too.
        final String[] parts = url.split("\\s+", -1);
        // The whole input is stored as the URL, so any whitespace in it makes it invalid.
        if (parts.length != 1) {
            return false;
        }
        final String item = parts[parts.length - 1];
        final String[] subParts = item.split("\\.");

        if (item.length() > 6) {
            if (item.substring(0, 7).equalsIgnoreCase("http://")) {
                // http
                if (subParts.length >= 2) {
                    result = !anyEmpty(subParts);
                } else {
                    result = false;
                }
            } else {
                // https ?
                if (item.length() <= 7) {
                    result = false;
                } else {
                    // Reached only with at least eight characters, so substring(0, 8) cannot
                    // throw.
                    if (item.substring(0, 8).equalsIgnoreCase("https://")) {
                        if (subParts.length >= 2) {
                            result = !anyEmpty(subParts);
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    private static void onServerDialogNegative(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    private static void onServerItemChecked(final DialogInterface dialog, final int which) {
        // do nothing, we handle selection of items in the positive button callback of dialog
    }

    /**
     * Keeps the logout flag in the fragment arguments, where the framework keeps it across
     * recreation of the fragment.
     */
    public static DeveloperFragment newInstance(boolean needLogoutAfterChangingServerUrl) {
        DeveloperFragment fragment = new DeveloperFragment();

        final Bundle args = new Bundle();
        args.putBoolean(NEED_LOGOUT_AFTER_CHANGING_SERVER_URL, needLogoutAfterChangingServerUrl);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an AppCompatActivity with a support action bar for this cast and call
        // to work.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.title_developer));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppContext.getInstance().getPreferenceStore();

        // Unless the caller passed false, a URL change logs the user out first.
        logoutAfterChange = getArguments().getBoolean(NEED_LOGOUT_AFTER_CHANGING_SERVER_URL, true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                   final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_developer, container, false);

        serverUrlButton = view.findViewById(R.id.buttonSelectServerUrl);
        extendedLogsSwitch = view.findViewById(R.id.switchExtendedLogs);

        // The stored state is applied before the listener is attached, so this setChecked writes
        // nothing back and flags no client rebuild.
        extendedLogsSwitch.setChecked(settings.getBoolean("key_extended_logs_enabled", false));

        extendedLogsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onExtendedLogsToggled(buttonView, isChecked));

        view.findViewById(R.id.buttonResetSettings).setOnClickListener(v -> onResetClicked(v));

        // Needs serverUrlButton and settings already assigned; it also sets serverIndex, which the
        // server dialog preselects.
        updateServerLabel();

        serverUrlButton.setOnClickListener(v -> showServerDialog(v));

        return view;

    }

    @Override
    public void onConfirmed(final String input, final String tag) {
        String url = null;
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.url_is_empty), Toast.LENGTH_LONG).show();
        } else {
            url = input;
            if (input.charAt(input.length() - 1) == '/') {
                url = input.substring(0, input.length() - 1);
            }
            if (isValidUrl(url)) {
                serverUrl = url;
                applyServerUrl();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.url_is_not_valid),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCancelled(final String tag) {

    }

    /**
     * Builds a two-line button label: the fixed title, then the label of the stored URL, or the
     * custom-URL text when no entry matches. An unset URL counts as R.string.server_uri. The loop
     * does not stop at a match, so if several entries equal the stored URL the last one wins.
     */
    private void updateServerLabel() {
        final StringBuilder serverUrlLabel = new StringBuilder(getString(R.string.select_server_url));
        serverUrlLabel.append('\n');
        final String urlFromSettings = settings.getString("key_server_url",
                getString(R.string.server_uri));
        String urlNonEditable = getString(R.string.custom_server_url);
        // Starts at the custom index, so a URL that matches no entry leaves the appended custom
        // row selected.
        serverIndex = ServerUrls.urls.length;
        for (int i = 0; i < ServerUrls.urls.length; i++) {
            if (TextUtils.equals(urlFromSettings, ServerUrls.urls[i])) {
                urlNonEditable = ServerUrls.labels[i];
                serverIndex = i;
            }
        }
        serverUrlLabel.append(urlNonEditable);
        serverUrlButton.setText(serverUrlLabel.toString());
    }

    private void showServerDialog(final View view) {
        // Copies every fixed label and appends the custom entry at index ServerUrls.labels.length,
        // the position onServerDialogPositive treats as custom.
        final String[] labels = new String[ServerUrls.labels.length + 1];
        int labelsIndex = 0;
        for (final String label : ServerUrls.labels) {
            labels[labelsIndex++] = label;
        }
        labels[ServerUrls.labels.length] = getString(R.string.custom_server_url);

        // The dialog is not cancelable, so it closes only through OK or Cancel. Row clicks are
        // ignored, and the OK handler reads the checked row back from the list view.
        new AlertDialog.Builder(getContext(),
                R.style.AppTheme_AlertDialogTheme)
                .setTitle(R.string.select_server_url)
                .setSingleChoiceItems(labels, serverIndex, (dialog, which) -> onServerItemChecked(dialog, which))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onServerDialogPositive(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onServerDialogNegative(dialog, which))
                .setCancelable(false)
                .show();
    }

    private void onServerDialogPositive(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        final AlertDialog alertDialog = (AlertDialog) dialog;
        final int checkedItemPosition =
                alertDialog.getListView().getCheckedItemPosition();
        if (checkedItemPosition != ServerUrls.labels.length) {
            if (checkedItemPosition != serverIndex) {
                serverUrl = ServerUrls.urls[checkedItemPosition];
                applyServerUrl();
            }
        } else {
            String baseUrl = "https://";
            if (serverIndex == ServerUrls.labels.length) {
                // custom server url already selected
                baseUrl = settings.getString("key_server_url", getString(R.string.server_uri));
            }
            final InputDialogFragment inputDialogFragment = InputDialogFragment
                    .newInstance(getString(R.string.input_custom_server_url_title),
                            getString(android.R.string.ok),
                            getString(android.R.string.cancel), baseUrl,
                            "INPUT_DIALOG_CUSTOM_SERVER_URL",
                            R.style.AppTheme_AlertDialogTheme);
            // The confirmed text arrives in onConfirmed; a cancel goes to the empty onCancelled.
            inputDialogFragment.setListener(this);
            inputDialogFragment.show(getParentFragmentManager(), "INPUT_DIALOG_CUSTOM_SERVER_URL");
        }
    }

    /**
     * Stores the switch state and marks the API client for rebuild, as a server URL change also
     * does.
     */
    private void onExtendedLogsToggled(final CompoundButton buttonView, final boolean isChecked) {
        settings.putBoolean("key_extended_logs_enabled", isChecked);
        ObrazoApiClient.needRebuildApiClient();
    }

    /**
     * Turns developer mode off and restores the default URL from R.string.server_uri. If the
     * switch was on, its listener stores false and flags a rebuild. applyServerUrl runs even when
     * the default is already stored, so a reset always restarts login and closes this screen while
     * attached.
     */
    private void onResetClicked(final View view) {
        extendedLogsSwitch.setChecked(false);
        serverUrl = getString(R.string.server_uri);
        settings.putBoolean("key_developer_mode_enabled", false);
        applyServerUrl();
    }

    private void applyServerUrl() {
        // The whole switch is skipped when getActivity() returns null.
        if (getActivity() != null) {
            if (logoutAfterChange) {
                AppContext.getInstance().getLoginController().logout();
            }
            // The login screen is started before the new URL is saved and the client is flagged.
            // Finishing the activity last removes the developer screen from the back stack.
            LoginActivity.startLogin(getContext());
            settings.putString("key_server_url", serverUrl);
            ObrazoApiClient.needRebuildApiClient();
            getActivity().finish();
        }
    }

}
