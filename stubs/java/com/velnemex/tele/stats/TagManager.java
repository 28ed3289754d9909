/*
 * Stand-in for the analytics tag service (not rebuilt here): logs each event through MyLog.
 */
package com.velnemex.tele.stats;

import android.content.Context;

import com.velnemex.tele.utils.MyLog;

public class TagManager {

    public static void send(Context context, StatEvent event) {
        MyLog.d("TagManager " + event);
    }
}
