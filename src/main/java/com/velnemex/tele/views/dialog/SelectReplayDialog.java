/*
 * Lists replay titles taken from the fragment arguments. A tap on a row reports that row's index
 * to the listener; the Cancel button, back or an outside tap reports -1. The titles travel in
 * arguments, but the listener is only a field, so it must be set again on a recreated fragment.
 */
package com.velnemex.tele.views.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velnemex.tele.R;

/**
 * Lets the user pick one of a program's replays; the listener gets its index, or -1 when the
 * dialog is cancelled.
 */
public class SelectReplayDialog extends DialogFragment {

    private static final String ARG_TITLES = "replay_titles";

    public interface SelectReplayListener {
        void onReplaySelected(int index);
    }

    private SelectReplayListener mListener;

    /**
     * Builds the dialog this way so the titles go into the arguments bundle.
     */
    public static SelectReplayDialog newDialog(String[] replayTitles) {
        SelectReplayDialog dialog = new SelectReplayDialog();
        Bundle args = new Bundle();
        args.putStringArray(ARG_TITLES, replayTitles);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(SelectReplayListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.replay_select_title)
                .setItems(getArguments().getStringArray(ARG_TITLES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(which);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button dismisses the dialog rather than cancelling it, so
                        // onCancel does not run and -1 is reported once, from here.
                        select(-1);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside tap cancels the dialog, which reports -1 like the Cancel button.
        select(-1);
    }

    private void select(int index) {
        // When no listener is set, the choice is dropped.
        if (mListener != null) {
            mListener.onReplaySelected(index);
        }
    }
}
