/*
 * Shows a cancelable full-screen dialog with a close button and a WebView that loads a remote
 * terms-of-use page. The static display method builds the fragment with a boolean
 * arg_is_fullscreen set to true in its arguments and shows it under the "credits" tag.
 * onCreateView then inflates the layout, wires the close button to dismiss, and sets up and loads
 * the web page.
 */
package com.velnemex.tele.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velnemex.tele.R;
import com.velnemex.tele.application.Constant;
import com.webwag.tools.baseproject.MyBaseDialog;

public class DialogCGU extends MyBaseDialog {

    public static final String LOG_TAG = "DialogCGU";

    @Override
    protected int getLayoutId() {
        return 0;
    }

    public static DialogCGU display(FragmentManager fragmentManager) {
        DialogCGU dialog = new DialogCGU();

        Bundle args = new Bundle();
        args.putBoolean("arg_is_fullscreen", true);

        dialog.setArguments(args);
        dialog.setCancelable(true);
        // The "credits" tag is the name the FragmentManager files this dialog under, so a lookup
        // by that tag returns it.
        dialog.show(fragmentManager, "credits");

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cgu, container);

        // Close
        ImageButton close = view.findViewById(R.id.dialog_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        WebView webview = view.findViewById(R.id.dialog_webview);
        // White is set on the WebView itself, so its area is white before the page draws anything.
        webview.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        // A plain WebViewClient makes links followed inside the page load in this WebView instead
        // of being handed to an external browser.
        webview.setWebViewClient(new WebViewClient());
        if (!Constant.IS_TABLET) {
            // Only when Constant.IS_TABLET is false is the initial zoom fixed at 100 percent;
            // tablets keep the WebView's default scaling.
            webview.setInitialScale(100);
        }
        webview.loadUrl("http://static.publisher.example/kiosques/terms-of-use-application.html");

        return view;
    }

}
