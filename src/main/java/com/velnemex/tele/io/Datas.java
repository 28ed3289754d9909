/*
 * Holds the app's loaded catalog data in one process-wide instance and turns channel choices into
 * flagged Channel objects. Channels and replay channels are stored with the id of the package they
 * were loaded for. That id keys the Prefs entry where a selection is saved as comma-separated
 * third_part_id values. So setChannels or setReplayChannels must run before the matching select or
 * recover call, or the selection is read or written under the previous package id (-1 before any
 * load). Both paths share select, which clears every loaded channel's flag, then flags and
 * collects matches in the wanted order.
 */
package com.velnemex.tele.io;

import com.velnemex.tele.model.Event;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.model.packages.Package;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.model.programs.Topic;
import com.velnemex.tele.utils.DateUtils;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the app has loaded: packages, topics, the selected package's channels and replay
 * channels, the user's channel selections (saved with Prefs), programs by day and news by
 * category.
 */
public class Datas {

    /**
     * The two channel prefixes get a package id appended, so each package keeps its own saved
     * selection.
     */
    private static final String PREF_SELECTED_PACKAGE = "prefs_selected_package_id";
    private static final String PREF_SELECTED_CHANNELS = "prefs_selected_channels_";
    private static final String PREF_SELECTED_REPLAY_CHANNELS = "prefs_selected_replay_channels_";

    private static Datas mInstance;

    private Package[] mPackages = new Package[0];
    private Topic[] mTopics = new Topic[0];
    private Channel[] mChannels = new Channel[0];
    private Channel[] mReplayChannels = new Channel[0];
    /**
     * Package id the channel array was loaded for, and the suffix of the Prefs key that
     * setSelectedChannels and recoverSelectedChannels use.
     */
    private int mChannelsPackageId = -1;
    private int mReplayChannelsPackageId = -1;
    /**
     * Holds the same objects as mChannels, each with mIsChecked true, in the chosen order.
     */
    private List<Channel> mSelectedChannels = new ArrayList<>();
    private List<Channel> mSelectedReplayChannels = new ArrayList<>();
    /**
     * Keyed by day(date); mPrograms adds a "/channel/", "/hours/" or "/topic/" suffix so different
     * listings for one day do not overwrite each other.
     */
    private final Map<String, List<Program>> mProgramsFirstPart = new HashMap<>();
    private final Map<String, List<Program>> mProgramsSecondPart = new HashMap<>();
    private final Map<String, List<Program>> mPrograms = new HashMap<>();
    private final Map<String, ArrayList<News>> mNews = new HashMap<>();
    private Event mEvent;

    /**
     * Created lazily on the first call and then reused for the rest of the process.
     */
    public static Datas getInstance() {
        if (mInstance == null) {
            mInstance = new Datas();
        }
        return mInstance;
    }

    public Package[] getPackages() {
        return mPackages;
    }

    public void setPackages(Package[] packages) {
        mPackages = packages;
    }

    public void setTopics(Topic[] topics) {
        mTopics = topics;
    }

    /**
     * Linear scan; null when no topic has the id, as before setTopics is ever called.
     */
    public Topic getTopicById(int id) {
        for (Topic topic : mTopics) {
            if (topic.id == id) {
                return topic;
            }
        }
        return null;
    }

    /**
     * -1 when no package was ever chosen.
     */
    public int getSelectedPackageId() {
        return Prefs.getInt(PREF_SELECTED_PACKAGE, -1);
    }

    public void setSelectedPackageId(int packageId) {
        Prefs.putInt(PREF_SELECTED_PACKAGE, packageId);
    }

    public Channel[] getChannels() {
        return mChannels;
    }

    public void setChannels(Channel[] channels, int packageId) {
        mChannels = channels;
        mChannelsPackageId = packageId;
    }

    public void setReplayChannels(Channel[] channels, int packageId) {
        mReplayChannels = channels;
        mReplayChannelsPackageId = packageId;
    }

    public List<Channel> getSelectedChannels() {
        return mSelectedChannels;
    }

    public List<Channel> getSelectedReplayChannels() {
        return mSelectedReplayChannels;
    }

    /**
     * Keeps the loaded channels that match the given ones (by third_part_id), in the given order,
     * and marks them checked; save writes the selection for the channels' package.
     */
    public void setSelectedChannels(boolean save, List<Channel> channels) {
        // With save false only memory changes, so a later recoverSelectedChannels brings back the
        // saved selection, not this one.
        mSelectedChannels = select(mChannels, channels);
        if (save) {
            // Example: selected channels with ids 4 and 9, loaded for package 12, are saved as
            // "4,9" under the key ending in 12.
            Prefs.putString(PREF_SELECTED_CHANNELS + mChannelsPackageId, ids(mSelectedChannels));
        }
    }

