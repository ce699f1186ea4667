/*
 * Starts the KeyboardWebView once. The first start call moves the state from IDLE to STARTING,
 * posts installation of a WebViewClient to the main thread and then calls startUi on the view.
 * Nothing in this class sets the state back to IDLE or on to STARTED, so any later start call only
 * logs and returns.
 */
package com.zenlarix.android.tv.cview;

import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlarix.android.tv.cview.core.MainThreadExecutor;
import com.zenlarix.android.tv.cview.ui.KeyboardWebView;

public class WebViewStarter {

    private static final String tag = WebViewStarter.class.toString();

    private KeyboardWebView ui;
    private WebViewStarter.State state = WebViewStarter.State.IDLE;

    static String getTag() {
        return tag;
    }

    WebViewStarter(KeyboardWebView ui) {
        this.ui = ui;
    }

    public void start() {
        Log.d(tag, "start()");

        if (state != State.IDLE) {
            Log.d(tag, "start: UI is not in IDLE state, cannot start again");
            return;
        }

        state = WebViewStarter.State.STARTING;

        Log.d(tag, "Scheduling task to UI thread from startNitroX()");
        // The client is set asynchronously on the main thread, so startUi below may run before it
        // is installed.
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, "Executing task on UI thread from startNitroX()");
                // Android N and later call the WebResourceRequest overload of
                // shouldOverrideUrlLoading and older versions call the String one, so each branch
                // overrides the one its platform uses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ui.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(
                                WebView view, WebResourceRequest request) {
                            // Loading the URL into the same view and returning true keeps every
                            // navigation inside this WebView instead of handing it to another app.
                            view.loadUrl(request.getUrl().toString());
                            return true;
                        }
                    });
                } else {
                    ui.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(
                                WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                }
            }
        });

        ui.startUi();
    }

    enum State {
        IDLE,
        STARTING,
        STARTED,
    }
}
