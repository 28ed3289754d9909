/*
 * Stand-in for the maker's base DialogFragment (not published): shows the dialog full screen when
 * the "arg_is_fullscreen" argument is true; each dialog inflates its own getLayoutId().
 */
package com.webwag.tools.baseproject;

import android.os.Bundle;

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
}