    /**
     * Same as setSelectedChannels, over the replay channels and their own Prefs key.
     */
    public void setSelectedReplayChannels(boolean save, List<Channel> channels) {
        mSelectedReplayChannels = select(mReplayChannels, channels);
        if (save) {
            Prefs.putString(PREF_SELECTED_REPLAY_CHANNELS + mReplayChannelsPackageId, ids(mSelectedReplayChannels));
        }
    }

    /**
     * Rebuilds the selection from what was saved for the loaded channels' package; all the
     * channels when nothing was saved.
     */
    public void recoverSelectedChannels() {
        mSelectedChannels = recover(mChannels, Prefs.getString(PREF_SELECTED_CHANNELS + mChannelsPackageId, null));
    }

    /**
     * Replay counterpart of recoverSelectedChannels.
     */
    public void recoverSelectedReplaysChannels() {
        mSelectedReplayChannels = recover(mReplayChannels, Prefs.getString(PREF_SELECTED_REPLAY_CHANNELS + mReplayChannelsPackageId, null));
    }

    /**
     * Three cases by saved value: null (never saved) selects every loaded channel; "" (an empty
     * selection was saved) selects none; otherwise each comma-separated id becomes a placeholder
     * Channel carrying only third_part_id. Integer.parseInt throws NumberFormatException on a
     * non-numeric part.
     */
    private static List<Channel> recover(Channel[] loaded, String saved) {
        List<Channel> wanted = new ArrayList<>();
        if (saved == null) {
            for (Channel channel : loaded) {
                wanted.add(channel);
            }
        } else if (!saved.isEmpty()) {
            for (String id : saved.split(",")) {
                Channel channel = new Channel();
                channel.third_part_id = Integer.parseInt(id);
                wanted.add(channel);
            }
        }
        return select(loaded, wanted);
    }

    /**
     * Clearing first unflags channels left out of the new selection. The outer loop runs over
     * wanted, so the result follows the wanted order: wanted ids 9,4 over loaded 4,9 give [9,4].
     * The mIsChecked check stops a repeated wanted id from adding a channel twice, and wanted ids
     * missing from loaded are dropped. Two loaded channels sharing one id are both added at the
     * first matching want.
     */
    private static List<Channel> select(Channel[] loaded, List<Channel> wanted) {
        List<Channel> selected = new ArrayList<>();
        for (Channel channel : loaded) {
            channel.mIsChecked = false;
        }
        for (Channel want : wanted) {
            for (Channel channel : loaded) {
                if (channel.third_part_id == want.third_part_id && !channel.mIsChecked) {
                    channel.mIsChecked = true;
                    selected.add(channel);
                }
            }
        }
        return selected;
    }

    /**
     * Joins with commas and no trailing comma: [4, 9] gives "4,9". An empty list gives "", which
     * recover reads as an empty selection rather than as nothing saved.
     */
    private static String ids(List<Channel> channels) {
        StringBuilder builder = new StringBuilder();
        for (Channel channel : channels) {
            builder.append(builder.length() == 0 ? "" : ",").append(channel.third_part_id);
        }
        return builder.toString();
    }

    /**
     * Every program map is keyed by this, so dates that DateUtils.getDateParameter formats alike
     * replace each other's entry.
     */
    private static String day(Date date) {
        return DateUtils.getInstance().getDateParameter(date);
    }

    /**
     * Replaces any list already stored under the same key.
     */
    public void addProgramsFirstPart(Date date, List<Program> programs) {
        mProgramsFirstPart.put(day(date), programs);
    }

    public void addProgramsSecondPart(Date date, List<Program> programs) {
        mProgramsSecondPart.put(day(date), programs);
    }

    public void addProgramsForChannel(Date date, int channelId, List<Program> programs) {
        // Example key: the day string followed by "/channel/7" for channel 7.
        mPrograms.put(day(date) + "/channel/" + channelId, programs);
    }

    public void addProgramsForHour(Date date, String hours, List<Program> programs) {
        mPrograms.put(day(date) + "/hours/" + hours, programs);
    }

    public void addProgramsForTopic(Date date, int topicId, List<Program> programs) {
        mPrograms.put(day(date) + "/topic/" + topicId, programs);
    }

    /**
     * null when nothing was set or added for the category.
     */
    public ArrayList<News> getNews(String category) {
        return mNews.get(category);
    }

    public void setNews(String category, ArrayList<News> news) {
        mNews.put(category, news);
    }

    /**
     * Appends in place to the stored list. When none exists, the given list itself is stored, so
     * later addNews calls for that category change the caller's list.
     */
    public void addNews(String category, ArrayList<News> news) {
        ArrayList<News> list = mNews.get(category);
        if (list == null) {
            mNews.put(category, news);
        } else {
            list.addAll(news);
        }
    }

    public void setEvent(Event event) {
        mEvent = event;
    }
}
