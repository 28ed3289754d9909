/*
 * Drives SplashActivity and PushActivity under Robolectric and checks which screen each start
 * leads to. Each test builds the splash with splash(). It then reads the next started intent,
 * either through awaitStarted() from HomeTestBase or from the application shadow, and checks its
 * component with assertStarted(). The path depends on shared preferences set before the splash is
 * built. Tests that set PREF_FIRST_CALL_DIDOMI to false move on without clicking any dialog, and a
 * stored app version hash that differs routes the start through NewFeaturesActivity. Datas keeps
 * the selected package id the splash ends with.
 */
package com.velnemex.tele.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.pixplicity.easyprefs.library.Prefs;
import com.velnemex.tele.R;
import com.velnemex.tele.StubServers;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.activities.NewFeaturesActivity;
import com.velnemex.tele.activities.PushActivity;
import com.velnemex.tele.activities.SplashActivity;
import com.velnemex.tele.activities.home.HomeActivity;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.model.packages.Channel;
import com.victor.loading.rotate.RotateLoading;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: splash to Home (or new features), its errors and package rule; push. */
public class StartTest extends HomeTestBase {

    /**
     * Deep link with the app's custom scheme. The push tests check that it arrives unchanged in
     * the push_action_url extra, first on the splash intent and then on the Home intent.
     */
    private static final String LINK = "telemagazine://prog/1/1030100";

    /**
     * setup() runs the lifecycle through resume, so the splash has begun its loading before this
     * returns.
     */
    private SplashActivity splash(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * Compares class names only, and throws a NullPointerException if the intent has no explicit
     * component.
     */
    private void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void firstRunAsksConsentThenHome_updateShowsNewFeatures() {
        // With no preference stored yet, the splash shows a notice dialog. Home starts only after
        // its positive button is clicked.
        SplashActivity first = splash(new Intent(Intent.ACTION_MAIN));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertStarted(HomeActivity.class, awaitStarted());
        // Package 1 is the selection the splash ends with on this first run.
        assertEquals(1, Datas.getInstance().getSelectedPackageId());
        assertFalse(((RotateLoading) first.findViewById(R.id.splash_progress)).isStart());

        // next start, after an update: no notice, the new features, then Home
        ShadowAlertDialog.reset();
        // A stored hash that differs from the current one makes the splash treat this start as an
        // update and skip the notice.
        Prefs.putString("prefs_app_version_hash", "old");
        splash(new Intent(Intent.ACTION_MAIN));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent features = awaitStarted();
        assertStarted(NewFeaturesActivity.class, features);
        // Built from the exact intent the splash started, so any extras it carries reach the
        // features screen.
        NewFeaturesActivity screen = Robolectric.buildActivity(NewFeaturesActivity.class, features).setup().get();
        screen.findViewById(R.id.new_features_continue).performClick();
        assertStarted(HomeActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverDownWithoutCacheShowsErrorAndStopsSpinner() throws InterruptedException {
        Prefs.putBoolean("PREF_FIRST_CALL_DIDOMI", false);
        // Taken down inside the try, so the finally block brings the server back for later tests
        // even when an assertion fails.
        StubServers.down();
        try {
            SplashActivity screen = splash(new Intent(Intent.ACTION_MAIN));
            // Loading runs asynchronously, so the test polls until a toast exists instead of
            // asserting at once.
            TestUtils.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.error_data_loading), ShadowToast.getTextOfLatestToast());
            RotateLoading spinner = screen.findViewById(R.id.splash_progress);
            assertFalse(spinner.isStart());
            assertEquals(View.GONE, spinner.getVisibility());
            // No screen is started when loading fails and nothing is cached.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            StubServers.up();
        }
    }

    @Test
    public void savedPackageKeptOnlyWhileListed() {
        Prefs.putBoolean("PREF_FIRST_CALL_DIDOMI", false);
        // Package 7 is not in the listed packages, so the splash falls back to 1. Package 2 is
        // listed, so it is kept below.
        Datas.getInstance().setSelectedPackageId(7);
        splash(new Intent(Intent.ACTION_MAIN));
        awaitStarted();
        assertEquals(1, Datas.getInstance().getSelectedPackageId());

        Datas.getInstance().setSelectedPackageId(2);
        splash(new Intent(Intent.ACTION_MAIN));
        awaitStarted();
        assertEquals(2, Datas.getInstance().getSelectedPackageId());
        // ParserTest shows that package 1's channel list lacks third_part_id 334. Finding 334 here
        // proves that the channels of package 2 were loaded.
        boolean canalPlus = false;
        for (Channel channel : Datas.getInstance().getChannels()) {
            canalPlus |= channel.third_part_id == 334;
        }
        assertTrue(canalPlus);
    }

    private PushActivity push() {
        // Resolving the VIEW intent with the BROWSABLE category checks that the manifest routes
        // this link to PushActivity. Only then does the test set the class explicitly.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(PushActivity.class.getName(), info.activityInfo.name);
        view.setClassName(app, info.activityInfo.name);
        return Robolectric.buildActivity(PushActivity.class, view).setup().get();
    }

    @Test
    public void pushWhileAppNotRunningGoesThroughSplashToHome() {
        // With no other activity alive, PushActivity finishes itself and hands the link on to the
        // splash.
        assertTrue(push().isFinishing());
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertStarted(SplashActivity.class, splash);
        assertEquals(LINK, splash.getStringExtra("push_action_url"));

        Prefs.putBoolean("PREF_FIRST_CALL_DIDOMI", false);
        splash(splash);
        Intent home = awaitStarted();
        assertStarted(HomeActivity.class, home);
        assertEquals(LINK, home.getStringExtra("push_action_url"));
    }

    @Test
    public void pushWhileAppRunningGoesStraightHome() {
        // A live NewFeaturesActivity makes the app count as running, so the push skips the splash
        // and starts Home with the link.
        Robolectric.buildActivity(NewFeaturesActivity.class).setup();
        push();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertStarted(HomeActivity.class, home);
        assertEquals(LINK, home.getStringExtra("push_action_url"));
    }
}
