/*
 * Builds the app's HTTP requests to a programs server and a news server through the RequestHandler
 * singleton. GsonRequest maps each reply onto the model class given as the .class argument. Most
 * catalog and program fetches wrap the caller's listeners: the wrapper first writes the result
 * into the shared Datas singleton, or into AllChannelsManager for the all-channel grid, and then
 * forwards it, so the caller's callback runs after the store is updated. Parameter maps come from
 * private builders that read the selected package from Datas and the replay flag from
 * HomeConfiguration at call time, so both should be set before a request is built. Comment and
 * report calls use plain JSON or form requests and answer through the two small listener
 * interfaces.
 */
package com.velnemex.tele.io;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velnemex.tele.application.HomeConfiguration;
import com.velnemex.tele.io.volley.RequestHandler;
import com.velnemex.tele.io.volley.request.GsonRequest;
import com.velnemex.tele.managers.AllChannelsManager;
import com.velnemex.tele.model.Event;
import com.velnemex.tele.model.account.AccountProfile;
import com.velnemex.tele.model.news.Comment;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.news.NewsSearch;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.model.programs.FastProgram;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.model.programs.Topic;
import com.velnemex.tele.utils.DateUtils;
import com.velnemex.tele.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and constants, with no instance state; shared data lives in Datas,
 * AllChannelsManager and the request cache.
 */
public class Parser {

    private static final String LOG_TAG = Parser.class.getSimpleName();
    /**
     * Sent as the part parameter to grid/primetime.json to ask for the first of the two night
     * program sets; SECOND_PART asks for the other one.
     */
    private static final int FIRST_PART = 1;

    private static final int SECOND_PART = 2;

    // Parameters
    public static final String PARAMETER_PACKAGE_ID = "package_id";
    /**
     * Keys of the request parameters that the private builders put into each map. The string value
     * is what goes on the wire, so changing a value changes every request that uses that key.
     */
    public static final String PARAMETER_CHANNEL_ID = "channel_id";
    public static final String PARAMETER_CHANNEL_IDS = "channel_ids";
    public static final String PARAMETER_PART = "part";
    public static final String PARAMETER_DAY = "day";
    public static final String PARAMETER_RATING = "rating";
    public static final String PARAMETER_TOPIC_ID = "thematic_id";
    public static final String PARAMETER_HOUR_START = "start_at";
    public static final String PARAMETER_HOUR_END = "end_at";
    public static final String PARAMETER_PROGRAM_BEFORE = "before";
    public static final String PARAMETER_PROGRAM_AFTER = "after";

    public static final String PARAMETER_FREEBOX_USER_NAME = "id";

    public static final String PARAMETER_FREEBOX_USER_ID = "id";

    public static final String PARAMETER_FREEBOX_USER_PASSWORD = "password";

    public static final String PARAMETER_THIRD_PARTY_ID = "third_part_id";

    public static final String PARAMETER_FREEBOX_ID = "idt";

    public static final String PARAMETER_FREEBOX_PROGRAM_ID = "program_id";

    public static final String PARAMETER_FREEBOX_EXTRA_TIME = "minutes_after";

    public static final String PARAMETER_PROGRAM_ID = "program_id";
    /**
     * The free-text search for getProgramsByToken is sent under this key.
     */
    public static final String PARAMETER_TOKEN = "input";

    /**
     * Callback for the comment post and report calls. The String carries the server text, null, or
     * an error message, and the boolean is false only when Volley reported a request error.
     */
    public interface RequestListenerPost {
        void onResponse(String response, boolean isValid);
    }

    /**
     * Callback for getCommentList: it receives a list of Comment on success and null when the
     * request fails.
     */
    public interface RequestListenerList {
        void onResponse(List<?> response);
    }

