/*
 * Base for Volley requests whose JSON reply is turned into an object of a given class with Gson.
 * Subclasses supply the host and the date format. The constructor builds the full URL from host,
 * path and query parameters. getUrl and getCacheKey use that URL, not the bare path handed to the
 * superclass. Volley's markers tell the listener whether a delivered value came from the cache. On
 * error, any cache entry Volley attached is parsed and passed to the ErrorListener along with the
 * error. The nested Listener and ErrorListener carry these extra values in place of Volley's own
 * interfaces.
 */
package com.velnemex.tele.io.volley.request;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.velnemex.tele.utils.MyLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import org.json.JSONObject;

/**
 * Request for JSON parsed with Gson
 */
public abstract class GsonRequest<T> extends JsonRequest<T> {

    protected final Gson mGson;
    protected final Class<T> mClassType;

    private final Listener<T> mListener;
    /**
     * Receives its value from a raw ErrorListener constructor parameter. deliverError passes it a
     * T parsed from the cache, or null.
     */
    private final ErrorListener<T> mErrorListener;

    private final String mUrl;

    // Whether the response being delivered was read from the cache: Volley marks a cache hit, then
    // a network reply when it asks the server.
    private volatile boolean mFromCache;

    public GsonRequest(int method, String urlWithoutDomain, Class<T> classType, JSONObject body, Map<String, String> parameters, Listener<T> onResponse, ErrorListener errorListener) {
        // The superclass gets only the path, the body as a JSON string (or null), and null Volley
        // listeners, because delivery is overridden below. getBaseURL and getDateFormat run while
        // this constructor executes, before any subclass constructor body, so subclass
        // implementations cannot rely on subclass fields.
        super(method, urlWithoutDomain, body == null ? null : body.toString(), null, null);

        mUrl = modifyUrlWithParameters(getBaseURL(), urlWithoutDomain, parameters);

        mGson = new GsonBuilder().setDateFormat(getDateFormat()).create();

        this.mClassType = classType;
        this.mListener = onResponse;
        this.mErrorListener = errorListener;

        MyLog.d("mUrl : " + mUrl);

    }

    private String modifyUrlWithParameters(String base, String urlWithoutBase, Map<String, String> parameters) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(this instanceof GsonRequestNews ? "https" : "http").encodedAuthority(base).appendEncodedPath(urlWithoutBase);
        if (parameters != null) {
            for (String parameterKey : parameters.keySet()) {
                builder.appendQueryParameter(parameterKey, parameters.get(parameterKey));
            }
        }
        return builder.build().toString();
    }


    public Gson getGson() {
        return mGson;
    }

    protected abstract String getDateFormat();

    protected abstract String getBaseURL();

    @Override
    public String getUrl() {
        return mUrl;
    }


    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);
        // Only these two markers change the flag. For a soft-expired cache entry, Volley delivers
        // the cached value first and then asks the network. The listener can then be called twice,
        // first with true and later with false.
        if (tag.equals("cache-hit") || tag.equals("network-http-complete")) {
            mFromCache = tag.equals("cache-hit");
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With no listener, parsed responses are dropped.
        if (mListener != null) {
            mListener.onResponse(response, mFromCache);
        }
    }

    @Override
    public String getCacheKey() {
        return getMethod() + ":" + mUrl;
    }

    @Override
    public void deliverError(VolleyError error) {
        // With no error listener, the error is dropped silently.
        if (mErrorListener != null) {
            // Recherche en cache
            T val = null;

            // Volley attaches the cache entry it found, even an expired one, so a stale value can
            // be returned. With no cached entry, val stays null.
            Cache.Entry entry = getCacheEntry();
            if (entry != null) {
                try {
                    // Cached bytes are decoded as UTF-8 whatever charset the original reply
                    // declared. Any decoding or parsing failure, including running out of memory,
                    // leaves val null instead of propagating.
                    String json = new String(entry.data, "UTF-8");
                    val = mGson.fromJson(json, mClassType);
                } catch (Exception e) {
                } catch (OutOfMemoryError oom) {
                }
            }

            mErrorListener.onErrorResponse(error, val);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header. The whole body is logged
            // before parsing.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            Log.d("Parser", "parseNetworResponse: " + json);

            // parseCacheHeaders builds the cache entry from the HTTP headers, so the server's
            // caching headers decide how long the value stays fresh.
            return Response.success(mGson.fromJson(json, mClassType), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any parse failure becomes a ParseError, which Volley routes to deliverError, where a
            // cached value may still be offered.
            return Response.error(new ParseError(e));
        } catch (OutOfMemoryError e) {
            return Response.error(new ParseError(e));
        }
    }

    public interface Listener<T> {
        /**
         * Called when a response is received.
         */
        public void onResponse(T response, boolean fromCache);
    }

    public interface ErrorListener<T> {
        /**
         * Called when an error occurred, with the response found in cache if any.
         */
        public void onErrorResponse(VolleyError error, T optionalResponse);
    }

}
