/*
 * Robolectric tests of the program detail screen and the screens it opens. Each test builds a
 * program with Fixtures.program, passing extra fields that begin with a comma, and relies on the
 * fixture's other values: title "Titre", category "Cinéma", duration "1h45", summary "Résumé" and
 * id 42. Each test starts the activity through newIntent, taps views, and checks the result
 * through Robolectric shadows. These shadows record started intents, toasts, dialogs, alarms and
 * notifications. The fixtures are reset before every test, so a login, alarm or replay set in one
 * test does not leak into the next.
 */
package com.velnemex.tele.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.RuntimeEnvironment;

import com.velnemex.tele.R;
import com.velnemex.tele.StubServers;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.activities.account.AccountActivity;
import com.velnemex.tele.activities.details.FullScreenGalleryActivity;
import com.velnemex.tele.activities.details.program.ProgramDetailActivity;
import com.velnemex.tele.activities.details.program.ProgramDetailVideoActivity;
import com.velnemex.tele.application.App;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.services.NotificationService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgramDetailTest {

    /**
     * Application context used to build intents and to fetch the alarm and notification system
     * services.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts logged out, with no alarm and no replay for program 42, as the first
        // assertions of the alarm and replay tests expect.
        Fixtures.reset();
    }

    /**
     * Opens the detail screen with the chosen replay mode and the two other flags false. setup()
     * drives the activity through create, start and resume, so its views are painted before the
     * caller reads them.
     */
    private ProgramDetailActivity open(Program p, boolean replayMode) {
        return Robolectric.buildActivity(ProgramDetailActivity.class, ProgramDetailActivity.newIntent(mApp, p, replayMode, false, false)).setup().get();
    }

    /**
     * Searches the whole window, delegating to the view overload below.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * The view overload also reads text inside a single row, as the linked program lines do.
     */
    private static String text(View a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource the image was created from, read through the Robolectric
     * drawable shadow, so tests can check which rating or age pictogram was picked.
     */
    private static int imageRes(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void paintsTheProgram() {
        // Season 2 and episode 3 add " S2E3" to the title; rating 2 maps to rate_2 and csa "12" to
        // picto_12ans. A person with a last name and a role gives "Jean Dupont (Max)", and one
        // with only a first name gives "Léa". The categories are joined with ", ", followed by the
        // release year and the fixture's duration in brackets.
        Program p = Fixtures.program(",'rating':2,'csa':'12','hd':true,'season':2,'episode':3,'categories':['Film','Drame'],"
                + "'release_year':'2020','people':[{'firstname':'Jean','lastname':'Dupont','role':'Max'},{'firstname':'Léa'}]");
        ProgramDetailActivity a = open(p, false);

        assertEquals("Titre S2E3", text(a, R.id.program_title));
        assertEquals(R.drawable.rate_2, imageRes(a, R.id.program_rate));
        assertEquals("Jean Dupont (Max), Léa", text(a, R.id.program_casting_line_title));
        assertEquals("Film, Drame - 2020 (1h45)", text(a, R.id.program_category_and_duration));
        assertEquals(View.VISIBLE, a.findViewById(R.id.program_icon_hd).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.program_icon_inedit).getVisibility());
        assertEquals(R.drawable.picto_12ans, imageRes(a, R.id.program_icon_age));
        // not in replay mode
        assertEquals(View.VISIBLE, a.findViewById(R.id.program_header_alarm).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.program_header_replay).getVisibility());

        // with a video, the header plays it instead of the photo
        p.video = Fixtures.program(",'video':{'content':'http://videos.example/1.mp4'}").video;
        // The two-argument newIntent targets the video variant of the screen once the program has
        // a video, as the next assertion checks.
        Intent intent = ProgramDetailActivity.newIntent(mApp, p);
        assertEquals(ProgramDetailVideoActivity.class.getName(), intent.getComponent().getClassName());
        a = Robolectric.buildActivity(ProgramDetailVideoActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.program_video).getVisibility());
        // The VideoView shadow records the URI handed to the player.
        assertEquals("http://videos.example/1.mp4", shadowOf((VideoView) a.findViewById(R.id.program_video)).getVideoURIString());
    }

    @Test
    public void sharesByEmail() {
        ProgramDetailActivity a = open(Fixtures.program(""), false);
        a.findViewById(R.id.program_header_share).performClick();
        // The share button starts a chooser, and the email itself is the intent wrapped in its
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertEquals("À voir sur Canal 7 : Titre", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body lists the category, then the duration, a blank line and the summary. Passing
        // the body as the message prints it if the check fails.
        assertTrue(body, body.contains("Cinéma\n1h45\n\nRésumé"));
    }

    @Test
    public void replayOpensTheLinkOrAsksWhichOne() {
        Program p = Fixtures.program("");
        ProgramDetailActivity a = open(p, true);
        a.findViewById(R.id.program_header_replay).performClick();
        assertEquals("Aucun replay disponible pour ce programme", ShadowToast.getTextOfLatestToast());

        p = Fixtures.program(",'replays':[{'title':'TF1+','url':'https://replay.example/1'}]");
        a = open(p, true);
        // This case taps the program_replay view, not the header button used by the other two
        // cases.
        a.findViewById(R.id.program_replay).performClick();
        assertEquals("https://replay.example/1", shadowOf(a).getNextStartedActivity().getDataString());

        p = Fixtures.program(",'replays':[{'title':'A','url':'https://replay.example/1'},{'title':'B','url':'https://replay.example/2'}]");
        a = open(p, true);
        a.findViewById(R.id.program_header_replay).performClick();
        // Runs the pending main-thread work so the chooser dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Position 1 is the second entry "B", so its URL ending in /2 is opened.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("https://replay.example/2", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void alarmAsksForLoginThenIsSetFiresAndIsRemoved() {
        ProgramDetailActivity a = open(Fixtures.program(""), false);
        View alarm = a.findViewById(R.id.program_header_alarm);
        alarm.performClick();
        // While logged out, the tap opens the account screen for a result and stores no alarm for
        // program 42.
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), login.intent.getComponent().getClassName());
        assertNull(App.getInstance().getAlarm(42));

        Fixtures.logIn();
        // After logging in, delivering the login result makes the screen set the alarm, which the
        // selected state and the scheduled alarm confirm.
        shadowOf(a).receiveResult(login.intent, 99, null);
        assertTrue(alarm.isSelected());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        // The alarm fires ALARM_ADVANCE_MS before the program start, give or take 2000 ms.
        assertEquals(Fixtures.program("").start_at.getTime() - NotificationService.ALARM_ADVANCE_MS, scheduled.getTriggerAtMs(), 2000);

        // Fires the alarm by handing the intent saved in its PendingIntent straight to the
        // receiver.
        new NotificationService().onReceive(mApp, shadowOf(scheduled.operation).getSavedIntent());
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Votre programme commence dans 10 minutes", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification opens a deep link that ends with the program id 42.
        assertEquals("telemagazine://prog/3/42", shadowOf(n.contentIntent).getSavedIntent().getDataString());

        // set again, then removed by a second tap
        a = open(Fixtures.program(""), false);
        alarm = a.findViewById(R.id.program_header_alarm);
        alarm.performClick();
        assertNotNull(App.getInstance().getAlarm(42));
        alarm.performClick();
        assertFalse(alarm.isSelected());
        assertNull(App.getInstance().getAlarm(42));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void addToReplayAsksForLoginThenToggles() {
        // Replay mode is needed for the add-to-replay header button.
        ProgramDetailActivity a = open(Fixtures.program(""), true);
        ImageView add = a.findViewById(R.id.program_header_add_to_replay);
        add.performClick();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        // Logged out, the tap asks for login with request code 9001 and stores nothing.
        assertEquals(9001, login.requestCode);
        assertTrue(App.getInstance().getReplays().isEmpty());

        Fixtures.logIn();
        shadowOf(a).receiveResult(login.intent, 99, null);
        // After login, the stored replay points at program 42 and the button switches to the
        // selected drawable. A second tap undoes both.
        assertEquals(42, App.getInstance().getReplays().get(0).programThirdPartId);
        assertEquals(R.drawable.btn_favorite_selected, shadowOf(add.getDrawable()).getCreatedFromResId());

        add.performClick();
        assertTrue(App.getInstance().getReplays().isEmpty());
        assertEquals(R.drawable.btn_favorite, shadowOf(add.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void galleryCountsAndTogglesTheCaption() {
        // Three photos, each with its own caption.
        Program p = Fixtures.program(",'photos':[{'name':'a.jpg','caption':'Première'},{'name':'b.jpg','caption':'Deuxième'},"
                + "{'name':'c.jpg','caption':'Troisième'}]");
        ProgramDetailActivity a = open(p, false);
        ((ViewGroup) a.findViewById(R.id.program_photo_gallery_thmb_wrapper)).getChildAt(1).performClick();
        FullScreenGalleryActivity g = Robolectric.buildActivity(FullScreenGalleryActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("2/3 - Deuxième", text(g, R.id.caption));
        ((ViewPager) g.findViewById(R.id.fullscreen_pager)).setCurrentItem(2);
        assertEquals("3/3 - Troisième", text(g, R.id.caption));

        View wrapper = g.findViewById(R.id.caption_wrapper);
        // Each tap on the picture toggles the caption bar. Advancing the main looper by 500 ms
        // lets the delayed work finish before the visibility is checked.
        g.findViewById(R.id.picture).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, wrapper.getVisibility());
        g.findViewById(R.id.picture).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, wrapper.getVisibility());

        g.findViewById(R.id.share).performClick();
        Intent send = shadowOf(g).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The gallery shares the current caption, a blank line, and the image URL built from the
        // photo name c.jpg.
        assertEquals("Troisième\n\nhttp://images.tvmagazine.example/programs/c.jpg", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkedProgramReusesTheScreen() throws Exception {
        // Linked programs come from the stub servers, for package 1.
        StubServers.up();
        Datas.getInstance().setSelectedPackageId(1);
        Program p = Fixtures.program("");
        p.third_part_id = 1030103; // today's 20:00 on channel 1
        ActivityController<ProgramDetailActivity> c =
                Robolectric.buildActivity(ProgramDetailActivity.class, ProgramDetailActivity.newIntent(mApp, p)).setup();
        ProgramDetailActivity a = c.get();
        // The first program has no subtitle, so that section is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.program_subtitle).getVisibility());
        ViewGroup lines = a.findViewById(R.id.linked_programs_lines);
        // Waits for the six neighbour rows loaded in the background.
        TestUtils.await(() -> lines.getChildCount() == 6);
        String title = text(lines.getChildAt(0), R.id.linked_program_title);
        // Tapping the first row starts another detail screen; its title is kept to check the new
        // screen.
        lines.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProgramDetailActivity.class.getName(), next.getComponent().getClassName());

        ViewGroup toolbar = a.findViewById(R.id.toolbar);
        int bars = toolbar.getChildCount();
        // Delivers the intent to the same activity instead of building a new one. An unchanged
        // toolbar child count shows no second button bar was added.
        c.newIntent(next);
        assertEquals(bars, toolbar.getChildCount()); // one button bar still
        assertTrue(text(a, R.id.program_title).startsWith(title));
        // sections the first program lacked show for this one (the morning show has them)
        assertEquals("La matinale", text(a, R.id.program_subtitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.program_subtitle).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.program_intro).getVisibility());
        // and its own neighbours
        TestUtils.await(() -> lines.getChildCount() > 0 && !text(lines.getChildAt(0), R.id.linked_program_title).equals(title));
    }
}
