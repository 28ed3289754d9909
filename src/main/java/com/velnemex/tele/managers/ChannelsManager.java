/*
 * Starts two requests through Parser, one for the channels and one for the replay channels of the
 * package stored in Datas, and joins their results. Each success either selects every returned
 * channel and saves that, or recovers the saved selection from Prefs. onSuccess fires once both
 * requests have completed. onError fires at most once, when either request fails without data, and
 * after it onSuccess is no longer called.
 */
package com.velnemex.tele.managers;

import com.android.volley.VolleyError;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.io.Parser;
import com.velnemex.tele.io.volley.request.GsonRequest;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.utils.Utils;

import java.util.Arrays;

/**
 * Reloads the selected package's channels and replay channels, then rebuilds the selections.
 */
public class ChannelsManager {

    public interface Listener {
        void onSuccess();

        void onError();
    }

    /**
     * @param reset true resets both selections to all the package's channels (and saves that);
     *              false recovers the saved selections.
     */
    public static void refresh(final boolean reset, final Listener listener) {
        final int packageId = Datas.getInstance().getSelectedPackageId();
        // Index 0 is the channels request and 1 the replays. Arrays let the callbacks, which can
        // only capture effectively final locals, share mutable flags.
        final boolean[] done = new boolean[2];
        final boolean[] failed = new boolean[1];
        Parser.getChannels(packageId, (response, fromCache) -> {
            if (reset) {
                Datas.getInstance().setSelectedChannels(true, Arrays.asList(response));
            } else {
                Datas.getInstance().recoverSelectedChannels();
            }
            finish(0, done, failed, listener);
        }, new GsonRequest.ErrorListener<Channel[]>() {
            @Override
            public void onErrorResponse(VolleyError error, Channel[] response) {
                // An error that still hands back a non-empty array recovers the saved selection
                // and counts as done, even when reset was asked for.
                if (Utils.isListEmpty(response)) {
                    fail(failed, listener);
                } else {
                    Datas.getInstance().recoverSelectedChannels();
                    finish(0, done, failed, listener);
                }
            }
        });
        // Runs alongside the channels request; completion order does not matter because finish
        // checks both flags.
        Parser.getReplayChannels(packageId, (response, fromCache) -> {
            if (reset) {
                Datas.getInstance().setSelectedReplayChannels(true, Arrays.asList(response));
            } else {
                Datas.getInstance().recoverSelectedReplaysChannels();
            }
            finish(1, done, failed, listener);
        }, new GsonRequest.ErrorListener<Channel[]>() {
            @Override
            public void onErrorResponse(VolleyError error, Channel[] response) {
                if (Utils.isListEmpty(response)) {
                    fail(failed, listener);
                } else {
                    Datas.getInstance().recoverSelectedReplaysChannels();
                    finish(1, done, failed, listener);
                }
            }
        });
    }

    /**
     * Example: channels finish first, leaving done = {true, false}, and nothing fires. When
     * replays set done[1], onSuccess fires unless a failure was already reported.
     */
    private static void finish(int index, boolean[] done, boolean[] failed, Listener listener) {
        done[index] = true;
        if (done[0] && done[1] && !failed[0] && listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * The failed flag makes a second failure silent and blocks a later onSuccess.
     */
    private static void fail(boolean[] failed, Listener listener) {
        if (!failed[0]) {
            failed[0] = true;
            if (listener != null) {
                listener.onError();
            }
        }
    }
}
