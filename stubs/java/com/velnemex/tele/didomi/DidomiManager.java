/*
 * Stand-in for the consent management service (Didomi SDK, not rebuilt here): it is ready at
 * once, and showNotice shows a plain consent notice whose button goes on through the listener's
 * getDatas(). Nothing is sent anywhere.
 */
package com.velnemex.tele.didomi;

import android.app.AlertDialog;
import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import com.velnemex.tele.R;

public class DidomiManager {

    private static final DidomiManager mInstance = new DidomiManager();
    private InitDidomiListener mListener;

    public interface InitDidomiListener {
        void onInit();

        void getDatas();
    }

    public static DidomiManager getInstance() {
        return mInstance;
    }

    public void initDidomi(Application application, InitDidomiListener listener) {
        mListener = listener;
        listener.onInit();
    }

    public void showNotice(AppCompatActivity activity) {
        final InitDidomiListener listener = mListener;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_accept, (dialog, which) -> listener.getDatas())
                .show();
    }
}
