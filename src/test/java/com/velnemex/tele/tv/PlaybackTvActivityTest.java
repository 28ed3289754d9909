/*
 * Plays programs and news videos in PlaybackTvActivity and drives it through the activity's
 * MediaController. Two Robolectric shadows replace the session's link to the system. LocalSession
 * records the callback, metadata and playback state in static fields. LocalControls forwards each
 * transport command straight to that recorded callback. Tests start the activity with a type and a
 * Parcels-wrapped item, idle the main looper so posted work runs, and then read the static fields
 * and the VideoView shadow. The program list set in setUp holds one program without video, and the
 * skip commands pass over it.
 */
package com.velnemex.tele.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.velnemex.tele.R;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.androidtv.datas.DatasTv;
import com.velnemex.tele.androidtv.ui.PlaybackTvActivity;
import com.velnemex.tele.model.Video;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.model.programs.Program;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/** Job 16: TV playback through the activity's MediaSession. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", shadows = {PlaybackTvActivityTest.LocalSession.class,
        PlaybackTvActivityTest.LocalControls.class})
public class PlaybackTvActivityTest {

    /** Robolectric's session talks to no service: keep its callback, metadata and state here. */
    @Implements(MediaSession.class)
    public static class LocalSession {
        /**
         * Static and never cleared here, so values from an earlier test remain until the new
         * activity sets them.
         */
        static MediaSession.Callback sCallback;
        static MediaMetadata sMetadata;
        static PlaybackState sState;

        /**
         * The handler is ignored, so LocalControls runs the callback on the caller's thread.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            sCallback = callback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            sMetadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            sState = state;
        }
    }

    /** The controller's commands reach the session's callback, as the system would pass them. */
    @Implements(MediaController.TransportControls.class)
    public static class LocalControls {
        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // Calls the recorded callback directly. It throws a NullPointerException if no session
            // has set a callback yet.
            LocalSession.sCallback.onPlayFromMediaId(mediaId, extras);
        }

        @Implementation
        protected void skipToNext() {
            LocalSession.sCallback.onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            LocalSession.sCallback.onSkipToPrevious();
        }

        @Implementation
        protected void seekTo(long position) {
            LocalSession.sCallback.onSeekTo(position);
        }

        @Implementation
        protected void fastForward() {
            LocalSession.sCallback.onFastForward();
        }

        @Implementation
        protected void rewind() {
            LocalSession.sCallback.onRewind();
        }
    }

    private Program[] mPrograms;
    private PlaybackTvActivity mActivity;
    private ActivityController<PlaybackTvActivity> mController;

    @Before
    public void setUp() {
        TestUtils.resetSingleton(DatasTv.class, "mInstance");
        // Three programs with video, plus noVideo placed second in the first-part list, so
        // skipping has to pass over it.
        mPrograms = new Program[]{program(1, "Alpha"), program(2, "Bravo"), program(3, "Charlie")};
        Program noVideo = program(4, "Delta");
        noVideo.video = null;
        DatasTv.getInstance().setProgramsNightFirstPart(
                new Program[]{mPrograms[0], noVideo, mPrograms[1], mPrograms[2]});
    }

    private static Program program(int id, String title) {
        Program program = new Program();
        program.id = id;
        program.title = title;
        program.channel = new Channel();
        program.channel.label = "Chaîne " + id;
        program.video = new Video();
        // The path differs for each id, so the asserted path tells which program is playing.
        program.video.content = "http://images.tvmagazine.example/videos/" + id + ".mp4";
        return program;
    }

    // TYPE tells the activity which list it plays from. Here 0 goes with PROGRAMS_FIRST_PART and 2
    // with NEWS_VIDEO.
    private MediaController start(int type, String key, Object item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackTvActivity.class)
                .putExtra(PlaybackTvActivity.TYPE, type)
                .putExtra(key, Parcels.wrap(item));
        mController = Robolectric.buildActivity(PlaybackTvActivity.class, intent).setup();
        mActivity = mController.get();
        return mActivity.getMediaController();
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) mActivity.findViewById(R.id.videoView));
    }

    private void assertPlaying(MediaController controller, Program program) {
        // Runs the work the activity posted to the main looper before any state is read.
        shadowOf(Looper.getMainLooper()).idle();
        MediaMetadata metadata = LocalSession.sMetadata;
        assertEquals(String.valueOf(program.id), metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
        assertEquals(program.title, metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(program.channel.label, metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(program.video.content, video().getVideoPath());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals(PlaybackState.STATE_PLAYING, LocalSession.sState.getState());
        // Each newly started program begins at position 0.
        assertEquals(0, LocalSession.sState.getPosition());
    }

    @Test
    public void nextAndPreviousWrapAroundTheProgramsWithVideo() {
        // Starts on the last of the three playable programs. Next wraps to the first, L1 goes back
        // to the last, and previous steps to the middle one.
        MediaController controller = start(0, PlaybackTvActivity.PROGRAMS_FIRST_PART, mPrograms[2]);
        assertPlaying(controller, mPrograms[2]);

        controller.getTransportControls().skipToNext();
        assertPlaying(controller, mPrograms[0]);

        // The L1 key acts as skip to previous.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BUTTON_L1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
        assertPlaying(controller, mPrograms[2]);

        controller.getTransportControls().skipToPrevious();
        assertPlaying(controller, mPrograms[1]);
    }

    @Test
    public void seekFastForwardAndRewindStayWithinTheVideo() {
        MediaController.TransportControls controls =
                start(0, PlaybackTvActivity.PROGRAMS_FIRST_PART, mPrograms[0]).getTransportControls();
        // Worked values: a seek past the end lands on 99999. Fast-forward adds 10000 (50000
        // becomes 60000) and stops at 99999 from 95000. Rewind takes away 10000 (30000 becomes
        // 20000) and stops at 0 from 4000.
        long[][] steps = {
                // seek to, then fast-forward (1) or rewind (-1) or nothing (0), expected position
                {120000, 0, 99999}, {50000, 1, 60000}, {95000, 1, 99999}, {30000, -1, 20000}, {4000, -1, 0}};
        for (long[] step : steps) {
            controls.seekTo(step[0]);
            if (step[1] > 0) {
                controls.fastForward();
            } else if (step[1] < 0) {
                controls.rewind();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(step[2], LocalSession.sState.getPosition());
            // The session state and the VideoView must agree on every position.
            assertEquals(step[2], ((VideoView) mActivity.findViewById(R.id.videoView)).getCurrentPosition());
        }
    }

    @Test
    public void goingToTheBackgroundKeepsThePausedPosition() throws InterruptedException {
        start(0, PlaybackTvActivity.PROGRAMS_FIRST_PART, mPrograms[0]);
        // Pausing publishes STATE_PAUSED together with the position at that moment.
        mController.pause();
        assertEquals(PlaybackState.STATE_PAUSED, LocalSession.sState.getState());
        long paused = LocalSession.sState.getPosition();
        // Lets time pass, so a position taken from a clock still running would differ after stop.
        Thread.sleep(300);
        mController.stop();
        assertEquals(paused, LocalSession.sState.getPosition());
    }

    @Test
    public void newsVideoPlaysWithItsAuthorAndSkipsInTheNewsList() {
        News[] news = {news(7, "Bande-annonce"), news(8, "Making-of")};
        DatasTv.getInstance().setNewsVideo(news);
        // Type 2 plays from the news list stored in DatasTv.
        MediaController controller = start(2, PlaybackTvActivity.NEWS_VIDEO, news[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bande-annonce", LocalSession.sMetadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // For news the author fills the artist field, which holds the channel label for a program.
        assertEquals("Auteur 7", LocalSession.sMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(news[0].video.content, video().getVideoPath());

        // Previous from the first news item wraps to the last one, id 8.
        controller.getTransportControls().skipToPrevious();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8", LocalSession.sMetadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
        assertEquals("Auteur 8", LocalSession.sMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        // The first item played its content path and this one its url path. news() sets different
        // values for the two, so the assertion tells which one was used.
        assertEquals(news[1].video.url, video().getVideoPath());
    }

    private static News news(int id, String title) {
        News news = new News();
        news.id = id;
        news.title = title;
        news.author = "Auteur " + id;
        news.video = new Video();
        news.video.content = "http://images.tvmagazine.example/videos/news-" + id + ".mp4";
        news.video.url = "http://images.tvmagazine.example/videos/news-" + id + "-hd.mp4";
        return news;
    }
}
