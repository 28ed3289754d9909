/*
 * Writes debug messages to the platform log under one fixed tag.
 */
package com.velnemex.tele.utils;

import android.util.Log;

public class MyLog {
    private static final String LOG_TAG = "Tele";

    public static void d(String message) {
        Log.d(LOG_TAG, message);
    }
}
