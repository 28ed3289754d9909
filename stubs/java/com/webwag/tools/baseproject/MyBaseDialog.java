/*
 * Stand-in for the maker's base DialogFragment (not published): inflates getLayoutId() when it is
 * not 0 and shows the dialog full screen when the "arg_is_fullscreen" argument is true.
 */
package com.webwag.tools.baseproject;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public abstract class MyBaseDialog extends DialogFragment {

    public static final String ARG_IS_FULLSCREEN = "arg_is_fullscreen";

    protected abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getBoolean(ARG_IS_FULLSCREEN)) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getLayoutId() == 0 ? null : inflater.inflate(getLayoutId(), container, false);
    }
}
