package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * List preference whose summary is the entry of its current value.
 */
public class ListPreferenceWithSummary extends ListPreference {

    public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        return getEntry();
    }
}
