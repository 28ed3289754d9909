/*
 * Calls each public Parser request against StubServers and checks both the parsed models and what
 * Parser stores in the Datas singleton. run() makes the callback-based requests blocking by
 * polling until one of the two listeners fires. load() builds on run() and returns the response or
 * fails the test. Each test starts with package 1 selected in a fresh Datas. tearDown turns replay
 * mode off and brings the server up again, because some tests change both. Requests that read the
 * selected package or the replay mode have it set before the call.
 */
package com.velnemex.tele.io;

import static org.junit.Assert.*;

import com.android.volley.VolleyError;
import com.velnemex.tele.StubServers;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.application.HomeConfiguration;
import com.velnemex.tele.io.volley.request.GsonRequest;
import com.velnemex.tele.model.news.Comment;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.news.NewsSearch;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.model.packages.Package;
import com.velnemex.tele.model.programs.FastProgram;
import com.velnemex.tele.model.programs.Program;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every public call of Parser against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * Base of the comment endpoints. Tests append an action and an article id to it.
     */
    private static final String COMMENTS = "https://www.magazine.example/api/ezcomment/comment/";

    /**
     * Has the two-listener shape of Parser's request methods. A method reference, or a lambda that
     * binds the other arguments, can therefore be passed to run() and load().
     */
    public interface Call<T> {
        void send(GsonRequest.Listener<T> listener, GsonRequest.ErrorListener<T> errorListener);
    }

    /** [response or error, response handed to the error listener]. */
    public static <T> Object[] run(Call<T> call) {
        // The listeners may fire on another thread, so the result goes through an AtomicReference
        // that the polling loop reads.
        AtomicReference<Object[]> result = new AtomicReference<>();
        // A success stores the response with null as the second element and drops the fromCache
        // flag. An error stores the VolleyError and whatever response the error listener received.
        call.send((response, fromCache) -> result.set(new Object[]{response, null}),
                (error, response) -> result.set(new Object[]{error, response}));
        TestUtils.await(() -> result.get() != null);
        return result.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T load(Call<T> call) {
        Object[] result = run(call);
        // A VolleyError in the first slot means the error listener fired. The error becomes the
        // cause, so its details show in the test failure.
        if (result[0] instanceof VolleyError) {
            throw new AssertionError("request failed", (VolleyError) result[0]);
        }
        // Unchecked cast. On success this slot holds the listener's typed response.
        return (T) result[0];
    }

    @BeforeClass
    public static void server() {
        // Started once for the class. tearDown restarts it after any test that took it down.
        StubServers.up();
    }

    @Before
    public void setUp() {
        TestUtils.resetSingleton(Datas.class, "mInstance");
        // Package 1 is the selection that the package-dependent calls read unless a test changes
        // it.
        Datas.getInstance().setSelectedPackageId(1);
    }

    @After
    public void tearDown() {
        // Replay mode lives in the shared HomeConfiguration, so leaving it on would change the
        // results of later tests.
        HomeConfiguration.get().setReplayMode(false);
        StubServers.up();
    }

    private static int[] thirdPartIds(Channel[] channels) {
        return Arrays.stream(channels).mapToInt(c -> c.third_part_id).toArray();
    }

    @Test
    public void referenceListsAreStoredInDatas() {
        assertEquals(6, load(Parser::getTopics).length);
        assertEquals("Séries", Datas.getInstance().getTopicById(2).name);
        Package[] packages = load(Parser::getPackages);
        // assertSame shows that Parser stores the very array it hands to the listener.
        assertSame(packages, Datas.getInstance().getPackages());
        assertTrue(packages[0].isDefault);
        // The ids are read back from Datas rather than from the return value, which shows that
        // getChannels stores its result.
        load((Call<Channel[]>) (l, e) -> Parser.getChannels(1, l, e));
        assertArrayEquals(new int[]{192, 204, 280, 118, 111}, thirdPartIds(Datas.getInstance().getChannels()));
        // Replay channels of package 2 come back in server order and include 334.
        assertArrayEquals(new int[]{192, 204, 334, 118}, thirdPartIds(load((Call<Channel[]>) (l, e) -> Parser.getReplayChannels(2, l, e))));

        // an unknown package fails and leaves no channels
        Object[] failed = run((Call<Channel[]>) (l, e) -> Parser.getChannels(99, l, e));
        assertEquals(404, ((VolleyError) failed[0]).networkResponse.statusCode);
        // The failed call leaves Datas with no channels, even though the call above had stored
        // five.
        assertEquals(0, Datas.getInstance().getChannels().length);
    }

    @Test
    public void eveningPartsOfTheSelectedPackage() {
        Date today = new Date();
        Program[] first = load((Call<Program[]>) (l, e) -> Parser.getProgramsNightFirstPart(today, l, e));
        assertEquals(5, first.length); // Canal+ is not in package 1
        Program kohLanta = Arrays.stream(first).filter(p -> p.third_part_id == 1030104).findFirst().get();
        assertEquals("Koh-Lanta", kohLanta.title);
        // This program carries two replay titles and a video.
        assertEquals(2, kohLanta.getReplayTitles().length);
        assertTrue(kohLanta.hasVideo());

        Program[] second = load((Call<Program[]>) (l, e) -> Parser.getProgramsNightSecondPart(today, 2, false, l, e));
        assertEquals(5, second.length); // Arte is not in package 2
    }

    @Test
    public void programLookups() {
        Program program = load((Call<Program>) (l, e) -> Parser.getProgram(2, 1030404, l, e));
        assertEquals("Oppenheimer", program.title);
        assertEquals("12", program.csa);
        assertEquals(3, program.people.length);

        Program[] closest = load((Call<Program[]>) (l, e) -> Parser.getProgramsBeforeAfter(1030104, l, e));
        // Every program around 1030104 is on channel 192, and 1030104 itself is left out.
        assertEquals(6, closest.length);
        for (Program p : closest) {
            assertEquals(192, p.channel.third_part_id);
            assertNotEquals(1030104, p.third_part_id);
        }

        // Taken before the request, so each program on air must start no later than this and end
        // after it.
        Date now = new Date();
        Program[] onAir = load(Parser::getProgramsNow);
        assertEquals(5, onAir.length);
        for (Program p : onAir) {
            assertFalse(p.start_at.after(now));
            assertTrue(p.ending_at.after(now));
        }
    }

    @Test
    public void channelAndTopicListsFollowTheReplayMode() {
        Date today = new Date();
        Program[] timeline = load((Call<Program[]>) (l, e) -> Parser.getProgramsByChannel(today, 1, l, e));
        assertEquals(7, timeline.length);

        Program[] themed = load((Call<Program[]>) (l, e) -> Parser.getProgramsByTopic(today, 1, l, e));
        for (Program p : themed) {
            assertEquals(1, p.thematic_id);
        }

        // With replay mode on, the same call returns only programs that have replay titles and
        // start before the end of today.
        HomeConfiguration.get().setReplayMode(true);
        Program[] replays = load((Call<Program[]>) (l, e) -> Parser.getProgramsByChannel(today, 1, l, e));
        assertTrue(replays.length > 0);
        for (Program p : replays) {
            assertTrue(p.getReplayTitles().length > 0);
            assertFalse(p.start_at.after(now()));
        }
        // The token search also follows replay mode: "koh" gives 2 results with it on and 5 with
        // it off.
        assertEquals(2, load((Call<Program[]>) (l, e) -> Parser.getProgramsByToken("koh", l, e)).length);
        HomeConfiguration.get().setReplayMode(false);
        assertEquals(5, load((Call<Program[]>) (l, e) -> Parser.getProgramsByToken("koh", l, e)).length);
    }

    /**
     * Today at 23:59, keeping the current seconds and milliseconds. Used as the upper bound for
     * replay start times.
     */
    private static Date now() {
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        return end.getTime();
    }

    @Test
    public void daySlicesAndAllChannels() {
        Date today = new Date();
        // Replays by day read the selected package, so this test switches to package 2 before the
        // call.
        Datas.getInstance().setSelectedPackageId(2);
        Program[] replays = load((Call<Program[]>) (l, e) -> Parser.getProgramsReplayByDay(today, l, e));
        assertEquals(11, replays.length);

        Program[] evening = load((Call<Program[]>) (l, e) -> Parser.getProgramsByHour(today, "20-23", l, e));
        // Only a lower bound is checked for the 20-23 range.
        assertTrue(evening.length >= 12);
        // a malformed hour range sends no parameters: the server refuses it
        Object[] malformed = run((Call<Program[]>) (l, e) -> Parser.getProgramsByHour(today, "20h", l, e));
        assertEquals(400, ((VolleyError) malformed[0]).networkResponse.statusCode);

        FastProgram[] two = load((Call<FastProgram[]>) (l, e) -> Parser.getProgramsByDate(today, Arrays.asList(1, 2), l, e));
        assertEquals(14, two.length);
        for (FastProgram p : two) {
            assertTrue(p.channel_id == 1 || p.channel_id == 2);
        }
        // An empty channel list returns all 42 programs of the day, not none.
        assertEquals(42, load((Call<FastProgram[]>) (l, e) -> Parser.getProgramsByDate(today, new ArrayList<>(), l, e)).length);
    }

    @Test
    public void newsPagesSearchAndContent() {
        News[] page0 = load((Call<News[]>) (l, e) -> Parser.getNews("app-mobile-home", 0, l, e));
        assertEquals(15, page0.length);
        assertEquals(101, page0[0].id);
        // an empty later page keeps the stored list
        assertEquals(0, load((Call<News[]>) (l, e) -> Parser.getNews("app-mobile-home", 1, l, e)).length);
        // Datas still holds the 15 items of page 0 under the same feed name after the empty page
        // 1.
        assertEquals(15, Datas.getInstance().getNews("app-mobile-home").size());

        NewsSearch[] found = load((Call<NewsSearch[]>) (l, e) -> Parser.searchNews("chef", l, e));
        assertEquals(2, found.length);
        // A query of several words finds a single article.
        assertEquals(1, load((Call<NewsSearch[]>) (l, e) -> Parser.searchNews("la saison", l, e)).length);
        News[] one = load((Call<News[]>) (l, e) -> Parser.getNewsDetail("103", l, e));
        assertEquals(103, one[0].id);
        News[] videos = load(Parser::getNewsVideoOnly);
        assertEquals(4, videos.length);
        assertNotNull(videos[0].video.getContent());
        assertEquals(4, load(Parser::getNewsVideoOnlyTv).length);

        // getEvent returns one object, not an array.
        assertEquals(12, load(Parser::getEvent).id);
    }

    @Test
    public void commentsListPostAndReport() {
        // getCommentList has a single callback that takes the list, so the test polls an
        // AtomicReference instead of using run().
        AtomicReference<List<?>> list = new AtomicReference<>();
        Parser.getCommentList(COMMENTS + "list/58101", list::set);
        TestUtils.await(() -> list.get() != null);
        assertEquals("302", ((Comment) list.get().get(0)).ID);
        assertEquals(2, list.get().size());

        // The callback receives the reply and a success flag. A valid post gives true, and an
        // address without a mail form gives false.
        List<Object[]> posts = new ArrayList<>();
        Parser.publishComment(COMMENTS + "addcomment/58105", "Léa", "lea@mail.example", "Super émission", (r, ok) -> posts.add(new Object[]{r, ok}));
        TestUtils.await(() -> posts.size() == 1);
        assertEquals(true, posts.get(0)[1]);
        Parser.publishComment(COMMENTS + "addcomment/58105", "Léa", "pas-un-mail", "Texte", (r, ok) -> posts.add(new Object[]{r, ok}));
        TestUtils.await(() -> posts.size() == 2);
        assertEquals(false, posts.get(1)[1]);

        // Cleared so that the wait below sees only the new reply.
        list.set(null);
        // Article 58105 now holds the comment posted above, so the list has exactly that one
        // entry.
        Parser.getCommentList(COMMENTS + "list/58105", list::set);
        TestUtils.await(() -> list.get() != null);
        assertEquals(1, list.get().size());
        assertEquals("Super émission", ((Comment) list.get().get(0)).Text);
        // a reply without the comments array: no comments
        list.set(null);
        Parser.getCommentList(COMMENTS + "reportcomment/999", list::set);
        TestUtils.await(() -> list.get() != null);
        assertEquals(0, list.get().size());

        List<Object[]> reports = new ArrayList<>();
        // sendAbus reports true in both cases. A known id gives a null reply, and an unknown id
        // gives a message as the reply.
        Parser.sendAbus("301", (r, ok) -> reports.add(new Object[]{r, ok}));
        TestUtils.await(() -> reports.size() == 1);
        Parser.sendAbus("999", (r, ok) -> reports.add(new Object[]{r, ok}));
        TestUtils.await(() -> reports.size() == 2);
        assertArrayEquals(new Object[]{null, true}, reports.get(0));
        assertArrayEquals(new Object[]{"Commentaire introuvable", true}, reports.get(1));
    }

    @Test
    public void cachedAnswerIsHandedOverWhenTheServerIsDown() {
        AtomicReference<Boolean> fromCache = new AtomicReference<>();
        // Called directly with a null error listener, since this request is expected to succeed.
        // The flag separates a fresh answer from a cached one.
        Parser.getPackages((response, cached) -> fromCache.set(cached), null);
        TestUtils.await(() -> fromCache.get() != null);
        assertFalse(fromCache.get()); // a fresh answer of the server
        Package[] fresh = load(Parser::getPackages);
        // With the server down, a request that was answered earlier gets its cached copy through
        // the second argument of the error listener.
        StubServers.down();
        Object[] failed = run(Parser::getPackages);
        assertTrue(failed[0] instanceof VolleyError);
        Package[] cached = (Package[]) failed[1];
        assertEquals(fresh.length, cached.length);
        assertEquals(fresh[1].name, cached[1].name);
        // The cached answer is also stored in Datas, as a fresh one would be.
        assertSame(cached, Datas.getInstance().getPackages());

        // nothing cached for this one: the error listener gets nothing and the programs stay unknown
        Object[] uncached = run((Call<Program>) (l, e) -> Parser.getProgram(1, 1030104, l, e));
        assertNull(uncached[1]);
    }
}
