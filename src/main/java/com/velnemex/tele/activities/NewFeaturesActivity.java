package com.velnemex.tele.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnemex.tele.R;
import com.velnemex.tele.activities.base.BaseNoActionBarActivity;
import com.velnemex.tele.activities.home.HomeActivity;

/**
 * Shown once after an app version change, instead of Home: the version's news and a button that
 * goes on to Home.
 */
public class NewFeaturesActivity extends BaseNoActionBarActivity {

    private static final String LOG_TAG = NewFeaturesActivity.class.getSimpleName();

    public static Intent newIntent(Context context) {
        return new Intent(context, NewFeaturesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_features);
        findViewById(R.id.new_features_continue).setOnClickListener(v -> {
            startActivity(HomeActivity.newIntent(NewFeaturesActivity.this, false));
            finish();
        });
    }
}
