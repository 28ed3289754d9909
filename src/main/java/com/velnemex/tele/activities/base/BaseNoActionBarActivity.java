package com.velnemex.tele.activities.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that sets its own Toolbar (the app theme has no action bar).
 */
public abstract class BaseNoActionBarActivity extends AppCompatActivity {

    /**
     * Called by App on the screen on top when the app comes back to the foreground.
     */
    public void onBecameForeground() {
    }
}