    /**
     * Get all packages from service
     *
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getPackages(final GsonRequest.Listener<com.velnemex.tele.model.packages.Package[]> listener, final GsonRequest.ErrorListener<com.velnemex.tele.model.packages.Package[]> errorListener) {
        Log.d(LOG_TAG, "getPackages");
        // The wrapped listener stores the packages in Datas before the caller's listener sees
        // them, so code reading Datas inside that callback already gets the new array.
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "packages/index.json", com.velnemex.tele.model.packages.Package[].class, null, null, new GsonRequest.Listener<com.velnemex.tele.model.packages.Package[]>() {

            @Override
            public void onResponse(com.velnemex.tele.model.packages.Package[] response, boolean isFromCache) {
                // The array is stored exactly as received, so a null array passed to onResponse
                // also reaches Datas.
                Datas.getInstance().setPackages(response);
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<com.velnemex.tele.model.packages.Package[]>() {

            @Override
            public void onErrorResponse(VolleyError error, com.velnemex.tele.model.packages.Package[] response) {
                // The error is logged first. Datas then always receives an array: the one the
                // error callback carries if there is one, otherwise a new empty array, so it is
                // never handed null on failure.
                displayError(error);
                if (response != null)
                    Datas.getInstance().setPackages(response);
                else
                    Datas.getInstance().setPackages(new com.velnemex.tele.model.packages.Package[]{});
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Get all topics from service
     *
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getTopics(final GsonRequest.Listener<Topic[]> listener, final GsonRequest.ErrorListener<Topic[]> errorListener) {
        Log.d(LOG_TAG, "getTopics");
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "thematics/index.json", Topic[].class, null, null, new GsonRequest.Listener<Topic[]>() {

            @Override
            public void onResponse(Topic[] response, boolean isFromCache) {
                Datas.getInstance().setTopics(response);
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Topic[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Topic[] response) {
                displayError(error);
                // Unlike getPackages, a failure that carries no response leaves the stored topics
                // untouched.
                if (response != null)
                    Datas.getInstance().setTopics(response);
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Get channels with packageId
     *
     * @param packageId     Package identifier
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getChannels(final int packageId, final GsonRequest.Listener<Channel[]> listener, final GsonRequest.ErrorListener<Channel[]> errorListener) {
        Log.d(LOG_TAG, "getChannels");
        // The same package_id-only map serves both channels and replay channels.
        Map<String, String> params = createParametersGetChannels(packageId);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "channels/index.json", Channel[].class, null, params, new GsonRequest.Listener<Channel[]>() {

            @Override
            public void onResponse(Channel[] response, boolean isFromCache) {
                // Channels are stored per package, keyed by packageId.
                Datas.getInstance().setChannels(response, packageId);
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Channel[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Channel[] response) {
                displayError(error);
                // Null and empty error responses are both replaced by a new empty array, so the
                // package's channel entry is always written after an error.
                if (!Utils.isListEmpty(response))
                    Datas.getInstance().setChannels(response, packageId);
                else
                    Datas.getInstance().setChannels(new Channel[]{}, packageId);
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Get replay channels with packageId
     *
     * @param packageId     Package identifier
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getReplayChannels(final int packageId, final GsonRequest.Listener<Channel[]> listener, final GsonRequest.ErrorListener<Channel[]> errorListener) {
        Log.d(LOG_TAG, "getChannels");
        Map<String, String> params = createParametersGetChannels(packageId);
        // Same flow as getChannels against the replay endpoint, writing to the replay channel
        // store instead of the regular one.
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "replays/channels.json", Channel[].class, null, params, new GsonRequest.Listener<Channel[]>() {

            @Override
            public void onResponse(Channel[] response, boolean isFromCache) {
                Datas.getInstance().setReplayChannels(response, packageId);
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Channel[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Channel[] response) {
                displayError(error);
                if (!Utils.isListEmpty(response))
                    Datas.getInstance().setReplayChannels(response, packageId);
                else
                    Datas.getInstance().setReplayChannels(new Channel[]{}, packageId);
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Get program by identifier
     *
     * @param packageId     Package identifier
     * @param programId     Program identifier
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgram(int packageId, int programId, GsonRequest.Listener<Program> listener, GsonRequest.ErrorListener<Program> errorListener) {
        Log.d(LOG_TAG, "getProgram");
        // programId is sent under the third_part_id key by createParametersGetProgram. The
        // listeners are passed through unwrapped, so nothing is stored in Datas and displayError
        // is not called here.
        Map<String, String> params = createParametersGetProgram(packageId, programId);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "programs/show.json", Program.class, null, params, listener, errorListener, false);
    }

    /**
     * Get list of programs with date
     *
     * @param date          Day
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgramsReplayByDay(final Date date, final GsonRequest.Listener<Program[]> listener, final GsonRequest.ErrorListener<Program[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsReplayByDay");
        // The package comes from Datas at call time, not from a parameter.
        Map<String, String> params = createParametersGetProgramsReplayByDay(Datas.getInstance().getSelectedPackageId(), date);
        // These wrappers only forward the result: replay day results are not stored, and errors
        // are logged via displayError before the caller is told.
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "replays/daily.json", Program[].class, null, params, new GsonRequest.Listener<Program[]>() {

            @Override
            public void onResponse(Program[] response, boolean isFromCache) {
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Program[] response) {
                displayError(error);
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);

            }
        }, false);
    }

    /**
     * Get list of programs for NOW
     *
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgramsNow(final GsonRequest.Listener<Program[]> listener, final GsonRequest.ErrorListener<Program[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsNow");
        Map<String, String> params = createParametersGetProgramsNow(Datas.getInstance().getSelectedPackageId());
        // Like getProgramsReplayByDay, the current programs are only forwarded and never stored.
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "grid/now.json", Program[].class, null, params, new GsonRequest.Listener<Program[]>() {

            @Override
            public void onResponse(Program[] response, boolean isFromCache) {
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Program[] response) {
                displayError(error);
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);

            }
        }, false);
    }

    /**
     * Get list of programs during the night. This is the first part of night programs
     *
     * @param date          Day
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgramsNightFirstPart(final Date date, GsonRequest.Listener<Program[]> listener, GsonRequest.ErrorListener<Program[]> errorListener) {
        // Convenience form that uses the currently selected package and always stores the result.
        return getProgramsNightFirstPart(date, Datas.getInstance().getSelectedPackageId(), true, listener, errorListener);
    }

    /**
     * Get list of programs during the night. This is the first part of night programs
     *
     * @param date              Day
     * @param packageId         Package identifier
     * @param shouldStoreDatas  Should the datas be stored
     * @param listener          Response listener
     * @param errorListener     Error listener
     * @return Request
     */
    public static GsonRequest getProgramsNightFirstPart(final Date date, int packageId, final boolean shouldStoreDatas, final GsonRequest.Listener<Program[]> listener, final GsonRequest.ErrorListener<Program[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsNightFirstPart");
        // Both night parts call grid/primetime.json and differ only in the part value (FIRST_PART
        // here), alongside the package and day.
        Map<String, String> params = createParametersGetChannelsNight(packageId, FIRST_PART, date);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "grid/primetime.json", Program[].class, null, params, new GsonRequest.Listener<Program[]>() {

            @Override
            public void onResponse(Program[] response, boolean isFromCache) {
                // Empty or null results are never stored. With shouldStoreDatas false, a caller
                // can fetch another package's night grid without writing it into Datas under this
                // date.
                if (!Utils.isListEmpty(response) && shouldStoreDatas)
                    Datas.getInstance().addProgramsFirstPart(date, Arrays.asList(response));
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Program[] response) {
                // A response carried by the error callback is stored under the same rules as on
                // success.
                displayError(error);
                if (!Utils.isListEmpty(response) && shouldStoreDatas)
                    Datas.getInstance().addProgramsFirstPart(date, Arrays.asList(response));
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Get list of programs during the night. This is the second part of night programs
     *
     * @param date          Day
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgramsNightSecondPart(final Date date, GsonRequest.Listener<Program[]> listener, GsonRequest.ErrorListener<Program[]> errorListener) {
        // Convenience form for the selected package that always stores the result.
        return getProgramsNightSecondPart(date, Datas.getInstance().getSelectedPackageId(), true, listener, errorListener);
    }

    /**
     * Get list of programs during the night. This is the second part of night programs
     *
     * @param date          Day
     * @param packageId     Package identifier
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgramsNightSecondPart(final Date date, int packageId, final boolean shouldStoreDatas, final GsonRequest.Listener<Program[]> listener, final GsonRequest.ErrorListener<Program[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsNightSecondPart");
        // SECOND_PART selects the other half; the results go to the second-part store keyed by
        // date.
        Map<String, String> params = createParametersGetChannelsNight(packageId, SECOND_PART, date);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "grid/primetime.json", Program[].class, null, params, new GsonRequest.Listener<Program[]>() {

            @Override
            public void onResponse(Program[] response, boolean isFromCache) {
                if (!Utils.isListEmpty(response) && shouldStoreDatas)
                    Datas.getInstance().addProgramsSecondPart(date, Arrays.asList(response));
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Program[] response) {
                displayError(error);
                if (!Utils.isListEmpty(response) && shouldStoreDatas)
                    Datas.getInstance().addProgramsSecondPart(date, Arrays.asList(response));
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Get list of programs by channel
     *
     * @param date          Day
     * @param channelId     Channel identifier
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgramsByChannel(final Date date, final int channelId, final GsonRequest.Listener<Program[]> listener, final GsonRequest.ErrorListener<Program[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsByChannel: " + channelId);
        // Replay mode switches the endpoint, and createParametersGetProgramsByChannel then leaves
        // out the day. In replay mode, date therefore serves only as the storage key in Datas.
        String rqType = HomeConfiguration.get().isInReplayMode() ? "replays/channel.json" : "timeline/channel.json";
        Map<String, String> params = createParametersGetProgramsByChannel(Datas.getInstance().getSelectedPackageId(), channelId, date);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, rqType, Program[].class, null, params, new GsonRequest.Listener<Program[]>() {

            @Override
            public void onResponse(Program[] response, boolean isFromCache) {
                // Stored per date and channel, and only when the array has items.
                if (!Utils.isListEmpty(response))
                    Datas.getInstance().addProgramsForChannel(date, channelId, Arrays.asList(response));
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Program[] response) {
                // Any response carried by the error is stored the same way, so partial data is not
                // lost on failure.
                displayError(error);
                if (!Utils.isListEmpty(response))
                    Datas.getInstance().addProgramsForChannel(date, channelId, Arrays.asList(response));
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Get list of programs by day
     *
     * @param date          Day
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgramsByDate(final Date date, final List<Integer> currentChannelList, final GsonRequest.Listener<FastProgram[]> listener, final GsonRequest.ErrorListener<FastProgram[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsByDate");
        // Channel ids are sent as one bracketed list and no package id is sent; see
        // createParametersGetProgramsAllChannel for the format.
        Map<String, String> params = createParametersGetProgramsAllChannel(currentChannelList, date);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "timeline/allchannelandroid.json", FastProgram[].class, null, params, new GsonRequest.Listener<FastProgram[]>() {

            @Override
            public void onResponse(FastProgram[] response, boolean isFromCache) {
                // FastProgram results go to AllChannelsManager, keyed by date, rather than to
                // Datas.
                if (!Utils.isListEmpty(response))
                    AllChannelsManager.addProgram(date, Arrays.asList(response));
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<FastProgram[]>() {

            @Override
            public void onErrorResponse(VolleyError error, FastProgram[] response) {
                displayError(error);
                if (!Utils.isListEmpty(response))
                    AllChannelsManager.addProgram(date, Arrays.asList(response));
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Get list of programs by hour
     *
     * @param date          Day
     * @param hoursString   List of hours
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgramsByHour(final Date date, final String hoursString, final GsonRequest.Listener<Program[]> listener, final GsonRequest.ErrorListener<Program[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsByHour: " + hoursString);
        // An hoursString such as "20-23" is turned into start and end timestamps by
        // createParametersGetProgramsByHour.
        Map<String, String> params = createParametersGetProgramsByHour(Datas.getInstance().getSelectedPackageId(), hoursString, date);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "grid/interval.json", Program[].class, null, params, new GsonRequest.Listener<Program[]>() {

            @Override
            public void onResponse(Program[] response, boolean isFromCache) {
                // The raw hoursString is part of the key passed to Datas, together with date.
                if (!Utils.isListEmpty(response))
                    Datas.getInstance().addProgramsForHour(date, hoursString, Arrays.asList(response));
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Program[] response) {
                displayError(error);
                if (!Utils.isListEmpty(response))
                    Datas.getInstance().addProgramsForHour(date, hoursString, Arrays.asList(response));
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Get list of programs by topic
     *
     * @param date          Day
     * @param topicId       Topic identifier
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getProgramsByTopic(final Date date, final int topicId, final GsonRequest.Listener<Program[]> listener, final GsonRequest.ErrorListener<Program[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsByTopic: " + topicId);
        // Same replay switch as getProgramsByChannel; the topic builder also leaves out the day in
        // replay mode.
        String rqType = HomeConfiguration.get().isInReplayMode() ? "replays/thematic.json" : "timeline/thematic.json";
        Map<String, String> params = createParametersGetProgramsByTopic(Datas.getInstance().getSelectedPackageId(), topicId, date);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, rqType, Program[].class, null, params, new GsonRequest.Listener<Program[]>() {

            @Override
            public void onResponse(Program[] response, boolean isFromCache) {
                // Stored per date and topic, and only when the array has items.
                if (!Utils.isListEmpty(response))
                    Datas.getInstance().addProgramsForTopic(date, topicId, Arrays.asList(response));
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, new GsonRequest.ErrorListener<Program[]>() {

            @Override
            public void onErrorResponse(VolleyError error, Program[] response) {
                displayError(error);
                if (!Utils.isListEmpty(response))
                    Datas.getInstance().addProgramsForTopic(date, topicId, Arrays.asList(response));
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    /**
     * Free-text program search. The listeners are passed through, so results are neither stored
     * nor logged here.
     */
    public static GsonRequest getProgramsByToken(final String token, final GsonRequest.Listener<Program[]> listener, final GsonRequest.ErrorListener<Program[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsByToken: " + token);
        // Replay mode searches the replay catalog instead of the regular program catalog.
        String rqType = HomeConfiguration.get().isInReplayMode() ? "replays/search.json" : "programs/search.json";
        Map<String, String> params = createParametersGetProgramsByToken(Datas.getInstance().getSelectedPackageId(), token);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, rqType, Program[].class, null, params, listener, errorListener, true);
    }

    public static GsonRequest getProgramsBeforeAfter(final int programId, final GsonRequest.Listener<Program[]> listener, final GsonRequest.ErrorListener<Program[]> errorListener) {
        Log.d(LOG_TAG, "getProgramsBeforeAfter. programId: " + programId);
        // Asks programs/closest.json for the programs around programId; the builder fixes the
        // window at three before and three after.
        Map<String, String> params = createParametersGetProgramsBeforeAfter(Datas.getInstance().getSelectedPackageId(), programId);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "programs/closest.json", Program[].class, null, params, listener, errorListener, true);

    }

    /**
     * Get news from server with page and category
     *
     * @param page          Page index (50 items per page)
     * @param listener      Response listener
     * @param errorListener Error listener
     * @return Request
     */
    public static GsonRequest getNews(final String category, final int page, final GsonRequest.Listener<News[]> listener, final GsonRequest.ErrorListener<News[]> errorListener) {
        Log.d(LOG_TAG, "getNews page: " + page);
        // Pages hold 50 items each. Page 2 gives offset 100, for example
        // feed/list/CATEGORY/(limit)/50/(offset)/100.
        String url = String.format("feed/list/%1$s/(limit)/50/(offset)/%2$d", category, page * 50);
        Log.d(LOG_TAG, "getNews url: " + url);
        return RequestHandler.getInstance().getJSONObjectFromNewsServer(Request.Method.GET, url, News[].class, null, null, new GsonRequest.Listener<News[]>() {

            @Override
            public void onResponse(News[] response, boolean isFromCache) {
                if (!Utils.isListEmpty(response)) {
                    // Page 0 replaces the category's stored list and later pages append to it; an
                    // empty page changes nothing. Each batch is copied into an ArrayList because
                    // Arrays.asList returns a fixed-size view.
                    if (page == 0)
                        Datas.getInstance().setNews(category, new ArrayList<>(Arrays.asList(response)));
                    else
                        Datas.getInstance().addNews(category, new ArrayList<>(Arrays.asList(response)));

                }
                if (listener != null)
                    listener.onResponse(response, isFromCache);

            }
        }, new GsonRequest.ErrorListener<News[]>() {

            @Override
            public void onErrorResponse(VolleyError error, News[] response) {
                displayError(error);
                // A response carried by the error follows the same replace-or-append rule by page.
                if (!Utils.isListEmpty(response)) {
                    if (page == 0)
                        Datas.getInstance().setNews(category, new ArrayList<>(Arrays.asList(response)));
                    else
                        Datas.getInstance().addNews(category, new ArrayList<>(Arrays.asList(response)));
                }
                if (errorListener != null)
                    errorListener.onErrorResponse(error, response);
            }
        }, true);
    }

    public static GsonRequest searchNews(final String token, final GsonRequest.Listener<NewsSearch[]> searchListener, final GsonRequest.ErrorListener<NewsSearch[]> errorListener) {
        Log.d(LOG_TAG, "searchNews token: " + token);
        // Uri.encode percent-encodes the token, so "tour de france" becomes tour%20de%20france.
        // The limit is 30, and results are passed through unstored.
        String url = String.format("feed/list/app-mobile-recherche/(limit)/30/(s)/%s", Uri.encode(token));
        return RequestHandler.getInstance().getJSONObjectFromNewsServer(Request.Method.GET, url, NewsSearch[].class, null, null, searchListener, errorListener, false);
    }

    public static GsonRequest getNewsDetail(final String id, final GsonRequest.Listener<News[]> listener, final GsonRequest.ErrorListener<News[]> errorListener) {
        Log.d(LOG_TAG, "getNewsDetail id: " + id);
        // The id is appended to the path as given, and the listeners are passed through.
        String url = String.format("/feed/content/app-mobile-home/%s", id);
        return RequestHandler.getInstance().getJSONObjectFromNewsServer(Request.Method.GET, url, News[].class, null, null, listener, errorListener, false);
    }

    public static void sendAbus(final String id, RequestListenerPost listener){
        // The comment id replaces the #COMMENT_ID# placeholder in the fixed report URL.
        String url = "https://www.magazine.example/api/ezcomment/comment/reportcomment/#COMMENT_ID#".replace("#COMMENT_ID#", id);
        Log.i(LOG_TAG, "sendAbus url: " + url);
        RequestHandler.getInstance().getJsonObject(url,false,response -> {
            Log.i(LOG_TAG, "sendAbus onResponse: " + response);
            // optBoolean yields false when res is missing, so such a reply counts as refused. Its
            // error text is then passed on, or the empty string that optString gives when error is
            // absent. On acceptance, the message stays null.
            boolean isValid = response.optBoolean("res");
            String relevantResponse = null;
            if(!isValid) relevantResponse = response.optString("error");

            // The boolean is true for every reply that arrived, whatever res said; callers tell
            // acceptance by a null message.
            if(listener != null) listener.onResponse(relevantResponse,true);
        }, error ->{
            Log.i(LOG_TAG, "sendAbus onErrorResponse: " + error.getLocalizedMessage());
            // A request failure passes the localized message, which can itself be null, together
            // with false.
            if(listener != null) listener.onResponse(error.getLocalizedMessage(),false);
        });
    }

    public static void getCommentList(String url, RequestListenerList listener){
        Log.i(LOG_TAG, "getCommentList url: " + url);
        RequestHandler.getInstance().getJsonObject(url,false,response -> {
            // optJSONArray gives null when comments is missing or is not an array, and the loop
            // condition then runs zero times.
            JSONArray commentList =  response.optJSONArray("comments");
            List<Comment> commentArrayList = new ArrayList<>();
            Gson gson = new Gson();
            for(int i = 0 ; commentList != null && i < commentList.length(); i++){
                // optString on an object element yields its JSON text, which Gson maps onto
                // Comment; a new Gson is built for each reply.
                commentArrayList.add(gson.fromJson(commentList.optString(i), Comment.class));
            }
            // Success yields a list, possibly empty (also when the reply has no comments array),
            // while the error path below yields null, so listeners must tell the two apart.
            if(listener != null) listener.onResponse(commentArrayList);
        }, error ->{
            // On failure the error is logged and the listener gets null instead of a list.
            displayError(error);
            if(listener != null) listener.onResponse(null);
        });
    }

    public static void publishComment(String url, String pseudo, String mail, String comment, RequestListenerPost listener){
        Log.i(LOG_TAG, "publishComment url: " + url +" commentStr: " + comment);
        // A plain StringRequest is used because the POST sends form fields rather than JSON; the
        // raw reply text goes to the listener with true.
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, url,
                        response -> {
                            Log.d(LOG_TAG, response);
                            if(listener != null) listener.onResponse(response,true);

                        }, error -> {
                    displayError(error);
                    if(listener != null) listener.onResponse(error.getLocalizedMessage(),false);

                }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("CommentName", pseudo);
                        params.put("CommentEmail", mail);
                        params.put("CommentContent", comment);
                        return params;
                    }
                };
        // Caching is off, so this POST reply is not written to Volley's cache.
        stringRequest.setShouldCache(false);
        // The request passes through RequestHandler.addRequestPolicy before it is queued under the
        // req_post_comment tag.
        RequestHandler.getInstance().addRequestPolicy(stringRequest);
        RequestHandler.getInstance().addToRequestQueue(stringRequest, "req_post_comment");
    }

    public static GsonRequest getNewsVideoOnly(final GsonRequest.Listener<News[]> listener, final GsonRequest.ErrorListener<News[]> errorListener) {
        Log.d(LOG_TAG, "getNewsVideoOnly");
        // Fetches the first 50 video items at offset 0 and passes them through unstored.
        return RequestHandler.getInstance().getJSONObjectFromNewsServer(Request.Method.GET, "feed/list/app-mobile-videos/(limit)/50/(offset)/0", News[].class, null, null, listener, errorListener, false);
    }

    public static GsonRequest getNewsVideoOnlyTv(final GsonRequest.Listener<News[]> listener, final GsonRequest.ErrorListener<News[]> errorListener) {
        // Builds the same request as getNewsVideoOnly.
        Log.d(LOG_TAG, "getNewsVideoOnly");
        return RequestHandler.getInstance().getJSONObjectFromNewsServer(Request.Method.GET, "feed/list/app-mobile-videos/(limit)/50/(offset)/0", News[].class, null, null, listener, errorListener, false);
    }

    public static GsonRequest getEvent(final GsonRequest.Listener<Event> listener, final GsonRequest.ErrorListener<Event> errorListener) {
        Log.d(LOG_TAG, "getEvent");
        // Only the success path is wrapped, to store a non-null event in Datas. errorListener is
        // passed straight through, so errors here are not logged by displayError.
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, "/contests/show.json", Event.class, null, null, new GsonRequest.Listener<Event>() {

            @Override
            public void onResponse(Event response, boolean isFromCache) {
                if (response != null)
                    Datas.getInstance().setEvent(response);
                if (listener != null)
                    listener.onResponse(response, isFromCache);
            }
        }, errorListener, false);
    }

