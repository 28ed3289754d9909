package com.velnemex.tele.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.velnemex.tele.R;
import com.velnemex.tele.activities.base.BaseNoActionBarActivity;
import com.velnemex.tele.fragments.account.BaseAccountFragment;

/**
 * The log-in screen on phones. Once connected it finishes, with result 99 when its caller waits
 * for it.
 */
public class AccountActivity extends BaseNoActionBarActivity implements BaseAccountFragment.AccountConnectionListener {

    private static final String LOG_TAG = "AccountActivity";
    private static final String ARG_FOR_RESULT = "for_result";
    public static final int RESULT_CONNECTED = 99;

    public static Intent newIntent(Context context, boolean forResult) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(ARG_FOR_RESULT, forResult);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.account_login_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.account_container, new BaseAccountFragment())
                    .commit();
        }
    }

    @Override
    public void onConnection() {
        if (getIntent().getBooleanExtra(ARG_FOR_RESULT, false)) {
            setResult(RESULT_CONNECTED);
        }
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }
}
