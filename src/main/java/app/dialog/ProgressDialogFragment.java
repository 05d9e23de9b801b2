/*
 * Builds an indeterminate please-wait progress dialog with the MaterialDialogs library;
 * newInstance stores no arguments, so nothing needs restoring.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.obrazo.skygdandroid.R;

public class ProgressDialogFragment extends LoggingFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new MaterialDialog.Builder(getActivity())
            .content(R.string.please_wait)
            .widgetColorRes(R.color.accent)
            .autoDismiss(false)
            .cancelable(false)
            .progress(true, 0)
            .build();
    }

    public static ProgressDialogFragment newInstance()
    {
        return new ProgressDialogFragment();
    }
}
