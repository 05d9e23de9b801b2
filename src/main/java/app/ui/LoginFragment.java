/*
 * Shows the phone-number and access-code login form and passes valid input to the login controller
 * held by AppContext. On a click, the input is first compared with a developer pair stored in
 * settings; a match opens the developer screen instead of logging in. Otherwise
 * validateCredentials marks field errors, and only input that passes every check reaches login.
 * Each field's ErrorClearingWatcher hides that field's error as soon as its text changes.
 */
package app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obrazo.alarmnew.ui.activity.DeveloperActivity;

import app.core.AppContext;
import app.logging.AppLogger;
import app.storage.PreferenceStore;

import eu.obrazo.skygdandroid.R;

public class LoginFragment extends BaseFragment {

    private AppLogger tracker;

    private TextInputLayout phoneLayout;
    private EditText phoneInput;
    private TextInputLayout accessCodeLayout;
    private EditText accessCodeInput;

    private TextView versionView;

    /**
     * Hides the error of one TextInputLayout on any text change, so an error from
     * validateCredentials lasts only until the user edits that field.
     */
    private final class ErrorClearingWatcher implements TextWatcher {

        private final TextInputLayout layout;

        ErrorClearingWatcher(final TextInputLayout layout) {
            this.layout = layout;
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            layout.setErrorEnabled(false);
        }

        @Override
        public void afterTextChanged(final Editable editable) {}
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = AppLogger.getLogger(getClass());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                   final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login, container, false);

        phoneLayout = view.findViewById(R.id.textInputLayoutUsername);
        phoneInput = view.findViewById(R.id.editPhoneNumber);
        // Puts the cursor after any text already in the phone field.
        if (phoneInput.getText().length() > 0) {
            phoneInput.setSelection(phoneInput.getText().length());
        }
        phoneInput.addTextChangedListener(new ErrorClearingWatcher(phoneLayout));

        accessCodeLayout = view.findViewById(R.id.textInputLayoutPassword);
        accessCodeInput = view.findViewById(R.id.editAccessCode);
        accessCodeInput.addTextChangedListener(new ErrorClearingWatcher(accessCodeLayout));

        versionView = view.findViewById(R.id.appVersion);
        // The layout may lack the version view, so the text is set only when it is found.
        if (versionView != null) {
            versionView.setText(String.format(getString(R.string.version_information),
                    "3.7.0-p2", 2224));
        }

        view.findViewById(R.id.buttonLogin).setOnClickListener(v -> onLoginClicked(v));

        return view;
    }

    /**
     * Checks both fields and sets an error on each one that fails, so both errors can show at
     * once. The phone number needs at least three characters and a leading '+'. "+12" passes, "+1"
     * gets the too-short error and "123" gets the must-start-with-plus error. The access code only
     * has to be non-empty, and an empty code overrides a valid phone result.
     */
    private boolean validateCredentials(final String username, final String pass) {
        boolean isValid = false;

        // username validation
        if (TextUtils.isEmpty(username)) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.phonenumbertoshort));
        } else if (username.length() < 3) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.phonenumbertoshort));
        } else {
            if (username.charAt(0) != '+') {
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError(getString(R.string.phonenumbermuststartwithplust));
            } else {
                isValid = true;
            }
        }

        // password validation
        if (TextUtils.isEmpty(pass)) {
            accessCodeLayout.setErrorEnabled(true);
            accessCodeLayout.setError(getString(R.string.accesscodetoshort));
            isValid = false;
        }
        return isValid;
    }

    private void onLoginClicked(final View view) {
        tracker.log("press login button");
        final String username = phoneInput.getText().toString();
        final String accessCode = accessCodeInput.getText().toString();
        final PreferenceStore settings = AppContext.getInstance().getPreferenceStore();
        // The developer phone and access-code pair, stored in the settings
        // key_developer_phone_number and key_developer_access_code, skips login. It turns on
        // developer mode and extended logs, then opens the developer screen. No pair is built in:
        // while those settings are unset, every input takes the normal login.
        if (TextUtils.equals(phoneInput.getText().toString(), settings.getString("key_developer_phone_number")) &&
                TextUtils.equals(accessCodeInput.getText().toString(), settings.getString("key_developer_access_code"))) {

            settings.putBoolean("key_developer_mode_enabled", true);
            settings.putBoolean("key_extended_logs_enabled", true);

            DeveloperActivity.start(getActivity());
        } else {
            // When the check fails, the field errors set by validateCredentials are the only
            // feedback and no login is attempted.
            if (validateCredentials(username, accessCode)) {
                AppContext.getInstance().getLoginController().login(username, accessCode);
            }
        }
    }
}
