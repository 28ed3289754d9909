/*
 * Ad stand-in (the ad service is not rebuilt here): the banner ad view, which shows no ad.
 */
package com.velnemex.tele.managers.ad.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
    }
}
