/*
 * GsonRequest subclass for the news server: it gives its base URL and, through getDateFormat, that
 * server's date pattern.
 */
package com.velnemex.tele.io.volley.request;

import java.util.Map;

import org.json.JSONObject;

/**
 * Request to the news server (https).
 */
public class GsonRequestNews<T> extends GsonRequest<T> {

    public static final String BASE_URL = "news.tvmagazine.example";
    /**
     * Differs from the programs server's pattern only by the quoted T between date and time.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public GsonRequestNews(int method, String urlWithoutBase, Class<T> classType, JSONObject body, Map<String, String> params, Listener<T> onResponse, ErrorListener errorListener) {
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
