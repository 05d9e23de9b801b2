/*
 * Shows a titled list of string options in an AlertDialog. A tap on an entry reports its position
 * and the tag to the optional OptionListener and then dismisses the dialog. The title, options,
 * theme and tag travel in the argument Bundle written by newInstance and are read into fields by
 * onCreate, which also creates the logger that the other methods use. The Cancel button only
 * cancels the dialog and does not call the listener. The listener is kept only in a field, so it
 * has to be set again on a recreated instance.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import eu.obrazo.skygdandroid.R;
import app.logging.AppLogger;

public class OptionsDialogFragment extends LoggingFragment
{
    public interface OptionListener
    {
        /**
         * pos is the index of the tapped entry in the options list passed to newInstance.
         */
        void onOptionSelected(int pos, String tag);
    }

    private final static String KEY_TITLE = "KEY_TITLE";

    private final static String KEY_OPTIONS = "KEY_OPTIONS";

    private final static String KEY_THEME = "KEY_THEME";
    private final static String KEY_TAG = "KEY_TAG";

    private String title;
    private ArrayList<String> options;
    private int theme;
    private String tag;
    private OptionListener listener;
    private AppLogger log;

    /**
     * Reports before dismissing, so the listener runs while the fragment is still showing.
     */
    private void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        log.write("select option with position:" + position);
        if(listener != null)
            listener.onOptionSelected(position, tag);
        dismiss();
    }

    /**
     * Cancels rather than dismisses, so the dialog's cancel path runs; no OptionListener method is
     * called for it.
     */
    private void onCancelClicked(DialogInterface dialog, int which)
    {
        log.write("cancel by negative button");
        dialog.cancel();
    }

    /**
     * theme is a style resource id handed to AlertDialog.Builder; 0 means the context's default
     * dialog theme.
     */
    public static OptionsDialogFragment newInstance(String title, ArrayList<String> options, int theme, String tag)
    {
        OptionsDialogFragment dialogFragment = new OptionsDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putStringArrayList(KEY_OPTIONS, options);
        args.putInt(KEY_THEME, theme);
        args.putString(KEY_TAG, tag);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log = AppLogger.create(getClass().getName());
        log.write("onCreate");

        // A missing key reads as null, or as 0 for the theme.
        title = getArguments().getString(KEY_TITLE);
        options = getArguments().getStringArrayList(KEY_OPTIONS);
        theme = getArguments().getInt(KEY_THEME);
        tag = getArguments().getString(KEY_TAG);
        log.write("title:" + title +
                " options:" + options +
                " theme:" + theme +
                " tag:" + tag);
    }

    @Override
    public void onDestroyView()
    {
        log.write("onDestroyView");
        // Clear the dialog's dismiss message before the view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        log.write("onCreateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), theme);

        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is handed to builder.setView instead of being
        // added to a parent.
        View dialogView = inflater.inflate(R.layout.dialog_fragment_options, (ViewGroup) getView(), false);

        ListView listView = dialogView.findViewById(R.id.listView);
        // With null options the list gets no adapter, so the dialog shows only the title and the
        // Cancel button.
        if(options != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, options);
            listView.setAdapter(adapter);
        }
        // The position passed on matches the index in options, because the adapter shows that list
        // in order.
        listView.setOnItemClickListener((parent, view, position, id) ->
                                            onItemSelected(parent, view, position, id));

        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));

        return builder.create();
    }

    /**
     * Null before onCreate has run, or when no options were passed.
     */
    public ArrayList<String> getOptions()
    {
        return options;
    }

    public void setListener(OptionListener listener)
    {
        this.listener = listener;
    }
}
