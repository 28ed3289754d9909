/*
 * Converts dp to pixels by the screen density; for example, 10 dp at density 2.0 gives 20 px.
 */
package com.velnemex.tele.utils;

import android.content.Context;

public class UITools {
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
