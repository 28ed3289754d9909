/*
 * Boot screen that shows a spinner until startup work ends, then opens the next screen. On start
 * it sets up the SDKs (TV directly, mobile after the consent step) and updates the security
 * provider. It then runs two branches in parallel: an interstitial ad, and a chain of data loads
 * (topics, then packages, then live and replay channels together). Four flags record progress, and
 * every branch ends by calling startApplication, which proceeds only once all four are true, so
 * whichever branch finishes last opens the next screen. A data error with no cached data stops the
 * spinner and shows a message.
 */
package com.velnemex.tele.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.batch.android.Batch;
import com.velnemex.tele.R;
import com.velnemex.tele.activities.base.BaseTransparentStatusBarActivity;
import com.velnemex.tele.activities.home.HomeActivity;
import com.velnemex.tele.application.App;
import com.velnemex.tele.application.Constant;
import com.velnemex.tele.didomi.DidomiManager;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.io.Parser;
import com.velnemex.tele.io.volley.RequestHandler;
import com.velnemex.tele.io.volley.request.GsonRequest;
import com.velnemex.tele.managers.ad.interstitial.InterstitialProcess;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.model.programs.Topic;
import com.velnemex.tele.utils.MyLog;
import com.velnemex.tele.utils.Utils;
import com.velnemex.tele.utils.billing.BillingManager;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.pixplicity.easyprefs.library.Prefs;
import com.victor.loading.rotate.RotateLoading;

public class SplashActivity extends BaseTransparentStatusBarActivity {

    private static final String LOG_TAG = SplashActivity.class.getSimpleName();
    /**
     * Set when the replay channel list for the chosen package has loaded, from the network or the
     * cache; unlike the ad flags, it is not reset in onStart.
     */
    private boolean datasReplayLoaded;
    /**
     * Set when the live channel list for the chosen package has loaded, from the network or the
     * cache.
     */
    private boolean datasLoaded;
    /**
     * Set when the interstitial closes, or at once for users who have the in-app purchase.
     */
    private boolean mAdClosed;
    /**
     * Keeps a second interstitial from starting; it is reset together with mAdClosed in each
     * onStart.
     */
    private boolean mAdLaunched;

