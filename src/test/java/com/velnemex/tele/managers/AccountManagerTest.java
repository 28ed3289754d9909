/*
 * Runs AccountManager's log-in, account, password, profile and disconnect calls against
 * StubServers. It checks the listener results and the shared state they change: the connection
 * flag, the selected package and channels in Datas, and the profile the server then holds. Result
 * folds the AccountListener callbacks into one string that a test can wait for and compare. Each
 * test starts with a fresh Datas on package 2. setUp does not reset the AccountManager singleton,
 * so its state carries over from one test to the next.
 */
package com.velnemex.tele.managers;

import static org.junit.Assert.*;

import com.velnemex.tele.StubServers;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.application.App;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.io.Parser;
import com.velnemex.tele.io.ParserTest;
import com.velnemex.tele.model.account.AccountProfile;
import com.velnemex.tele.model.packages.Channel;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log-in, account creation, passwords, profile and disconnection against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /**
     * The same instance for every test, because setUp resets only Datas.
     */
    private final AccountManager mManager = AccountManager.getInstance();

    /** "ok:<userId>:<name>" or "error:<message>". */
    static final class Result implements AccountManager.AccountListener {
        /**
         * Never cleared after await, so each request gets its own Result.
         */
        final AtomicReference<String> value = new AtomicReference<>();

        @Override
        public void onResponse(String userId, String userName, String userEmail) {
            // The e-mail is left out, so a success reads like ok:u1:jdupont. A null id or name
            // prints as null.
            value.set("ok:" + userId + ":" + userName);
        }

        @Override
        public void onError(String error) {
            value.set("error:" + error);
        }

        String await() {
            // Polls until either callback has stored a value.
            TestUtils.await(() -> value.get() != null);
            return value.get();
        }
    }

    @BeforeClass
    public static void server() {
        StubServers.up();
    }

    @Before
    public void setUp() {
        TestUtils.resetSingleton(Datas.class, "mInstance");
        // Package 2 is the selection before log-in. A change to package 1 can therefore only come
        // from a loaded profile.
        Datas.getInstance().setSelectedPackageId(2);
    }

    /**
     * Reads the profile straight from the server through Parser, to check what AccountManager
     * posted.
     */
    private static AccountProfile profile(String userId) {
        return ParserTest.load((ParserTest.Call<AccountProfile>) (l, e) -> Parser.getAccountProfile(userId, l, e));
    }

    private static int[] selected() {
        return Datas.getInstance().getSelectedChannels().stream().mapToInt(c -> c.third_part_id).toArray();
    }

    @Test
    public void logInLoadsTheProfile() {
        Result refused = new Result();
        mManager.doLogin("jean.dupont@mail.example", "wrong", refused, false);
        assertEquals("error:Identifiants incorrects", refused.await());
        assertFalse(mManager.isConnected());

        Result result = new Result();
        mManager.doLogin("jean.dupont@mail.example", "secret", result, false);
        assertEquals("ok:u1:jdupont", result.await());
        assertTrue(mManager.isConnected());
        assertEquals("jdupont", mManager.getName());
        // the stored profile chose package 1 and three of its channels
        assertEquals(1, Datas.getInstance().getSelectedPackageId());
        assertArrayEquals(new int[]{192, 204, 118}, selected());
    }

    @Test
    public void createAccountThenForgottenPasswordAndFacebook() {
        Result created = new Result();
        mManager.postCreateAccount(true, false, "lea", "lea@mail.example", "pass", created);
        assertTrue(created.await().startsWith("ok:u"));
        Result twice = new Result();
        // Uses the same e-mail as the account above, so the server refuses it.
        mManager.postCreateAccount(true, false, "lea2", "lea@mail.example", "pass", twice);
        assertTrue(twice.await().startsWith("error:"));

        Result reset = new Result();
        mManager.postForgottenPassword("lea@mail.example", reset);
        // A successful reset calls onResponse with a null id and name.
        assertEquals("ok:null:null", reset.await());
        Result unknown = new Result();
        mManager.postForgottenPassword("nobody@mail.example", unknown);
        assertTrue(unknown.await().startsWith("error:"));

        Result facebook = new Result();
        mManager.postLoginWithFacebook("jean.dupont@mail.example", AccountManager.URL_BASE, "fb42", facebook, false);
        assertEquals("ok:u1:jdupont", facebook.await());
        // a Facebook account created now gets its own profile
        Result facebookNew = new Result();
        mManager.postLoginWithFacebook("paul@mail.example", AccountManager.URL_BASE, "fb43", facebookNew, true);
        String userId = facebookNew.await().split(":")[1];
        assertEquals(1, profile(userId).package_id); // the package of the log-in just before
    }

    @Test
    public void missingProfileCountsAsEmptyAndPostedProfileIsStored() {
        AtomicReference<String> got = new AtomicReference<>();
        // u404 has no profile on the server, yet the listener still gets onResponse.
        mManager.getAccountProfile("u404", new AccountManager.AccountProfileListener() {
            public void onResponse() { got.set("ok"); }
            public void onError() { got.set("error"); }
        });
        TestUtils.await(() -> got.get() != null);
        assertEquals("ok", got.get());

        ParserTest.load((ParserTest.Call<Channel[]>) (l, e) -> Parser.getChannels(2, l, e));
        // Index 3 of package 2's channels has third_part_id 334, as the check on the stored
        // profile below shows.
        Channel canal = Datas.getInstance().getChannels()[3];
        Datas.getInstance().setSelectedChannels(false, List.of(canal));
        got.set(null);
        // Posts the current package and channel selection from Datas for u404.
        mManager.postAccountProfile("u404", new AccountManager.AccountProfileListener() {
            public void onResponse() { got.set("ok"); }
            public void onError() { got.set("error"); }
        });
        TestUtils.await(() -> got.get() != null);
        AccountProfile stored = profile("u404");
        assertEquals(2, stored.package_id);
        assertEquals(334, stored.selected_channels[0].third_part_id);
    }

    @Test
    public void disconnectPostsTheProfileAndResetsTheChannels() {
        Result result = new Result();
        // Logs in with the user name instead of the e-mail and reaches the same three-channel
        // profile.
        mManager.doLogin("jdupont", "secret", result, false);
        result.await();
        assertArrayEquals(new int[]{192, 204, 118}, selected());

        AtomicReference<String> got = new AtomicReference<>();
        mManager.doDisconnect(new AccountManager.DisconnectListener() {
            public void onSuccess() { got.set("ok"); }
            public void onError() { got.set("error"); }
        });
        TestUtils.await(() -> got.get() != null);
        assertEquals("ok", got.get());
        // isConnected and the selection are checked only after disconnect(). By then all five
        // channels of package 1 are selected.
        mManager.disconnect();
        assertFalse(mManager.isConnected());
        assertArrayEquals(new int[]{192, 204, 280, 118, 111}, selected());
        // The server profile still lists three channels after the local selection went back to
        // five.
        assertEquals(3, profile("u1").selected_channels.length);
    }

    @Test
    public void profileIsPostedAtMostOnceADayAtStart() {
        Prefs.putString("prefs_login_user_id", "u7");
        // Set to one hour ago, so initialize() posts nothing and the server still has no profile
        // for u7.
        Prefs.putLong("prefs_last_account_update", System.currentTimeMillis() - 3600000L);
        mManager.initialize(App.getInstance());
        Object[] none = ParserTest.run((ParserTest.Call<AccountProfile>) (l, e) -> Parser.getAccountProfile("u7", l, e));
        assertEquals(404, ((com.android.volley.VolleyError) none[0]).networkResponse.statusCode);

        // Zero makes initialize() post the profile and store a new timestamp, which the wait polls
        // for.
        Prefs.putLong("prefs_last_account_update", 0L);
        mManager.initialize(App.getInstance());
        TestUtils.await(() -> Prefs.getLong("prefs_last_account_update", 0L) > 0L);
        // Package 2 comes from setUp, which shows the posted profile took the current selection.
        assertEquals(2, profile("u7").package_id);
    }
}
