/*
 * Stand-in for the analytics tag service (not rebuilt here): logs each event through MyLog and
 * keeps the last one sent.
 */
package com.velnemex.tele.stats;

import android.content.Context;

import com.velnemex.tele.utils.MyLog;

public class TagManager {

    private static StatEvent sLastEvent;

    public static void send(Context context, StatEvent event) {
        sLastEvent = event;
        MyLog.d("TagManager " + event);
    }

    public static StatEvent getLastEvent() {
        return sLastEvent;
    }
}