    public static GsonRequest getAccountProfile(String userId, GsonRequest.Listener<AccountProfile> listener, final GsonRequest.ErrorListener<AccountProfile> errorListener) {
        Log.d(LOG_TAG, "getAccountProfile");
        // userId becomes a path segment, so "42" gives customers/profiles/42.json.
        final String url = String.format("customers/profiles/%s.json", userId);
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.GET, url, AccountProfile.class, null, null, listener, errorListener, false);
    }

    public static GsonRequest postAccountProfile(String userId, JSONObject jsonBody, GsonRequest.Listener<AccountProfile> listener, final GsonRequest.ErrorListener<AccountProfile> errorListener) {
        Log.d(LOG_TAG, "getAccountProfile");
        final String url = String.format("customers/profiles/%s.json", userId);
        // Same path as getAccountProfile, but sent as a PUT carrying jsonBody; the reply is parsed
        // as an AccountProfile.
        return RequestHandler.getInstance().getJSONObjectFromProgramsServer(Request.Method.PUT, url, AccountProfile.class, jsonBody, null, listener, errorListener, false);
    }

    /**
     * Put get channels parameters
     *
     * @param packageId Package identifier
     * @return Parameters to channels
     */
    private static Map<String, String> createParametersGetChannels(int packageId) {
        Map<String, String> params = new HashMap<String, String>();
        // Each builder wraps its puts in a catch that swallows any exception. A failure returns
        // the map with only the entries put before it, possibly none, and the request is still
        // built with that map.
        try {
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * put get programs by day parameters
     *
     * @param packageId Package identifier
     * @param date      Day
     * @return Params
     */
    private static Map<String, String> createParametersGetProgramsReplayByDay(int packageId, Date date) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
            // package_id is put first, so if formatting the date throws, the request carries
            // package_id but no day.
            params.put(PARAMETER_DAY, DateUtils.getInstance().getDateParameter(date));
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Put get programs for NOW parameters
     *
     * @param packageId Package identifier
     * @return Params
     */
    private static Map<String, String> createParametersGetProgramsNow(int packageId) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Put get programs during night parameters
     *
     * @param packageId Package identifier
     * @param part      First or second part
     * @param date      Day
     * @return Params
     */
    private static Map<String, String> createParametersGetChannelsNight(int packageId, int part, Date date) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
            // part is 1 or 2, coming from FIRST_PART or SECOND_PART.
            params.put(PARAMETER_PART, Integer.toString(part));
            params.put(PARAMETER_DAY, DateUtils.getInstance().getDateParameter(date));
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Put get programs selection parameters
     *
     * @param packageId Package identifier
     * @return Params
     */
    @SuppressWarnings("unused")
    private static Map<String, String> createParametersGetProgramsSelection(int packageId, Date date) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
            // Outside replay mode, rating "3" and the day are added; in replay mode, only
            // package_id is sent.
            if (!HomeConfiguration.get().isInReplayMode()) {
                params.put(PARAMETER_RATING, "3");
                params.put(PARAMETER_DAY, DateUtils.getInstance().getDateParameter(date));
            }
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Put get programs by channel parameters
     *
     * @param packageId Package identifier
     * @param channelId Channel identifier
     * @param date      Day
     * @return Params
     */
    private static Map<String, String> createParametersGetProgramsByChannel(int packageId, int channelId, Date date) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
            params.put(PARAMETER_CHANNEL_ID, Integer.toString(channelId));
            // Replay mode sends no day, matching the replay endpoint chosen in
            // getProgramsByChannel.
            if (!HomeConfiguration.get().isInReplayMode())
                params.put(PARAMETER_DAY, DateUtils.getInstance().getDateParameter(date));
        } catch (Exception e) {
        }
        return params;
    }

    private static Map<String, String> createParametersGetProgramsAllChannel(List<Integer> currentId, Date date) {
        // For [3, 7] the loop builds "[3," and then "[3,7,"; the substring drops the last comma,
        // giving "[3,7]", and [5] gives "[5]". A null or empty list leaves the string empty, and
        // then no channel_ids key is sent.
        String channelIds = "";
        if (!Utils.isListEmpty(currentId)) {
            channelIds += "[";
            for (int i : currentId) {
                channelIds += i + ",";
            }
            channelIds = channelIds.substring(0, channelIds.length() - 1) + "]";
        }
        Map<String, String> params = new HashMap<String, String>();
        try {
            // This builder prints the stack trace of a failure instead of ignoring it, and day may
            // then be missing.
            if (!channelIds.isEmpty()) params.put(PARAMETER_CHANNEL_IDS, channelIds);
            params.put(PARAMETER_DAY, DateUtils.getInstance().getDateParameter(date));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Put get programs by topic parameters
     *
     * @param packageId Package identifier
     * @param topicId   Topic identifier
     * @param date      Day
     * @return Params
     */
    private static Map<String, String> createParametersGetProgramsByTopic(int packageId, int topicId, Date date) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
            params.put(PARAMETER_TOPIC_ID, Integer.toString(topicId));
            // Replay mode sends no day, matching the replay endpoint chosen in getProgramsByTopic.
            if (!HomeConfiguration.get().isInReplayMode())
                params.put(PARAMETER_DAY, DateUtils.getInstance().getDateParameter(date));
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Put get programs by hour parameters
     *
     * @param packageId   Package identifier
     * @param hoursString Start and end hours, separated by "-"
     * @param date        Day
     * @return Params
     */
    private static Map<String, String> createParametersGetProgramsByHour(int packageId, String hoursString, Date date) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            // hoursString must be two hour numbers joined by "-". With no "-", reading hours[1]
            // throws, and since nothing is put until both times are built, the swallowed exception
            // yields an empty map.
            String[] hours = hoursString.split("-");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Minutes, seconds and milliseconds are cleared so both bounds fall exactly on the
            // hour of the given date.
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // For "20-23", start_at is 20:00 and end_at is 23:00 of that day. An end of 24 rolls
            // over to 00:00 of the next day, because Calendar is lenient by default.
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours[0]));
            String start_at = DateUtils.getInstance().getDateForProgramsByHour(cal.getTime());
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours[1]));
            String end_at = DateUtils.getInstance().getDateForProgramsByHour(cal.getTime());
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
            params.put(PARAMETER_HOUR_START, start_at);
            params.put(PARAMETER_HOUR_END, end_at);
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Put Freebox login parameters
     *
     * @param userId   User identifier
     * @param password Password
     * @return Params
     */
    private static Map<String, String> createParametersFreeboxLogin(String userId, String password) {
        // Puts userId and password under the login keys exactly as given.
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_FREEBOX_USER_NAME, userId);
            params.put(PARAMETER_FREEBOX_USER_PASSWORD, password);
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Put get programs parameters
     *
     * @param packageId   Package identifier
     * @param thirdPartId Third party program identifier
     * @return Params
     */
    private static Map<String, String> createParametersGetProgram(int packageId, int thirdPartId) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            // thirdPartId is the programId passed in by getProgram.
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
            params.put(PARAMETER_THIRD_PARTY_ID, Integer.toString(thirdPartId));
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Put Freebox record program parameters
     *
     * @param id        User identifier
     * @param freeboxId Freebox identifier
     * @param programId Program identifier
     * @param timeAfter Extra minutes after the program
     * @return Params
     */
    private static Map<String, String> createParametersFreeboxRecordProgram(String id, String freeboxId, String programId, String timeAfter) {
        // All four string values are put as given, with no conversion.
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_FREEBOX_USER_ID, id);
            params.put(PARAMETER_FREEBOX_ID, freeboxId);
            params.put(PARAMETER_FREEBOX_PROGRAM_ID, programId);
            params.put(PARAMETER_FREEBOX_EXTRA_TIME, timeAfter);
        } catch (Exception e) {
        }
        return params;
    }

    private static Map<String, String> createParametersGetProgramsByToken(int packageId, String token) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
            // The search token is put unchanged.
            params.put(PARAMETER_TOKEN, token);
        } catch (Exception e) {
        }
        return params;
    }

    private static Map<String, String> createParametersGetProgramsBeforeAfter(int packageId, int programId) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMETER_PACKAGE_ID, Integer.toString(packageId));
            params.put(PARAMETER_PROGRAM_ID, Integer.toString(programId));
            // Fixed window of three programs before and three after programId.
            params.put(PARAMETER_PROGRAM_BEFORE, Integer.toString(3));
            params.put(PARAMETER_PROGRAM_AFTER, Integer.toString(3));
        } catch (Exception e) {
        }
        return params;
    }


    /**
     * Display details about error
     *
     * @param error Volley error to log
     */
    public static void displayError(VolleyError error) {
        // When an HTTP reply exists, its status code and body are logged; when there is none, as
        // for a timeout or no connection, the error's toString is logged.
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            Log.d(LOG_TAG, "response code: " + networkResponse.statusCode);
            // The body bytes are decoded with the platform default charset.
            if (networkResponse.data != null)
                Log.d(LOG_TAG, "response: " + new String(networkResponse.data));
        } else {
            Log.d(LOG_TAG, "error: " + error.toString());
        }
    }

    /**
     * Get cache
     *
     * @return Cached entry for the given key, or null
     */
    public static Cache.Entry getCache(String url) {
        // Reads Volley's cache directly by key; for GET requests Volley keys entries by URL, so
        // url must be the full request URL.
        return RequestHandler.getInstance().getRequestQueue().getCache().get(url);
    }
}
