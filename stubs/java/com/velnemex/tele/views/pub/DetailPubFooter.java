/*
 * Ad stand-in (the ad service is not rebuilt here): the detail screens' footer ad view, which
 * shows no ad.
 */
package com.velnemex.tele.views.pub;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velnemex.tele.utils.MyLog;

public class DetailPubFooter extends FrameLayout {

    public DetailPubFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAds(String contentUrl) {
        MyLog.d("DetailPubFooter stand-in: no ad for " + contentUrl);
    }

    public void stopLoadingPub() {
    }

    public void onDestroy() {
    }
}
