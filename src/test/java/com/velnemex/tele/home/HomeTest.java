/*
 * Robolectric tests of the home screen and the screens reached from it. They cover the evening and
 * news lists and the switch to replay mode, push URLs opening a detail or a web page, and the web
 * page's URL handling and error close. They also cover the contacts, terms and login menu entries,
 * and the package and channel choices. Each test first loads a package through the base class,
 * against the stub servers with fresh singletons. Started screens are read from the application
 * shadow, and asynchronous loads are waited for with TestUtils.await.
 */
package com.velnemex.tele.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velnemex.tele.R;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.activities.WebViewActivity;
import com.velnemex.tele.activities.account.AccountActivity;
import com.velnemex.tele.activities.details.news.NewsDetailActivity;
import com.velnemex.tele.activities.details.program.ProgramDetailActivity;
import com.velnemex.tele.activities.home.HomeActivity;
import com.velnemex.tele.application.HomeConfiguration;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.utils.Utils;
import com.victor.loading.rotate.RotateLoading;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 3 and 9 to 13: Home, its deep links and menu, the web page, contacts, terms, choices. */
public class HomeTest extends HomeTestBase {

    /**
     * Loads package 1 first, so packages and channels exist as after the splash. A non-null
     * pushUrl is passed as the "push_action_url" extra that the home screen reads on start.
     */
    private ActivityController<HomeActivity> home(boolean replayMode, String pushUrl) {
        loadPackage(1);
        Intent intent = HomeActivity.newIntent(app, replayMode);
        if (pushUrl != null) {
            intent.putExtra("push_action_url", pushUrl);
        }
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /**
     * Waits until the list with this id has at least one row, since the rows arrive
     * asynchronously.
     */
    private ViewGroup awaitRows(HomeActivity home, int id) {
        ViewGroup rows = home.findViewById(id);
        TestUtils.await(() -> rows.getChildCount() > 0);
        return rows;
    }

    /**
     * Takes the next activity start recorded by the application shadow, removing it from the
     * queue.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homeShowsTonightAndNewsOpeningDetails_replayModeRestartsWithReplays() {
        HomeActivity home = home(false, null).get();
        ViewGroup programs = awaitRows(home, R.id.home_programs);
        ViewGroup news = awaitRows(home, R.id.home_news);
        // Waits for the spinner to stop, so every home load has finished before anything is
        // tapped.
        TestUtils.await(() -> !((RotateLoading) home.findViewById(R.id.home_progress)).isStart());

        // tonight's programs of the selected channels, in their order
        List<Channel> selected = Datas.getInstance().getSelectedChannels();
        // The first program row belongs to the first selected channel; the program travels in the
        // intent wrapped by Parceler.
        Program first = Parcels.unwrap(openedBy(programs, 0).getParcelableExtra("program"));
        assertEquals(selected.get(0).third_part_id, first.channel.third_part_id);
        // the selection: tonight's programs rated 3 (package 1 has one)
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_selection_pager)).getAdapter().getCount());
        // The second news row opens the news detail with the home category and its own position,
        // 1.
        Intent newsDetail = openedBy(news, 1);
        assertEquals(NewsDetailActivity.class.getName(), newsDetail.getComponent().getClassName());
        assertEquals("app-mobile-home", newsDetail.getStringExtra("news_category"));
        assertEquals(1, newsDetail.getIntExtra("news_position", -1));

        // The replay mode menu turns the mode on and restarts HomeActivity. That new home lists
        // programs that have replays, under the replays title.
        shadowOf(home).clickMenuItem(R.id.menu_replay_mode);
        Intent replay = next();
        assertEquals(HomeActivity.class.getName(), replay.getComponent().getClassName());
        assertTrue(HomeConfiguration.get().isInReplayMode());
        HomeActivity replayHome = Robolectric.buildActivity(HomeActivity.class, replay).setup().get();
        Program replayed = Parcels.unwrap(openedBy(awaitRows(replayHome, R.id.home_programs), 0).getParcelableExtra("program"));
        assertTrue(replayed.replays.length > 0);
        assertEquals(app.getString(R.string.home_replays_title),
                ((TextView) replayHome.findViewById(R.id.home_programs_title)).getText().toString());
    }

    /**
     * Taps the row at this index and returns the activity start it caused.
     */
    private Intent openedBy(ViewGroup rows, int index) {
        rows.getChildAt(index).performClick();
        return next();
    }

    @Test
    public void pushUrlOpensProgramDetailOrWebPage() {
        // The last path segment of the push URL becomes the third_part_id of the opened program,
        // here 1030100.
        ActivityController<HomeActivity> controller = home(false, "telemagazine://prog/1/1030100");
        // The detail screen starts only after a background load, so the test waits for it.
        Intent detail = awaitStarted();
        assertEquals(ProgramDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1030100, ((Program) Parcels.unwrap(detail.getParcelableExtra("program"))).third_part_id);

        String page = "https://www.magazine.example/jeux";
        // A URL that is not a program deep link, delivered to the running home, opens the web page
        // screen with that link.
        controller.newIntent(new Intent(app, HomeActivity.class).putExtra("push_action_url", page));
        Intent web = next();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra(WebViewActivity.ARG_LINK));
    }