    /**
     * NEW_TASK with CLEAR_TASK drops any activities already in the task, so the splash becomes its
     * root; PushActivity uses this when the app is not running.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Do-not-disturb is turned on here and off in startApplication, so Batch messages are held
        // back while the splash is shown.
        Batch.Messaging.setDoNotDisturbEnabled(true);
        Utils.lockScreen(this);
        setContentView(R.layout.activity_splash);

        Log.d(LOG_TAG, "onCreate");
        RotateLoading rotateLoading = findViewById(R.id.splash_progress);
        rotateLoading.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The ad flags are reset on every start, so coming back to this screen waits for a new ad,
        // while the data flags keep their values.
        mAdClosed = false;
        mAdLaunched = false;
        // TV builds skip the consent step and go straight to the security provider and loading.
        if (Constant.IS_TV) {
            App.getInstance().initTvSDK(this);
            updateAndroidSecurityProvider();
        } else {
            // init Mobile SDK
            DidomiManager.getInstance().initDidomi(App.getInstance(), new DidomiManager.InitDidomiListener() {
                @Override
                public void onInit() {
                    Log.d(LOG_TAG, "initDidomi - onInit - ");
                    // On the first run the consent notice is shown and loading waits for the
                    // listener's getDatas callback; later runs load at once, because getDatas
                    // clears the pref.
                    if (Prefs.getBoolean("PREF_FIRST_CALL_DIDOMI", true)) {
                        DidomiManager.getInstance().showNotice((AppCompatActivity) App.getActivity());
                    } else {
                        getDatas();
                    }
                }

                @Override
                public void getDatas() {
                    Log.d(LOG_TAG, "initDidomi - getDatas");
                    // The mobile SDKs are set up only here, after the consent step.
                    App.getInstance().initMobileSDK(SplashActivity.this);
                    Prefs.putBoolean("PREF_FIRST_CALL_DIDOMI", false);
                    updateAndroidSecurityProvider();
                }
            });
        }
    }

    /**
     * installIfNeeded runs synchronously and throws if Play services are missing or need repair;
     * the ad and the data loads start only after it returns normally.
     */
    private void updateAndroidSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this);

            // App init
            startInterstitialProcess();
            getData();

        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Users who paid skip the ad: both ad flags are set and startApplication is tried at once,
     * which goes through only if the data is already loaded.
     */
    private void startInterstitialProcess() {
        if (!BillingManager.getInstance().hasInAppPurchased()) {
            if (!mAdLaunched) {
                mAdLaunched = true;
                new InterstitialProcess(SplashActivity.this, new InterstitialProcess.OnCloseAdListener() {
                    @Override
                    public void onCloseAd() {
                        mAdClosed = true;
                        startApplication();
                    }
                }).start();
            }
        } else {
            mAdLaunched = true;
            mAdClosed = true;
            startApplication();
        }
    }

    private void getData() {
        // Sends a single request to App.getMediametrieUrl() with no listener, so startup does not
        // wait for it; packages are requested only after topics arrive or cached topics exist.
        RequestHandler.getInstance().sendSimplyRequest(App.getMediametrieUrl());
        Parser.getTopics(new GsonRequest.Listener<Topic[]>() {
            @Override
            public void onResponse(Topic[] response, boolean isCacheLoad) {
                loadPackages();
            }
        }, new GsonRequest.ErrorListener<Topic[]>() {
            @Override
            public void onErrorResponse(VolleyError error, Topic[] data) {
                if (Utils.isListEmpty(data)) {
                    Utils.showErrorMessage(R.string.error_data_loading);
                    RotateLoading rotateLoading = findViewById(R.id.splash_progress);
                    rotateLoading.stop();
                } else {
                    loadPackages();
                }
            }
        });
    }

    private void loadPackages() {
        Parser.getPackages(new GsonRequest.Listener<com.velnemex.tele.model.packages.Package[]>() {
            @Override
            public void onResponse(com.velnemex.tele.model.packages.Package[] response, boolean isCacheLoad) {
                checkSelectedPackage(response);
            }
        }, new GsonRequest.ErrorListener<com.velnemex.tele.model.packages.Package[]>() {
            @Override
            public void onErrorResponse(VolleyError error, com.velnemex.tele.model.packages.Package[] data) {
                if (Utils.isListEmpty(data)) {
                    Utils.showErrorMessage(R.string.error_data_loading);
                    RotateLoading rotateLoading = findViewById(R.id.splash_progress);
                    rotateLoading.stop();
                } else {
                    checkSelectedPackage(data);
                }
            }
        });
    }

    /**
     * Picks the package to load: the stored selection if the server list still holds it, otherwise
     * the default. Example: stored id 7 with list [3, 5 flagged default] gives 5; nothing stored
     * (-1) also gives 5; an empty list gives -1 and the no-packages message.
     */
    private void checkSelectedPackage(com.velnemex.tele.model.packages.Package[] packageArray) {
        int packageId = Datas.getInstance().getSelectedPackageId();
        int defaultPackage = findDefaultPackage(packageArray);
        if (packageId == -1) {
            packageId = defaultPackage;
        } else {
            if (!findSelectedPackage(packageId, packageArray)) {
                packageId = defaultPackage;
            }
        }

        if (packageId != -1) {
            Datas.getInstance().setSelectedPackageId(packageId);
            // Live and replay channel lists are requested at the same time; each sets its own
            // flag, and both must arrive before startApplication goes on.
            Parser.getChannels(packageId, new GsonRequest.Listener<Channel[]>() {
                @Override
                public void onResponse(Channel[] response, boolean isCacheLoad) {
                    Datas.getInstance().recoverSelectedChannels();
                    datasLoaded = true;
                    startApplication();
                }
            }, new GsonRequest.ErrorListener<Channel[]>() {
                @Override
                public void onErrorResponse(VolleyError error, Channel[] data) {
                    if (Utils.isListEmpty(data)) {
                        Utils.showErrorMessage(R.string.error_data_loading);
                        RotateLoading rotateLoading = findViewById(R.id.splash_progress);
                        rotateLoading.stop();
                    } else {
                        Datas.getInstance().recoverSelectedChannels();
                        datasLoaded = true;
                        startApplication();
                    }
                }
            });
            Parser.getReplayChannels(packageId, new GsonRequest.Listener<Channel[]>() {
                @Override
                public void onResponse(Channel[] response, boolean isCacheLoad) {
                    Datas.getInstance().recoverSelectedReplaysChannels();
                    datasReplayLoaded = true;
                    startApplication();
                }
            }, new GsonRequest.ErrorListener<Channel[]>() {
                @Override
                public void onErrorResponse(VolleyError error, Channel[] data) {
                    if (Utils.isListEmpty(data)) {
                        Utils.showErrorMessage(R.string.error_data_loading);
                        RotateLoading rotateLoading = findViewById(R.id.splash_progress);
                        rotateLoading.stop();
                    } else {
                        Datas.getInstance().recoverSelectedReplaysChannels();
                        datasReplayLoaded = true;
                        startApplication();
                    }
                }
            });
        } else {
            Utils.showErrorMessage(R.string.error_message_no_packages);
        }
    }

    /**
     * Called as each branch finishes and does nothing until all four flags are true. Then it stops
     * the spinner, allows Batch messages again and opens the next screen after 500 ms, using a
     * Handler bound to the calling thread.
     */
    private void startApplication() {
        if (datasLoaded && datasReplayLoaded && mAdClosed && mAdLaunched) {
            MyLog.d("startApplication preHandler");
            RotateLoading rotateLoading = findViewById(R.id.splash_progress);
            rotateLoading.stop();
            Batch.Messaging.setDoNotDisturbEnabled(false);
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            MyLog.d("startApplication postHandler");
                            // When the version hash has changed, the new-features screen opens
                            // instead of home, and any push URL is not passed on along that path.
                            if (App.getInstance().appVersionHashChanged()) {
                                Intent intent = NewFeaturesActivity.newIntent(SplashActivity.this);
                                startActivity(intent);
                            } else {
                                Intent intent = HomeActivity.newIntent(SplashActivity.this, false);
                                // The push URL set by PushActivity when the app was not running is
                                // forwarded to home unchanged.
                                String pushActionURL = getIntent().getStringExtra("push_action_url");
                                if (pushActionURL != null) {
                                    Log.d(LOG_TAG, "there was a push");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("push_action_url", pushActionURL);
                                    intent.putExtras(bundle);
                                }
                                startActivity(intent);
                            }
                        }
                    },
                    500);
        }
    }

    /**
     * Linear search that stops at the first match; it returns true only if some package has the
     * given id.
     */
    private boolean findSelectedPackage(int id, com.velnemex.tele.model.packages.Package[] array) {
        boolean ret = false;
        for (int i = 0; !ret && i < array.length; ++i) {
            if (array[i].id == id) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the id of the first package flagged isDefault, else the first package's id, else -1
     * for a null or empty array. Example: ids [4, 9] with none flagged returns 4.
     */
    private int findDefaultPackage(com.velnemex.tele.model.packages.Package[] array) {
        int defaultId = -1;
        if (array != null) {
            boolean found = false;
            for (int i = 0; !found && i < array.length; ++i) {
                com.velnemex.tele.model.packages.Package pack = array[i];
                if (pack.isDefault) {
                    defaultId = pack.id;
                    found = true;
                }
            }
            if (!found && array.length > 0) {
                defaultId = array[0].id;
            }
        }
        return defaultId;
    }
}
