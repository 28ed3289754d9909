/*
 * A Volley GET for one JSON object that overrides response parsing so each answer is cached for a
 * fixed ten minutes, ignoring the server's cache headers.
 */
package com.velnemex.tele.io.volley.request;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * GET of a JSON object whose answer is kept in the cache for CACHE_TIME_MS, whatever the
 * server's cache headers say.
 */
public class CachingJsonObjectRequest extends JsonObjectRequest {

    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    public static final long CACHE_TIME_MS = 10 * 60 * 1000;

    public CachingJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response headers, or UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            long now = System.currentTimeMillis();
            // Soft and hard TTL are the same moment: for ten minutes the cached copy is served
            // without revalidation, and after that the entry is expired and fetched again.
            entry.softTtl = now + CACHE_TIME_MS;
            entry.ttl = entry.softTtl;
            return Response.success(new JSONObject(json), entry);
        } catch (Exception e) {
            // Any failure, such as a body that is not a JSON object, reaches the error listener as
            // a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}
