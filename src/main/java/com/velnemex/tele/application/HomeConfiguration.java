package com.velnemex.tele.application;

/**
 * Home's display mode: listings, or replays when the replay mode is on.
 */
public class HomeConfiguration {

    private static final HomeConfiguration mInstance = new HomeConfiguration();
    private boolean mReplayMode;

    public static HomeConfiguration get() {
        return mInstance;
    }

    public boolean isInReplayMode() {
        return mReplayMode;
    }

    public void setReplayMode(boolean replayMode) {
        mReplayMode = replayMode;
    }
}
