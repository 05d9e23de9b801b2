package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.obrazo.skygdandroid.R;

/**
 * Takes no arguments and uses only fixed resources, so a recreated instance looks the same without
 * any bundle.
 */
public class ProgressDialogFragment extends LoggingFragment
{
    @Override
    public Dialog i2(Bundle savedInstanceState)
    {
        MaterialDialog dialog = new MaterialDialog.Builder(w())
            .f(R.string.please_wait)
            .C(R.color.accent)
            .a(false)
            .d(false)
            .w(true, 0)
            .b();
        return dialog;
    }

    public static ProgressDialogFragment newInstance()
    {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        return progressDialogFragment;
    }
}
