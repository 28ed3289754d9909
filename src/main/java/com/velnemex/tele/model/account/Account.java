/*
 * Parses an account API response in its constructor into a status flag and user fields; the
 * getters return empty strings for whatever the JSON lacks.
 */
package com.velnemex.tele.model.account;

import org.json.JSONObject;

/**
 * Answer of the account API: {"status":true,"user":{"id","username","email"}} or
 * {"status":false,"error":"..."}. A body that is not JSON reads as a refusal.
 */
public class Account {
    public boolean status;
    private String mUserId = "";
    private String mUsername = "";
    private String mEmail = "";
    private String mError = "";

    public Account(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // optBoolean yields false for a missing status and optString yields "" for a missing
            // key, so no field ends up null.
            status = json.optBoolean("status");
            mError = json.optString("error");
            JSONObject user = json.optJSONObject("user");
            if (user != null) {
                mUserId = user.optString("id");
                mUsername = user.optString("username");
                mEmail = user.optString("email");
            }
        } catch (Exception e) {
            // The JSONObject constructor fails before any field is set, so all user fields stay
            // "".
            status = false;
        }
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getErrorMessage() {
        return mError;
    }
}
