/*
 * Full-screen page viewer started with a link and an optional URL to block. The WebView loads the
 * link with JavaScript on. A failed main page sets a result code and closes the screen, and a link
 * equal to the blocked URL is ignored. The toolbar shows only a white back arrow, which closes the
 * screen.
 */
package com.velnemex.tele.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velnemex.tele.R;

public class WebViewActivity extends AppCompatActivity {

    private static final String LOG_TAG = WebViewActivity.class.getSimpleName();
    public static final String ARG_NO_URL = "arg_no_url";
    public static final String ARG_LINK = "arg_link";
    /**
     * Result code set when the main page fails to load; only a caller that started this screen for
     * a result receives it.
     */
    public static final int RESULT_WEB_PAGE_NOT_LOADED = 100;

    private String mNoUrl;
    private WebView mWebView;

    public static void startActivity(AppCompatActivity activity, String link, String noUrl) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(ARG_LINK, link);
        intent.putExtra(ARG_NO_URL, noUrl);
        activity.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        setActionBar();
        String url = getIntent().getStringExtra(ARG_LINK);
        mNoUrl = getIntent().getStringExtra(ARG_NO_URL);

        Log.i(LOG_TAG, "url: "+url);

        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A load error of the page itself closes the screen instead of showing the WebView's error
        // page; a failed image or frame inside it does not.
        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
                setResult(RESULT_WEB_PAGE_NOT_LOADED);
                finish();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals(mNoUrl)) {
                    return true;
                }
                return false;
            }
        });
        mWebView.loadUrl(url);
    }

    /**
     * setDisplayHomeAsUpEnabled has to run before the tint, because the arrow button is only in
     * the toolbar once up navigation is enabled.
     */
    protected void setActionBar() {
        Toolbar toolbar = findViewById(R.id.view_action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setBackArrowToColor(toolbar, "#FFFFFFFF");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The back arrow has no parent screen to go up to: it closes the page like back does.
        onBackPressed();
        return true;
    }

    /**
     * Any failure, such as a color string that Color.parseColor rejects, is swallowed and leaves
     * the arrow untinted.
     */
    public void setBackArrowToColor(Toolbar toolbar, String color) {
        try {
            ImageButton imageButton = findArrowButton(toolbar);

            if (imageButton != null) {
                int theColor = Color.parseColor(color);
                imageButton.setColorFilter(new PorterDuffColorFilter(theColor, PorterDuff.Mode.SRC_ATOP));
            }
        } catch (Exception ignored) {
            // NON OP
        }
    }

    /**
     * Returns the toolbar's first ImageButton child, taken to be the navigation arrow, or null if
     * there is none.
     */
    private ImageButton findArrowButton(Toolbar tb) {
        for (int i = 0; i < tb.getChildCount(); i++) {
            View v = tb.getChildAt(i);
            if (v instanceof ImageButton) {
                return (ImageButton) v;
            }
        }
        return null;
    }
}
