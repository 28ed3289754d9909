/*
 * Plays one program or news video full screen in a VideoView and exposes it through a MediaSession
 * whose transport controls drive play, pause, seek, fast-forward, rewind and skipping. The intent
 * gives a type (0 first-part programs, 1 second-part programs, 2 news) and the chosen item, and
 * onCreate builds a playlist of that type from DatasTv and finds the item's index by title.
 * Session callbacks, key presses and lifecycle events all go through playPause, setPosition and
 * setVideoPath, which keep mPlaybackState, mPosition and mStartTimeMillis in step and publish
 * state and metadata on the session. A skip moves the wrapping playlist index and then loads its
 * video through the same play-from-id callback as any external request.
 */
package com.velnemex.tele.androidtv.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.VideoView;

import androidx.core.app.NavUtils;

import com.velnemex.tele.R;
import com.velnemex.tele.androidtv.datas.DatasTv;
import com.velnemex.tele.androidtv.presenter.BaseTvCardView;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.utils.MyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.parceler.Parcels;

public class PlaybackTvActivity extends Activity implements BaseTvCardView.BaseTvCardViewListener {

    private static final String LOG_TAG = PlaybackTvActivity.class.getSimpleName();

    public static final String SHARED_ELEMENT_NAME = "test";
    /**
     * Intent extra keys; AUTO_PLAY is also the key in the extras bundle that onPlayFromMediaId
     * reads to decide whether the new video starts at once or stays paused.
     */
    public static final String TYPE = "Type";
    public static final String PROGRAMS_FIRST_PART = "ProgramsFirstPart";
    public static final String PROGRAMS_SECOND_PART = "ProgramsSecondPart";
    public static final String NEWS_VIDEO = "NewsVideo";
    public static final String AUTO_PLAY = "auto_play";
    public static final String NOTIFICATION_ID = "NotificationId";

    private VideoView mVideoView;


    /**
     * Playback state of a video
     */
    public enum LeanbackPlaybackState {
        /**
         * IDLE marks that the VideoView listeners must be registered again: playPause calls
         * setupCallbacks whenever it finds this state, and the error and completion listeners
         * return the activity to it.
         */
        PLAYING, PAUSED, IDLE
    }

    private LeanbackPlaybackState mPlaybackState = LeanbackPlaybackState.IDLE;

    /**
     * Position at which the video is currently playing or has been paused at
     */
    private int mPosition = 0;

    /**
     * Timestamp last recorded for video playing
     */
    private long mStartTimeMillis;

    /**
     * Duration of the video
     */
    private long mDuration = -1;

    private MediaSession mSession;

