/*
 * Dialog that hosts BaseAccountFragment in its child fragment manager. That fragment picks its
 * parent fragment as listener first, so connection and cancel arrive here. Each one dismisses the
 * dialog and is then passed on to the listener given to showDialog.
 */
package com.velnemex.tele.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velnemex.tele.R;
import com.velnemex.tele.fragments.account.BaseAccountFragment;

/**
 * The log-in form in a dialog, on tablets. It closes on connection or cancel and tells its
 * listener.
 */
public class AccountDialog extends DialogFragment implements BaseAccountFragment.AccountConnectionListener {

    public static final String TAG = "account_dialog";

    /**
     * Set only by showDialog and kept in no bundle, so it is null if the system re-creates the
     * dialog; the null checks below cover that case.
     */
    private BaseAccountFragment.AccountConnectionListener mListener;

    public static AccountDialog showDialog(FragmentManager fragmentManager, BaseAccountFragment.AccountConnectionListener listener) {
        AccountDialog dialog = new AccountDialog();
        dialog.mListener = listener;
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation. After a re-creation the child fragment manager restores the
        // form, and adding one here would stack a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.account_container, new BaseAccountFragment())
                    .commit();
        }
    }

    @Override
    public void onConnection() {
        // The dialog is dismissed before the listener hears of the result.
        dismiss();
        if (mListener != null) {
            mListener.onConnection();
        }
    }

    @Override
    public void onCancel() {
        dismiss();
        if (mListener != null) {
            mListener.onCancel();
        }
    }
}
