/*
 * Fragment that shows a description of personal data collection, with the brand name filled into a
 * format string resource. It also registers as taking part in the options menu.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PersonalDataFragment extends BaseFragment {

    public PersonalDataFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host that this fragment takes part in building the options menu.
        setHasOptionsMenu(true);
    }

    /**
     * The layout is inflated with attachToRoot false because the fragment manager attaches the
     * returned view. The description format receives the brand name as both of its arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(eu.obrazo.skygdandroid.R.layout.fragment_personal_data, container, false);
        ((TextView)view.findViewById(eu.obrazo.skygdandroid.R.id.textViewDescription))
                .setText(
                        getString(
                                eu.obrazo.skygdandroid.R.string.personal_data_collection_description,
                                getString(eu.obrazo.skygdandroid.R.string.brand_name),
                                getString(eu.obrazo.skygdandroid.R.string.brand_name)));

        return view;
    }

    public static PersonalDataFragment newInstance() {
        return new PersonalDataFragment();
    }
}
