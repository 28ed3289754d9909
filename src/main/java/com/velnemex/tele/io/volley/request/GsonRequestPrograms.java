/*
 * GsonRequest subclass for the programs server: it gives its base URL and, through getDateFormat,
 * that server's date pattern.
 */
package com.velnemex.tele.io.volley.request;

import java.util.Map;

import org.json.JSONObject;

/**
 * Request to the programs server (http).
 */
public class GsonRequestPrograms<T> extends GsonRequest<T> {

    public static final String BASE_URL = "programs.tvmagazine.example";
    /**
     * A space separates date and time, the same layout AlarmProgram.date strings are documented to
     * use.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public GsonRequestPrograms(int method, String urlWithoutBase, Class<T> classType, JSONObject body, Map<String, String> params, Listener<T> onResponse, ErrorListener errorListener) {
        super(method, urlWithoutBase, classType, body, params, onResponse, errorListener);
    }

    @Override
    protected String getDateFormat() {
        return DATE_FORMAT;
    }

    @Override
    protected String getBaseURL() {
        return BASE_URL;
    }
}
