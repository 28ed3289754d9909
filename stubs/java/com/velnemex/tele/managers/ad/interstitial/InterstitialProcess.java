/*
 * Stand-in for the interstitial ad process (ad service, not rebuilt here): it shows no ad and
 * reports the ad closed, posted on the main thread.
 */
package com.velnemex.tele.managers.ad.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialProcess {

    private final OnCloseAdListener mListener;

    public interface OnCloseAdListener {
        void onCloseAd();
    }

    public InterstitialProcess(Activity activity, OnCloseAdListener listener) {
        mListener = listener;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).post(mListener::onCloseAd);
    }
}
