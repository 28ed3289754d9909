/*
 * Log-in form fragment. onAttach picks the listener, and onCreateView binds the views and sends
 * the login and cancel clicks to onClick. login() locks the form and calls AccountManager.doLogin
 * with the trimmed e-mail and the raw password. The reply either tells the listener of the
 * connection, or unlocks the form and shows an error.
 */
package com.velnemex.tele.fragments.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnemex.tele.R;
import com.velnemex.tele.managers.AccountManager;
import com.velnemex.tele.utils.Utils;

/**
 * The log-in form (e-mail, password). Its listener is the parent fragment or, failing that, the
 * activity: it hears of the connection or of the cancel.
 */
public class BaseAccountFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "BaseAccountFragment";

    public interface AccountConnectionListener {
        void onConnection();

        void onCancel();
    }

    private AccountConnectionListener mListener;
    private EditText mEmail;
    private EditText mPassword;
    private TextView mError;
    private View mLoginButton;
    private View mProgress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment comes first, so inside AccountDialog the dialog hears first. If
        // neither parent nor activity implements the interface, mListener stays null and results
        // reach no one.
        if (getParentFragment() instanceof AccountConnectionListener) {
            mListener = (AccountConnectionListener) getParentFragment();
        } else if (context instanceof AccountConnectionListener) {
            mListener = (AccountConnectionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_login, container, false);
        mEmail = view.findViewById(R.id.account_email);
        mPassword = view.findViewById(R.id.account_password);
        mError = view.findViewById(R.id.account_error);
        mLoginButton = view.findViewById(R.id.account_login);
        mProgress = view.findViewById(R.id.account_progress);
        mLoginButton.setOnClickListener(this);
        view.findViewById(R.id.account_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_login) {
            login();
        } else if (v.getId() == R.id.account_cancel && mListener != null) {
            mListener.onCancel();
        }
    }

    private void login() {
        mError.setVisibility(View.GONE);
        // The button stays disabled while a request is pending, so a second tap cannot send a
        // second login.
        mLoginButton.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        Utils.hideKeyboard(getActivity());
        // Only the e-mail is trimmed; spaces in a password are kept.
        AccountManager.getInstance().doLogin(mEmail.getText().toString().trim(), mPassword.getText().toString(), new AccountManager.AccountListener() {
            @Override
            public void onResponse(String userId, String userName, String userEmail) {
                // The reply can come after the view is destroyed. Then it is ignored rather than
                // touching views that are gone.
                if (getView() == null) {
                    return;
                }
                // On success the button stays disabled, since the form is finished.
                mProgress.setVisibility(View.GONE);
                if (mListener != null) {
                    mListener.onConnection();
                }
            }

            @Override
            public void onError(String error) {
                if (getView() == null) {
                    return;
                }
                mProgress.setVisibility(View.GONE);
                mLoginButton.setEnabled(true);
                // A null or empty error falls back to the generic login error string.
                mError.setText(Utils.isEmptyString(error) ? getString(R.string.account_login_error) : error);
                mError.setVisibility(View.VISIBLE);
            }
        }, false);
    }
}
