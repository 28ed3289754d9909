/*
 * Receives a push notification's link and passes it on as the "push_action_url" extra. If the app
 * is already running, it goes straight to the home screen. Otherwise it goes through the splash
 * screen, which forwards it to home once loading ends.
 */
package com.velnemex.tele.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velnemex.tele.activities.home.HomeActivity;
import com.velnemex.tele.application.App;

public class PushActivity extends Activity {

    private static final String LOG_TAG = PushActivity.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only marks the activity to close, so the rest of onCreate still runs and starts
        // the next screen.
        finish();

        Uri uri = getIntent().getData();

        Bundle bundle = new Bundle();
        bundle.putString("push_action_url", uri.toString());

        Intent intent;

        if (App.getInstance().isAppExist()) {
            Log.d(LOG_TAG, "push when app exist");
            intent = HomeActivity.newIntent(this, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtras(bundle);
        } else {
            Log.d(LOG_TAG, "push when app does not exist");
            intent = SplashActivity.newIntent(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }
}
