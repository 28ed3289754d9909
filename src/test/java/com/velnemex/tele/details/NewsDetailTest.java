/*
 * Robolectric tests of the news detail screen against the stub server, with three news seeded
 * under "app-mobile-home". They cover paging with next and previous, showing a single news item
 * and keeping it through recreation, and finishing on an out-of-range position or an empty
 * category. They also cover the comment form's enabling rules, abuse reports, a refused post and a
 * stored post. Helpers open the activity and run 600 ms of main-looper time. They read the current
 * page through the pager adapter's fragment.
 */
package com.velnemex.tele.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velnemex.tele.R;
import com.velnemex.tele.StubServers;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.activities.details.news.NewsDetailActivity;
import com.velnemex.tele.adapters.pagers.NewsPagerAdapter;
import com.velnemex.tele.dialogs.DialogPostComment;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.model.news.Comment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        StubServers.up();
        // Object ids 58101, 58102 and 58103 are the ones the stub server answers for; the tests
        // expect 2 comments for 58101 and some for 58103.
        Datas.getInstance().setNews("app-mobile-home", new ArrayList<>(Arrays.asList(Fixtures.news(1, "58101", "Premier"),
                Fixtures.news(2, "58102", "Deuxième"), Fixtures.news(3, "58103", "Troisième"))));
    }

    private static NewsDetailActivity open(android.content.Intent intent) {
        NewsDetailActivity a = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        // Running 600 ms of looper time executes delayed posts, so the current page's fragment has
        // its view before the test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return a;
    }

    private static NewsDetailActivity open(int position) {
        return open(NewsDetailActivity.newIntent(RuntimeEnvironment.getApplication(), "app-mobile-home", position));
    }

    private static View page(Activity a) {
        ViewPager pager = a.findViewById(R.id.pager);
        // Returns the view of the fragment the adapter holds for the current item.
        return ((NewsPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void movesBetweenTheCategoryItems() {
        // Position 1 is the second of the three seeded news.
        NewsDetailActivity a = open(1);
        assertEquals("Deuxième", text(page(a), R.id.news_title));
        // The body HTML renders as plain text; trim removes the newlines left after the paragraph.
        assertEquals("Texte gras", text(page(a), R.id.news_body).trim());

        page(a).findViewById(R.id.news_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Next moves from index 1 to index 2, the last item, so the next button is hidden there.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.INVISIBLE, page(a).findViewById(R.id.news_next).getVisibility());
        // the page on screen loads its own comments (58103 has some)
        TestUtils.await(() -> !text(page(a), R.id.news_comments).startsWith("0 "));

        page(a).findViewById(R.id.news_previous).performClick();
        // Two steps back from index 2 reach index 0, where the previous button is hidden.
        page(a).findViewById(R.id.news_previous).performClick();
        assertEquals("Premier", text(page(a), R.id.news_title));
        assertEquals(View.INVISIBLE, page(a).findViewById(R.id.news_previous).getVisibility());

        // Back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void showsOneItemAndFinishesOutOfRange() {
        // This intent carries one News object instead of a category and a position.
        ActivityController<NewsDetailActivity> c = Robolectric.buildActivity(NewsDetailActivity.class,
                NewsDetailActivity.newIntent(RuntimeEnvironment.getApplication(), Fixtures.news(9, "58101", "Seul"))).setup();
        NewsDetailActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Seul", text(page(a), R.id.news_title));
        assertEquals(View.INVISIBLE, page(a).findViewById(R.id.news_previous).getVisibility());
        assertEquals(View.INVISIBLE, page(a).findViewById(R.id.news_next).getVisibility());
        // recreated from its saved state, it shows the same item alone
        c.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Seul", text(page(c.get()), R.id.news_title));
        assertEquals(1, ((ViewPager) c.get().findViewById(R.id.pager)).getAdapter().getCount());

        // Position 3 is past the three seeded items, and "app-mobile-videos" has no news seeded,
        // so both openings finish at once.
        assertTrue(open(3).isFinishing());
        assertTrue(open(NewsDetailActivity.newIntent(RuntimeEnvironment.getApplication(), "app-mobile-videos", 0)).isFinishing());
    }

    private static DialogPostComment openComments(NewsDetailActivity a, String count) {
        // Opens the dialog only after the page shows the expected count, e.g. "2 commentaire(s)",
        // so the dialog gets the loaded comments.
        TestUtils.await(() -> text(page(a), R.id.news_comments).startsWith(count + " "));
        page(a).findViewById(R.id.news_comments).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The comments dialog is found by the tag the page uses when it shows it.
        return (DialogPostComment) a.getSupportFragmentManager().findFragmentByTag("dialog_post_comment");
    }

    /**
     * Fills every field and returns whether the post button ended up enabled.
     */
    private static boolean fill(View d, String pseudo, String email, String text, boolean check) {
        ((EditText) d.findViewById(R.id.dialog_comment_pseudo)).setText(pseudo);
        ((EditText) d.findViewById(R.id.dialog_comment_email)).setText(email);
        ((EditText) d.findViewById(R.id.dialog_comment_text)).setText(text);
        ((CheckBox) d.findViewById(R.id.dialog_comment_force_newsletters)).setChecked(check);
        return d.findViewById(R.id.dialog_comment_post).isEnabled();
    }

    @Test
    public void commentFormRulesAndAbuseReport() {
        NewsDetailActivity a = open(0);
        DialogPostComment dialog = openComments(a, "2");
        View d = dialog.getView();
        assertEquals("2 commentaire(s)", text(d, R.id.article_nb_comments));
        assertEquals(2, ((ViewGroup) d.findViewById(R.id.article_comments)).getChildCount());
        assertFalse(d.findViewById(R.id.dialog_comment_post).isEnabled());
        // The next four lines check the form rules: an email like "lea@mail", an unchecked box or
        // empty text each keep posting disabled, and only all four valid enable it.
        assertFalse(fill(d, "Léa", "lea@mail", "Bravo", true));
        assertFalse(fill(d, "Léa", "lea@mail.example", "Bravo", false));
        assertFalse(fill(d, "Léa", "lea@mail.example", "", true));
        assertTrue(fill(d, "Léa", "lea@mail.example", "Bravo", true));

        ((ViewGroup) d.findViewById(R.id.article_comments)).getChildAt(0).findViewById(R.id.item_abus).performClick();
        // The abuse report is answered by the server before its toast appears.
        TestUtils.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Merci, l'abus est signalé", ShadowToast.getTextOfLatestToast());

        // back closes the dialog
        back(dialog);
        // Back removed the fragment.
        assertFalse(dialog.isAdded());
        Comment unknown = new Comment();
        // An id the stub server has no comment for.
        unknown.ID = "999999";
        DialogPostComment.display(Fixtures.news(1, "58101", "Premier"), new ArrayList<>(Arrays.asList(unknown)))
                .show(a.getSupportFragmentManager(), "other");
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing old toasts means the wait below only sees the reply to this report.
        ShadowToast.reset();
        View line = ((DialogPostComment) a.getSupportFragmentManager().findFragmentByTag("other")).getView().findViewById(R.id.item_abus);
        line.performClick();
        // a comment the server does not know: its refusal text is shown, though the dialog is
        // closed before the reply and within the second that the keyboard waits for
        back((DialogPostComment) a.getSupportFragmentManager().findFragmentByTag("other"));
        TestUtils.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Commentaire introuvable", ShadowToast.getTextOfLatestToast());
        // Running one more second of looper time drains delayed main-looper work before the next
        // test starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void back(DialogPostComment dialog) {
        // A full down and up pair is sent, because a dialog acts on back only when the key is
        // released.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling runs the dismissal, so isAdded is false afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postIsRefusedThenStoredAndReloaded() {
        NewsDetailActivity a = open(2);
        TestUtils.await(() -> !text(page(a), R.id.news_comments).startsWith("0 "));
        // Reads the leading number of the count text; for example, "3 commentaire(s)" gives 3.
        int before = Integer.parseInt(text(page(a), R.id.news_comments).split(" ")[0]);
        DialogPostComment dialog = openComments(a, String.valueOf(before));
        View d = dialog.getView();

        // blank once trimmed: the server refuses it, the dialog stays for a retry
        fill(d, "  ", "lea@mail.example", "Bravo", true);
        // The pseudo is blank once trimmed, and the server's refusal comes back as a toast.
        d.findViewById(R.id.dialog_comment_post).performClick();
        TestUtils.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Votre commentaire n'a pas pu être publié", ShadowToast.getTextOfLatestToast());
        // The post button is still shown, so the user can retry.
        assertEquals(View.VISIBLE, d.findViewById(R.id.dialog_comment_post).getVisibility());

        fill(d, "Léa", "lea@mail.example", "Bravo", true);
        d.findViewById(R.id.dialog_comment_post).performClick();
        // After a stored post, the page reloads its comments and the count grows by one.
        TestUtils.await(() -> text(page(a), R.id.news_comments).startsWith((before + 1) + " "));
        // A successful post closes the dialog.
        assertFalse(dialog.isAdded());
        View first = ((ViewGroup) openComments(a, String.valueOf(before + 1)).getView()
                .findViewById(R.id.article_comments)).getChildAt(0);
        // The new comment is the first line of the reopened list.
        assertEquals("Bravo", text(first, R.id.item_description));
    }
}
