/*
 * Wraps one lazily created Volley RequestQueue and sends every request through it. Each builder
 * method creates a request (a Gson request to the programs or news server, a caching JSON object
 * request, or a fire-and-forget GET), sets whether its reply may be cached, applies the shared
 * retry policy, tags it with "req_object_" plus the hash of its URL, and queues it. The queue
 * needs a Context. Since the constructor is private, the only way to get an instance is
 * getInstance, which sets mContext to the App instance on every call. So mContext is always set
 * before getRequestQueue builds the queue. The tags let callers cancel one URL's requests, and the
 * no-argument cancel drops everything.
 */
package com.velnemex.tele.io.volley;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velnemex.tele.application.App;
import com.velnemex.tele.io.volley.request.CachingJsonObjectRequest;
import com.velnemex.tele.io.volley.request.GsonRequest;
import com.velnemex.tele.io.volley.request.GsonRequestNews;
import com.velnemex.tele.io.volley.request.GsonRequestPrograms;

import java.util.Map;

import org.json.JSONObject;

public class RequestHandler {

    public static final String LOG_TAG = "Request Manager";

    /**
     * Per-attempt timeout passed to DefaultRetryPolicy in addRequestPolicy.
     */
    public static final int REQUEST_TIMEOUT_MS = 10000;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static RequestHandler mInstance;
    private Context mContext;
    /**
     * Null until the first getRequestQueue call. cancelPendingRequests and getCache check for null
     * so they do not create a queue.
     */
    private RequestQueue mRequestQueue;

    private RequestHandler() {
    }

    /**
     * Reassigns mContext on every call, not only on creation, so the queue is always built with
     * the application context, never an Activity.
     */
    public static RequestHandler getInstance() {

        if (mInstance == null) {
            mInstance = new RequestHandler();
        }

        mInstance.mContext = App.getInstance();

        return mInstance;
    }

    /**
     * GsonRequestPrograms resolves urlWithoutBase against its own host. The tag hashes
     * request.getUrl(), the full URL with query parameters, so calls that differ only in
     * parameters get different tags. The request is returned so the caller can cancel it or read
     * its cache key.
     */
    public <T> GsonRequest getJSONObjectFromProgramsServer(int method, String urlWithoutBase, Class<T> classType, JSONObject body, Map<String, String> params, GsonRequest.Listener<T> onResponse, GsonRequest.ErrorListener errorListener, boolean shouldCache) {
        GsonRequest request = new GsonRequestPrograms<T>(method, urlWithoutBase, classType, body, params, onResponse, errorListener);
        request.setShouldCache(shouldCache);
        addRequestPolicy(request);
        addToRequestQueue(request, "req_object_" + request.getUrl().hashCode());
        return request;
    }

    /**
     * Same flow as the programs variant. GsonRequest picks the https scheme for this subclass.
     */
    public <T> GsonRequest getJSONObjectFromNewsServer(int method, String urlWithoutBase, Class<T> classType, JSONObject body, Map<String, String> params, GsonRequest.Listener<T> onResponse, GsonRequest.ErrorListener errorListener, boolean shouldCache) {
        GsonRequest request = new GsonRequestNews<T>(method, urlWithoutBase, classType, body, params, onResponse, errorListener);
        request.setShouldCache(shouldCache);
        addRequestPolicy(request);
        addToRequestQueue(request, "req_object_" + request.getUrl().hashCode());
        return request;
    }

    /**
     * Unlike the Gson variants, this one takes a complete URL, and the tag hashes that string as
     * given.
     */
    public void getJsonObject(String url, boolean shouldCache, Response.Listener<JSONObject> onResponse, Response.ErrorListener errorListener) {
        JsonObjectRequest request = new CachingJsonObjectRequest(url, onResponse, errorListener);
        request.setShouldCache(shouldCache);
        addRequestPolicy(request);
        addToRequestQueue(request, "req_object_" + url.hashCode());
    }


    /**
     * Both listeners are empty, so the reply and any error are discarded. Caching is left at
     * Volley's default because setShouldCache is not called here.
     */
    public void sendSimplyRequest(String url) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });
        addRequestPolicy(request);
        addToRequestQueue(request, "req_object_" + url.hashCode());

    }

    /**
     * Annule toutes les requetes de la queue
     */
    public void cancelPendingRequests() {
        if (mRequestQueue != null) {
            // The filter returns true for every request, so all queued and in-flight requests are
            // cancelled.
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }

    }

    /**
     * Volley matches tags by reference, so the caller must pass the same String object that
     * addToRequestQueue stored. An equal string built later does not match.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }

    }

    /**
     * Returns null while no queue exists, even if the disk cache holds the entry. For GsonRequest
     * the key is method + ":" + full URL (see getCacheKey).
     */
    public Cache.Entry getCache(String key) {
        return (mRequestQueue != null) ? mRequestQueue.getCache().get(key) : null;
    }

    /**
     * DefaultRetryPolicy(10000, 1, 1) allows one retry. With backoff multiplier 1, Volley adds the
     * current timeout to itself before retrying, so the first attempt waits 10 s and the retry
     * waits 20 s.
     */
    public void addRequestPolicy(Request<?> request) {
        // set request timeout - 10s
        request.setRetryPolicy(new DefaultRetryPolicy(
                REQUEST_TIMEOUT_MS, 1, 1));
    }

    /**
     * Ajoute une requete a la queue
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        Log.d("Parser", "addToRequestQueue. tag: " + tag + " Request: " + req);
        // The tag is set before add so that cancelPendingRequests(tag) also finds the request
        // while it is still waiting in the queue.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * Volley.newRequestQueue builds and starts the queue, so requests added afterwards begin
     * dispatching immediately.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }

        return mRequestQueue;
    }
}
