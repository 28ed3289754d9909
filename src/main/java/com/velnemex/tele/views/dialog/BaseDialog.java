package com.velnemex.tele.views.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog whose view comes from createDialog; its views may use it as their click listener.
 */
public abstract class BaseDialog extends DialogFragment implements View.OnClickListener {

    protected abstract View createDialog(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createDialog(inflater, container);
    }
}
