/*
 * Shared setup for the home tests. Before each test, it starts the stub servers and clears the
 * Datas and RequestHandler singletons through their "mInstance" field, so no data or queue
 * survives from the last test. It also turns replay mode off. Two helpers wait for asynchronous
 * work: one for the next started screen, one for the packages and channels a home screen needs.
 */
package com.velnemex.tele.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velnemex.tele.StubServers;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.application.HomeConfiguration;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.io.Parser;
import com.velnemex.tele.io.volley.RequestHandler;
import com.velnemex.tele.managers.ChannelsManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stub server up, singletons of the last test gone, helpers to wait for started screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {

    protected Application app;

    @Before
    public void setUpServerAndSingletons() {
        StubServers.up();
        app = RuntimeEnvironment.getApplication();
        TestUtils.resetSingleton(Datas.class, "mInstance");
        TestUtils.resetSingleton(RequestHandler.class, "mInstance");
        HomeConfiguration.get().setReplayMode(false);
    }

    protected Intent awaitStarted() {
        // Peeks without consuming, so the start that ends the wait is still there to be returned.
        TestUtils.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** What the splash leaves behind: the packages, and the package's channels. */
    protected void loadPackage(int packageId) {
        // One flag per load, held in an array because the callbacks below may only capture
        // effectively final variables. Index 0 is set when the packages are parsed, and index 1
        // when the channels are refreshed.
        boolean[] done = new boolean[2];
        Parser.getPackages((response, cache) -> done[0] = true, null);
        Datas.getInstance().setSelectedPackageId(packageId);
        ChannelsManager.refresh(false, new ChannelsManager.Listener() {
            @Override
            public void onSuccess() {
                done[1] = true;
            }

            @Override
            public void onError() {
            }
        });
        TestUtils.await(() -> done[0] && done[1]);
    }
}