    @Test
    public void webPageLoadsLinkKeepsNoUrlAndClosesWith100OnError() {
        String link = "https://www.magazine.example/jeux";
        String no = "https://www.magazine.example/non";
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra(WebViewActivity.ARG_LINK, link).putExtra(WebViewActivity.ARG_NO_URL, no);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.web_view);
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The "no" URL is intercepted by the client, while any other URL, even under the same
        // link, loads in the view.
        assertTrue(client.shouldOverrideUrlLoading(webView, no));
        assertFalse(client.shouldOverrideUrlLoading(webView, link + "/suite"));

        // an image of the page that fails keeps the page; the page failing closes it
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link + "/image.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "introuvable"; }
        });
        assertFalse(page.isFinishing());
        // An error with the page's own link as the failing URL finishes the screen with
        // RESULT_WEB_PAGE_NOT_LOADED.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "introuvable", link);
        assertTrue(page.isFinishing());
        assertEquals(WebViewActivity.RESULT_WEB_PAGE_NOT_LOADED, shadowOf(page).getResultCode());
    }

    @Test
    public void menuSendsContactMailShowsTermsAndOpensLogin() {
        ActivityController<HomeActivity> controller = home(false, null);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_contacts);
        // Runs the pending fragment transaction so the contacts dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        // the dialog still sends its mails once recreated with the screen (a rotation)
        HomeActivity home = controller.recreate().get();
        home.getSupportFragmentManager().findFragmentByTag("contacts").getView()
                .findViewById(R.id.contact_other_bug).performClick();
        // The contact mail is wrapped in a chooser. It uses SENDTO with a mailto address, and its
        // subject joins app name, version and topic.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:mobile-support@publisher.example", mail.getDataString());
        assertEquals("Télé Magazine - 2.15.5 - Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body starts with four blank lines, then device, Android version, network and
        // language lines.
        assertTrue(body, body.startsWith("\n\n\n\nDevice: " + Utils.getDeviceName() + "\nVersion Android: "));
        assertTrue(body, body.contains("\nNetwork: " + Utils.getNetworkInfo(app).getTypeName() + "\nLanguage: "));

        shadowOf(home).clickMenuItem(R.id.menu_cgu);
        shadowOf(Looper.getMainLooper()).idle();
        // The terms dialog, tagged "credits", loads the published terms page in its WebView.
        WebView terms = home.getSupportFragmentManager().findFragmentByTag("credits").getView().findViewById(R.id.dialog_webview);
        assertEquals("http://static.publisher.example/kiosques/terms-of-use-application.html", shadowOf(terms).getLastLoadedUrl());

        shadowOf(home).clickMenuItem(R.id.menu_login);
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), login.intent.getComponent().getClassName());
        // Login opens the account screen for a result with the home's own request code.
        assertEquals(HomeActivity.REQUEST_LOGIN, login.requestCode);
    }

    @Test
    public void packageChoiceReloadsChannels_channelChoiceSavedInOrder() {
        HomeActivity home = home(false, null).get();
        shadowOf(home).clickMenuItem(R.id.menu_package);
        shadowOf(Looper.getMainLooper()).idle();
        ListView packages = home.getSupportFragmentManager().findFragmentByTag("PackageChoiceDialog").getView().findViewById(R.id.package_list);
        // Picking the second row selects package 2, and the dialog then closes on its own.
        packages.performItemClick(packages.getChildAt(1), 1, packages.getItemIdAtPosition(1));
        TestUtils.await(() -> home.getSupportFragmentManager().findFragmentByTag("PackageChoiceDialog") == null);
        assertEquals(2, Datas.getInstance().getSelectedPackageId());
        // After the switch, every channel of the new package is selected, including channel 334.
        assertEquals(ids(Datas.getInstance().getChannels()), ids(Datas.getInstance().getSelectedChannels()));
        assertTrue(ids(Datas.getInstance().getChannels()).contains(334));

        // only M6 kept: it comes first, the next channel checked comes right after it
        Channel m6 = new Channel();
        m6.third_part_id = 118;
        Datas.getInstance().setSelectedChannels(true, Collections.singletonList(m6));
        shadowOf(home).clickMenuItem(R.id.menu_channels);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup dialog = (ViewGroup) home.getSupportFragmentManager().findFragmentByTag("ChannelChoiceDialog").getView();
        ListView channels = dialog.findViewById(R.id.channel_list);
        // The kept channel is listed first, and checking the row after it raises the count shown
        // to 2.
        assertEquals(118, ((Channel) channels.getItemAtPosition(0)).third_part_id);
        int added = ((Channel) channels.getItemAtPosition(1)).third_part_id;
        channels.getChildAt(1).findViewById(R.id.channel_check).performClick();
        assertEquals(app.getString(R.string.channel_choice_count, 2),
                ((TextView) dialog.findViewById(R.id.channel_count)).getText().toString());
        dialog.findViewById(R.id.channel_save).performClick();

        // Reads the saved selection back, so the order checked is the stored one: 118, then the
        // added channel.
        Datas.getInstance().recoverSelectedChannels();
        assertEquals(List.of(118, added), ids(Datas.getInstance().getSelectedChannels()));
    }

    /**
     * Collects the third_part_id values in iteration order, so list equality also compares order.
     */
    private static List<Integer> ids(Iterable<Channel> channels) {
        List<Integer> ids = new ArrayList<>();
        channels.forEach(channel -> ids.add(channel.third_part_id));
        return ids;
    }

    /**
     * Array overload, turning the array into a list for the helper above.
     */
    private static List<Integer> ids(Channel[] channels) {
        return ids(List.of(channels));
    }
}