    /**
     * Chooses the branch in onCreate, loadViews, updateMetadata and the play and skip callbacks: 0
     * and 1 treat items as Program, 2 as News.
     */
    private int mType;
    private Object mSelectedVideo;
    /**
     * Playlist used only by the skip handlers, with mCurrentItem as the index of the video now
     * loaded.
     */
    private ArrayList<Object> mItems;
    private int mCurrentItem;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The R1 and L1 buttons go through the controller rather than calling the callback
        // directly, so the session sees the skip like any other transport request.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            getMediaController().getTransportControls().skipToNext();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            getMediaController().getTransportControls().skipToPrevious();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back navigates up and then still falls through to the default handling below.
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "ACTIVITY - ON CREATE");

        // The session has to exist before loadViews, because loadViews ends with updateMetadata,
        // which calls setMetadata on mSession.
        createMediaSession();
        setContentView(R.layout.tv_playback_controls);

        loadViews();

        mItems = new ArrayList<>();

        // Index is found by title, not id: with duplicate titles the last match wins, and with no
        // match mCurrentItem stays 0.
        switch (mType){
            case 0:
                Program[] programs1 = DatasTv.getInstance().getProgramFirstPartBrightcove();
                if(programs1.length != 0){
                    Program program1 = (Program) mSelectedVideo;
                    for (int i = 0; i < programs1.length; i++){
                        mItems.add(programs1[i]);
                        if(program1.title.equals(programs1[i].title)){
                            mCurrentItem = i;
                        }
                    }
                }
                break;
            case 1:
                Program[] programs2 = DatasTv.getInstance().getProgramSecondPartBrightcove();
                if(programs2.length != 0){
                    Program program2 = (Program) mSelectedVideo;
                    for (int i = 0; i < programs2.length; i++){
                        mItems.add(programs2[i]);
                        if(program2.title.equals(programs2[i].title)){
                            mCurrentItem = i;
                        }
                    }
                }
                break;
            case 2:
                News[] newsVideos = DatasTv.getInstance().getNewsVideo();
                if(newsVideos.length != 0){
                    News news = (News) mSelectedVideo;
                    for (int i = 0; i < newsVideos.length; i++){
                        mItems.add(newsVideos[i]);
                        if(news.title.equals(newsVideos[i].title)){
                            mCurrentItem = i;
                        }
                    }
                }
                break;
        }

        // State is still IDLE here, so this first call registers the VideoView listeners and
        // starts playback from position 0; onPrepared then restarts from 0 once the source is
        // ready.
        playPause(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Playback is stopped and the view's source cleared before the session is released, so no
        // further session callback runs against a stopped player.
        stopPlayback();
        mVideoView.suspend();
        mVideoView.setVideoURI(null);
        mSession.release();
    }

    @Override
    public void onImageLoaded(BaseTvCardView view) {

    }

    /**
     * Set the video's current position
     *
     * @param position In milliseconds
     */
    private void setPosition(int position) {
        // Clamps to [0, mDuration]; with the fixed 99999 ms set by setVideoPath, a request of
        // 120000 becomes 99999 and -500 becomes 0.
        if (position > mDuration) {
            mPosition = (int) mDuration;
        } else if (position < 0) {
            mPosition = 0;
        } else {
            mPosition = position;
        }

        // Store the timestamp and position of the seek
        mStartTimeMillis = System.currentTimeMillis();
        Log.d(LOG_TAG, "position set to " + mPosition);
    }

    /**
     * Creates a MediaSession and a MediaController for the activity
     */
    private void createMediaSession() {
        if (mSession == null) {
            Log.d(LOG_TAG, "ACTIVITY - CREATE MEDIA SESSION");
            // Create a new MediaSession
            mSession = new MediaSession(this, "LeanbackSampleApp");
            mSession.setCallback(new MediaSessionCallback());
            // These flags let the session receive media buttons and transport commands, and the
            // MediaController created below is what onKeyDown and the skip handlers use to send
            // commands back into this session.
            mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setActive(true);
            setMediaController(new MediaController(this, mSession.getSessionToken()));
        }
    }

    private class MediaSessionCallback extends MediaSession.Callback {

        @Override
        public void onPlay() {
            Log.d(LOG_TAG, "MEDIA SESSION CALLBACK - ON PLAY");
            playPause(true);
        }

        @Override
        public void onPause() {
            Log.d(LOG_TAG, "MEDIA SESSION CALLBACK - ON PAUSE");
            playPause(false);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(LOG_TAG, "MEDIA SESSION CALLBACK - ON PLAY FROM MEDIA ID");
            // Each branch switches to PAUSED before playPause so that setupCallbacks is not run
            // again and the play branch is not skipped; with AUTO_PLAY false the pause branch adds
            // 0 ms, since the state is not PLAYING. extras is read without a null check, so
            // callers pass a bundle, as the skip handlers do.
            switch (mType){
                case 0:
                    Program program1 = DatasTv.getInstance().getFirstPartProgramById(mediaId);
                    if(program1 != null){
                        setVideoPath(program1.video.getContent());
                        mPlaybackState = LeanbackPlaybackState.PAUSED;
                        updateMetadata(program1);
                        playPause(extras.getBoolean(AUTO_PLAY));
                    }
                    break;
                case 1:
                    Program program2 = DatasTv.getInstance().getSecondPartProgramById(mediaId);
                    if(program2 != null){
                        setVideoPath(program2.video.getContent());
                        mPlaybackState = LeanbackPlaybackState.PAUSED;
                        updateMetadata(program2);
                        playPause(extras.getBoolean(AUTO_PLAY));
                    }
                    break;
                case 2:
                    News news = DatasTv.getInstance().getNewsById(mediaId);
                    if(news != null){
                        setVideoPath(news.video.getURL());
                        mPlaybackState = LeanbackPlaybackState.PAUSED;
                        updateMetadata(news);
                        playPause(extras.getBoolean(AUTO_PLAY));
                    }
                    break;
            }
        }

        @Override
        public void onSkipToNext() {
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder().setActions(getAvailableActions());
            // Tells controllers a skip is in progress at position 0 before the new video's own
            // state is published by playPause.
            stateBuilder.setState(PlaybackState.STATE_SKIPPING_TO_NEXT, 0, 1);
            mSession.setPlaybackState(stateBuilder.build());

            mCurrentItem = mCurrentItem + 1;
            // Wraps around: with 3 items, index 2 becomes 3 and then 0.
            if (mCurrentItem >= mItems.size()) {
                mCurrentItem = 0;
            }

            String newMediaId = "defaultId";
            Bundle bundle= new Bundle();
            bundle.putBoolean(AUTO_PLAY, true);
            switch(mType){
                case 0:
                    newMediaId = String.valueOf(((Program)mItems.get(mCurrentItem)).id);
                    break;
                case 1:
                    newMediaId = String.valueOf(((Program)mItems.get(mCurrentItem)).id);
                    break;
                case 2:
                    newMediaId = String.valueOf(((News)mItems.get(mCurrentItem)).id);
                    break;
            }
            // The id is turned into a String here and looked up again by DatasTv in
            // onPlayFromMediaId, so the skip loads through the same path as any external
            // play-from-id request.
            getMediaController().getTransportControls().playFromMediaId(newMediaId, bundle);
        }

        @Override
        public void onSkipToPrevious() {
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder().setActions(getAvailableActions());
            stateBuilder.setState(PlaybackState.STATE_SKIPPING_TO_PREVIOUS, 0, 1);
            mSession.setPlaybackState(stateBuilder.build());

            mCurrentItem = mCurrentItem - 1;
            // Wraps backwards: with 3 items, index 0 becomes -1 and then 2.
            if (mCurrentItem < 0) {
                mCurrentItem = mItems.size() - 1;
            }

            String newMediaId = "defaultId";
            Bundle bundle= new Bundle();
            bundle.putBoolean(AUTO_PLAY, true);
            switch(mType){
                case 0:
                    newMediaId = String.valueOf(((Program)mItems.get(mCurrentItem)).id);
                    break;
                case 1:
                    newMediaId = String.valueOf(((Program)mItems.get(mCurrentItem)).id);
                    break;
                case 2:
                    newMediaId = String.valueOf(((News)mItems.get(mCurrentItem)).id);
                    break;
            }
            getMediaController().getTransportControls().playFromMediaId(newMediaId, bundle);
        }

        @Override
        public void onSeekTo(long position) {
            setPosition((int) position);
            mVideoView.seekTo(mPosition);
            updatePlaybackState();
        }

        @Override
        public void onFastForward() {
            // Advance the video playback by 10 seconds
            if (mDuration != -1) {
                // Fast forward 10 seconds
                int cp = mVideoView.getCurrentPosition();
                setPosition(cp + 10000);
                mVideoView.seekTo(mPosition);
                updatePlaybackState();
            }
        }

        @Override
        public void onRewind() {
            // Rewind 10 seconds
            int cp = mVideoView.getCurrentPosition();
            setPosition(cp - 10000);
            mVideoView.seekTo(mPosition);
            updatePlaybackState();
        }
    }

    /**
     * Toggle playback for the video, starting the video if necessary.
     */
    private void playPause(boolean doPlay) {
        if (mPlaybackState == LeanbackPlaybackState.IDLE) {
            setupCallbacks();
        }

        // Play only starts from a state other than PLAYING, and resumes from the stored position,
        // seeking first only when that position is past 0.
        if (doPlay && mPlaybackState != LeanbackPlaybackState.PLAYING) {
            mPlaybackState = LeanbackPlaybackState.PLAYING;
            if (mPosition > 0) {
                mVideoView.seekTo(mPosition);
            }
            mVideoView.start();
            mStartTimeMillis = System.currentTimeMillis();
        } else {
            // Also reached by a play request while already PLAYING, which pauses.
            // The position is estimated from wall-clock time. Example: stored 5000 plus 3200 ms of
            // play gives 8200, which setPosition then clamps. A pause while not playing (onPause
            // then onStop) adds nothing.
            int timeElapsedSinceStart = mPlaybackState == LeanbackPlaybackState.PLAYING ? (int) (System.currentTimeMillis() - mStartTimeMillis) : 0;
            mPlaybackState = LeanbackPlaybackState.PAUSED;
            setPosition(mPosition + timeElapsedSinceStart);
            mVideoView.pause();
        }
        // Runs on both branches so the session's state, position and action mask always follow the
        // new mPlaybackState.
        updatePlaybackState();
    }

    /**
     * Update the current state of the PlaybackState.
     */
    private void updatePlaybackState() {
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder().setActions(
                getAvailableActions());
        int state = PlaybackState.STATE_PLAYING;
        // IDLE is reported to the session as paused, so controllers never see a separate stopped
        // state.
        if (mPlaybackState == LeanbackPlaybackState.PAUSED || mPlaybackState == LeanbackPlaybackState.IDLE) {
            state = PlaybackState.STATE_PAUSED;
        }
        // The position sent is the stored mPosition, which moves only on seeks and pauses, not
        // while the video plays.
        stateBuilder.setState(state, mPosition, 1.0f);
        mSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Retrieves the available actions for the playlist
     *
     * @return A bit mask of the available actions
     */
    private long getAvailableActions() {
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackState.ACTION_PLAY_FROM_SEARCH;

        // Pause is offered only while playing; skip next and previous are offered in every state.
        if (mPlaybackState == LeanbackPlaybackState.PLAYING) {
            actions |= (PlaybackState.ACTION_PAUSE);
        }
        actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;

        return actions;
    }

    /**
     * Update the current media metadata in the MediaSession
     */
    private void updateMetadata(Object selectedMedia) {
        Log.d(LOG_TAG, "ACTIVITY - UPDATE METADATA");
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        // Types 0 and 1 share the Program layout; any other type is read as News, with the author
        // as the artist.
        switch (mType) {
            case 0:
            case 1:
                Program program = (Program) selectedMedia;
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.valueOf(program.id));
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, program.title);
                // mDuration here is whatever setVideoPath last set, so the session sees the same
                // bound that setPosition clamps to.
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, mDuration);
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, program.title);
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, program.channel.label);
                break;
            default:
                News news = (News) selectedMedia;
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.valueOf(news.id));
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, news.title);
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, mDuration);
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, news.title);
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, news.author);
                break;
        }

        mSession.setMetadata(metadataBuilder.build());
    }


    private void loadViews() {
        Intent intent = getIntent();
        // A missing TYPE extra is read as 0, the first-part program list.
        mType = intent.getIntExtra(TYPE, 0);

        mVideoView = findViewById(R.id.videoView);
        // The video view takes no focus, so the D-pad and the keys handled in onKeyDown reach the
        // activity.
        mVideoView.setFocusable(false);
        mVideoView.setFocusableInTouchMode(false);

        switch (mType) {
            case 0:
                mSelectedVideo = Parcels.unwrap(intent.getParcelableExtra(PROGRAMS_FIRST_PART));
                Program program1 = (Program) mSelectedVideo;
                setVideoPath(program1.video.getContent());
                break;
            case 1:
                mSelectedVideo = Parcels.unwrap(intent.getParcelableExtra(PROGRAMS_SECOND_PART));
                Program program2 = (Program) mSelectedVideo;
                setVideoPath(program2.video.getContent());
                break;
            case 2:
                mSelectedVideo = Parcels.unwrap(intent.getParcelableExtra(NEWS_VIDEO));
                News news = (News) mSelectedVideo;
                MyLog.d("loadViews : " + news.video.getContent());
                setVideoPath(news.video.getContent());
                break;
        }

        // Publishes metadata for the starting item before playback begins; this is why
        // createMediaSession must run first.
        updateMetadata(mSelectedVideo);
    }

    /**
     * Sets up the video view callbacks.
     */
    private void setupCallbacks() {
        Log.d(LOG_TAG, "SETUP CALLBACKS");
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(LOG_TAG, "VIDEO VIEW - ON ERROR");
                mVideoView.stopPlayback();
                // Setting IDLE makes the next playPause register these listeners again before it
                // restarts playback.
                mPlaybackState = LeanbackPlaybackState.IDLE;
                return false;
            }

        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(LOG_TAG, "VIDEO VIEW - ON PREPARED");
                // The video is started only if a play request arrived before the source was
                // prepared; otherwise a paused video stays paused.
                if (mPlaybackState == LeanbackPlaybackState.PLAYING) {
                    Log.d(LOG_TAG, "VIDEO VIEW - ON PREPARED PLAYING");
                    mVideoView.seekTo(0);
                    updatePlaybackState();
                    mVideoView.start();
                }
            }

        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(LOG_TAG, "VIDEO VIEW - ON COMPLETION");
                // After the end is reached, the next play request goes through setupCallbacks
                // again and resumes from the stored mPosition.
                mPlaybackState = LeanbackPlaybackState.IDLE;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keep playing behind other activities if allowed, otherwise pause
        if (mVideoView.isPlaying()) {
            // If the platform lets the activity stay visible behind another one, playback
            // continues; otherwise it pauses now.
            if (!requestVisibleBehind(true)) {
                playPause(false);
            }
        } else {
            requestVisibleBehind(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses in every case on stop, including after playback was allowed behind another
        // activity in onPause.
        playPause(false);
    }


    @Override
    public void onVisibleBehindCanceled() {
        // Pauses before the platform finishes withdrawing the visible-behind permission.
        playPause(false);
        super.onVisibleBehindCanceled();
    }

    /**
     * Stops playback of the video
     */
    private void stopPlayback() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    /**
     * Sets the video to be played to the VideoView.
     *
     * @param videoUrl URL of the video file
     */
    private void setVideoPath(String videoUrl) {
        Log.d(LOG_TAG, "SET VIDEO PATH - " + videoUrl);
        // A fixed duration of 99999 ms is used as the bound for setPosition and as the metadata
        // duration, as no real length is read here.
        mDuration = 99999;

        setPosition(0);
        mVideoView.setVideoPath(videoUrl);
        // Zeroed after setPosition so the timestamp is only set for real when playPause starts the
        // new video.
        mStartTimeMillis = 0;
    }

    /**
     * Returns the duration in milliseconds, or 0 on any RuntimeException or IOException. That
     * includes a missing duration key, because Long.parseLong(null) throws NumberFormatException.
     */
    public static long getDuration(String videoPath) {
        long duration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // From Ice Cream Sandwich on, the overload taking a headers map is used, with an empty
            // map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                retriever.setDataSource(videoPath, new HashMap<String, String>());
            } else {
                retriever.setDataSource(videoPath);
            }
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Released before parsing, so a parse failure still frees the retriever.
            retriever.release();
            duration = Long.parseLong(time);
        } catch (RuntimeException | IOException ex) {
            MyLog.d("FATAL - getDuration : " + ex.getMessage());
        }
        return duration;
    }
}
