/*
 * Logs a user in through AccountManager and stores the returned user id, name and email in Prefs.
 * hasLoggedIn and the getters read those keys back, and disconnect removes them. The login state
 * therefore lives in Prefs and is shared by every instance of this class. createParameters builds
 * the map that doLogin reads the credentials from.
 */
package com.velnemex.tele.utils.logins;

import android.content.Context;

import com.velnemex.tele.managers.AccountManager;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.HashMap;
import java.util.Map;

/**
 * The account log-in: the user who logged in is kept with Prefs until disconnect().
 */
public class LoginTelestar {

    private static final String PREF_USER_ID = "prefs_login_user_id";
    private static final String PREF_USER_NAME = "prefs_login_user_name";
    private static final String PREF_USER_EMAIL = "prefs_login_user_email";

    private final Context mContext;

    public LoginTelestar(Context context) {
        mContext = context;
    }

    /**
     * Stores the credentials under AccountManager's parameter keys, the same keys doLogin reads
     * them back with.
     */
    public static Map<String, String> createParameters(String login, String password) {
        Map<String, String> params = new HashMap<>();
        params.put(AccountManager.PARAMETER_LOGIN, login);
        params.put(AccountManager.PARAMETER_PASSWORD, password);
        return params;
    }

    public boolean hasLoggedIn() {
        // The empty default, returned when the key is absent, means nobody is logged in.
        return !getUserId().isEmpty();
    }

    public String getUserId() {
        return Prefs.getString(PREF_USER_ID, "");
    }

    public String getUserName() {
        return Prefs.getString(PREF_USER_NAME, "");
    }

    /**
     * Removes all three keys, so no name or email outlives the id.
     */
    public void disconnect() {
        Prefs.remove(PREF_USER_ID);
        Prefs.remove(PREF_USER_NAME);
        Prefs.remove(PREF_USER_EMAIL);
    }

    public void doLogin(String siteId, String urlBase, Map<String, String> params, final AccountManager.AccountListener listener, boolean fromCreate) {
        // A map without these keys passes null credentials to postLogin.
        AccountManager.getInstance().postLogin(siteId, urlBase, params.get(AccountManager.PARAMETER_LOGIN),
                params.get(AccountManager.PARAMETER_PASSWORD), new AccountManager.AccountListener() {
                    @Override
                    public void onResponse(String userId, String userName, String userEmail) {
                        // The user is stored before the caller's listener runs, so hasLoggedIn is
                        // already true inside that callback.
                        Prefs.putString(PREF_USER_ID, userId);
                        Prefs.putString(PREF_USER_NAME, userName);
                        Prefs.putString(PREF_USER_EMAIL, userEmail);
                        if (listener != null) listener.onResponse(userId, userName, userEmail);
                    }

                    @Override
                    public void onError(String error) {
                        // A failed login stores nothing, so any earlier login stays as it was.
                        if (listener != null) listener.onError(error);
                    }
                }, fromCreate);
    }
}
