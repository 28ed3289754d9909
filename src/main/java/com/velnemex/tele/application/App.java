/*
 * Application singleton. onCreate stores the instance, builds Prefs, sets Constant's tablet and TV
 * flags, initializes AccountManager and registers the lifecycle callbacks. Alarms, records and
 * replays are kept as Gson JSON strings in Prefs. Every change reads the whole value, edits it and
 * writes it back. The callbacks track the current screen, the number of live screens other than
 * PushActivity, and a started-screen count used to notice a return from the background.
 */
package com.velnemex.tele.application;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velnemex.tele.BuildConfig;
import com.velnemex.tele.R;
import com.velnemex.tele.activities.PushActivity;
import com.velnemex.tele.activities.base.BaseNoActionBarActivity;
import com.velnemex.tele.managers.AccountManager;
import com.velnemex.tele.model.AlarmProgram;
import com.velnemex.tele.model.account.AccountProfile;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.services.NotificationService;
import com.velnemex.tele.utils.DateUtils;
import com.velnemex.tele.utils.MyLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String PREF_VERSION_HASH = "prefs_app_version_hash";
    private static final String PREF_ALARMS = "prefs_alarms";
    private static final String PREF_RECORDS = "prefs_records";
    private static final String PREF_REPLAYS = "prefs_replays";

    /**
     * Null until onCreate runs.
     */
    private static App mInstance;
    private static Activity mActivity;

    private final Gson mGson = new Gson();
    /**
     * Non-push screens created minus destroyed.
     */
    private int mAliveScreens;
    /**
     * All screens, PushActivity included, started minus stopped.
     */
    private int mStartedScreens;
    /**
     * Set when the started count drops to zero other than for a configuration change.
     */
    private boolean mWasInBackground;

    public static App getInstance() {
        return mInstance;
    }

    /** The screen last created or resumed. */
    public static Activity getActivity() {
        return mActivity;
    }

    /** Audience measurement pixel, called once at each start. */
    public static String getMediametrieUrl() {
        return "http://audience.tvmagazine.example/pixel?site=telemagazine&page=splash&version=" + BuildConfig.VERSION_NAME;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Prefs must be built before any read or write in this class.
        new Prefs.Builder().setContext(this).build();
        Constant.IS_TABLET = getResources().getBoolean(R.bool.is_tablet);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // The configuration tells the same on a device; Robolectric's UiModeManager ignores it.
        Constant.IS_TV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        AccountManager.getInstance().initialize(this);
        registerActivityLifecycleCallbacks(this);
    }

    /** True while a screen of the app other than PushActivity is alive. */
    public boolean isAppExist() {
        return mAliveScreens > 0;
    }

    public void initMobileSDK(Activity activity) {
        MyLog.d("initMobileSDK from " + activity.getClass().getSimpleName());
    }

    public void initTvSDK(Activity activity) {
        MyLog.d("initTvSDK from " + activity.getClass().getSimpleName());
    }

    /**
     * True once after the app's version changed since the last start, then false. The first
     * install only records the version.
     */
    public boolean appVersionHashChanged() {
        // Hashes the string "code/name", so a change of either the version code or the version
        // name gives a new value. For example, code 12 and name "1.2" hash "12/1.2".
        String hash = Integer.toHexString((BuildConfig.VERSION_CODE + "/" + BuildConfig.VERSION_NAME).hashCode());
        String saved = Prefs.getString(PREF_VERSION_HASH, null);
        // The new hash is saved before the comparison, so a second call in the same run returns
        // false.
        Prefs.putString(PREF_VERSION_HASH, hash);
        // No saved hash means a first install or cleared prefs, and that gives false.
        return saved != null && !saved.equals(hash);
    }

    // Alarms, by program third_part_id

    public Map<Integer, AlarmProgram> getAlarms() {
        // The "{}" default yields an empty map. Gson turns the JSON keys into Integer, and the
        // LinkedHashMap keeps their stored order. Each call parses a fresh map, so an edit
        // persists only if it is written back.
        Map<Integer, AlarmProgram> alarms = mGson.fromJson(Prefs.getString(PREF_ALARMS, "{}"),
                new TypeToken<LinkedHashMap<Integer, AlarmProgram>>() {
                }.getType());
        return alarms;
    }

    public AlarmProgram getAlarm(int programThirdPartId) {
        return getAlarms().get(programThirdPartId);
    }

    public void addAlarm(AlarmProgram alarm) {
        Map<Integer, AlarmProgram> alarms = getAlarms();
        // Keyed by program id, so a second alarm for the same program replaces the first.
        alarms.put(alarm.programThirdPartId, alarm);
        Prefs.putString(PREF_ALARMS, mGson.toJson(alarms));
    }

    public void removeAlarm(int programThirdPartId) {
        Map<Integer, AlarmProgram> alarms = getAlarms();
        // Removing an absent id leaves the map unchanged, but it is still rewritten.
        alarms.remove(programThirdPartId);
        Prefs.putString(PREF_ALARMS, mGson.toJson(alarms));
    }

    /**
     * Replaces the alarms by the profile's: the old ones are cancelled, the new ones scheduled.
     * An alert without a deep link gets the one of its program in packageId.
     */
    public void setAlarms(ArrayList<AccountProfile.AccountAlert> alerts, int packageId) {
        // Every stored alarm is cancelled before the new set is scheduled.
        for (AlarmProgram old : getAlarms().values()) {
            NotificationService.stopNotification(this, old, false);
        }
        Map<Integer, AlarmProgram> alarms = new LinkedHashMap<>();
        for (AccountProfile.AccountAlert alert : alerts) {
            AlarmProgram alarm = alert.toAlarmProgram();
            if (alarm.url == null || alarm.url.isEmpty()) {
                // For example, packageId 3 and program 42 give "<scheme>://prog/3/42", where the
                // scheme comes from the urlscheme resource.
                alarm.url = String.format("%s://prog/%d/%d", getString(R.string.urlscheme), packageId, alarm.programThirdPartId);
            }
            // Two alerts with the same id both get scheduled, but only the later one stays in the
            // map.
            alarms.put(alarm.programThirdPartId, alarm);
            NotificationService.scheduleNotification(this, alarm, false);
        }
        // The map is written once, after the loop. An empty alerts list stores "{}".
        Prefs.putString(PREF_ALARMS, mGson.toJson(alarms));
    }

    // Records and replays of the account

    public ArrayList<AccountProfile.AccountProgram> getRecords() {
        return readPrograms(PREF_RECORDS);
    }

    public void setRecords(ArrayList<AccountProfile.AccountProgram> records) {
        Prefs.putString(PREF_RECORDS, mGson.toJson(records));
    }

    public ArrayList<AccountProfile.AccountProgram> getReplays() {
        return readPrograms(PREF_REPLAYS);
    }

    public void setReplays(ArrayList<AccountProfile.AccountProgram> replays) {
        Prefs.putString(PREF_REPLAYS, mGson.toJson(replays));
    }

    public void addReplay(Program program) {
        ArrayList<AccountProfile.AccountProgram> replays = getReplays();
        AccountProfile.AccountProgram replay = new AccountProfile.AccountProgram();
        replay.programThirdPartId = program.third_part_id;
        replay.title = program.title;
        // A program with no start_at gets a null date.
        replay.date = program.start_at == null ? null : DateUtils.getInstance().getDateForProgram(program.start_at);
        // Nothing checks for duplicates, so the same program can be added twice.
        replays.add(replay);
        setReplays(replays);
    }

    public void removeReplay(Program program) {
        ArrayList<AccountProfile.AccountProgram> replays = getReplays();
        // Drops every entry with this program id.
        replays.removeIf(replay -> replay.programThirdPartId == program.third_part_id);
        setReplays(replays);
    }

    /**
     * A missing key gives an empty list through the "[]" default.
     */
    private ArrayList<AccountProfile.AccountProgram> readPrograms(String key) {
        return mGson.fromJson(Prefs.getString(key, "[]"),
                new TypeToken<ArrayList<AccountProfile.AccountProgram>>() {
                }.getType());
    }

    // Screen tracking

    private static boolean isPushScreen(Activity activity) {
        return activity instanceof PushActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isPushScreen(activity)) {
            // Set at creation as well as on resume, so a new screen counts as current before it
            // resumes.
            mActivity = activity;
            mAliveScreens++;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Back to the foreground: the screen on top refreshes what it shows.
        if (mStartedScreens++ == 0 && mWasInBackground) {
            mWasInBackground = false;
            if (activity instanceof BaseNoActionBarActivity) {
                ((BaseNoActionBarActivity) activity).onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isPushScreen(activity)) {
            mActivity = activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Rotation stops and restarts the screen, and isChangingConfigurations keeps that from
        // counting as going to the background.
        if (--mStartedScreens == 0 && !activity.isChangingConfigurations()) {
            mWasInBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isPushScreen(activity)) {
            mAliveScreens--;
            // Only the screen that is current is cleared. Destroying a screen further back leaves
            // mActivity alone.
            if (mActivity == activity) {
                mActivity = null;
            }
        }
    }
}
