package com.zenlarix.android.tv.cview.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenlarix.android.tv.cview.core.MainThreadExecutor;
import com.zenlarix.android.tv.cview.message.event.NativeKeyboardActionEvent;
import com.zenlarix.android.tv.cview.message.event.NativeKeyboardEnabledEvent;
import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.runtime.host.UserAgentProvider;
import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.ui.callback.ActivityCallback;

import org.json.JSONException;

/**
 * The WebView that shows the operator's web UI from the local bridge server, and runs the system
 * keyboard for it: the keyboard's action key is reported to the UI as a native keyboard action.
 */
public class KeyboardWebView extends WebView {
    private static final String TAG = KeyboardWebView.class.getSimpleName();

    private final ActivityCallback loadedCallback;
    private boolean loaded;
    private String keyboardAction;

    public KeyboardWebView(Context context, ActivityCallback loadedCallback) {
        super(context);
        this.loadedCallback = loadedCallback;
        // Transparent, so whatever lies behind the WebView shows through.
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(true);
        // Focusable in touch mode too, so the requestFocus in showKeyboard can take focus and the
        // keyboard can attach.
        setFocusableInTouchMode(true);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start media without waiting for a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The page's first complete load tells the activity that the UI is up.
                if (newProgress == 100 && !loaded) {
                    // loaded is never cleared, so a reload never triggers the callback again.
                    loaded = true;
                    KeyboardWebView.this.loadedCallback.trigger();
                }
            }
        });
    }

    /**
     * Loads the web UI from the bridge server, on the port that the server bound.
     */
    public void startUi() {
        // The URL is built on the calling thread. Loading is posted to the main thread, where
        // WebView calls must run.
        final String url = "http://127.0.0.1:" + AppConfig.getInstance().getConfig("httpserver", "port")
                + "/" + getContext().getString(R.string.DIRS_UI_DIR) + "/index.html";
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // With no user agent from the provider, the WebView's default user agent stays.
                String userAgent = UserAgentProvider.getInstance().getUserAgent();
                if (userAgent != null) {
                    getSettings().setUserAgentString(userAgent);
                }
                Log.d(TAG, "startUi: loading " + url);
                loadUrl(url);
            }
        });
    }

    /**
     * Shows the system keyboard; action names the keyboard's action key, reported back to the UI
     * when pressed.
     */
    public Object showKeyboard(final String action) {
        // Stored before the keyboard is shown, so onCreateInputConnection sees the action when the
        // keyboard attaches.
        keyboardAction = action;
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(KeyboardWebView.this, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // The enabled event is sent right away, not once the keyboard is actually on screen.
        sendKeyboardEnabled(true);
        return "OK";
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // With no pending action, the connection is returned as the WebView made it, with no label
        // and no wrapper.
        if (connection == null || keyboardAction == null) {
            return connection;
        }
        // actionLabel sets the text on the keyboard's action key.
        outAttrs.actionLabel = keyboardAction;
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean performEditorAction(int editorAction) {
                // The UI is told first, and then the WebView's own editor action still runs.
                onKeyboardAction();
                return super.performEditorAction(editorAction);
            }
        };
    }

    /**
     * The keyboard's action key: the UI gets the action, and the keyboard is reported closed.
     */
    void onKeyboardAction() {
        try {
            SseManager.getInstance().sendMessage(new NativeKeyboardActionEvent(keyboardAction));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send the keyboard action: " + e.getMessage());
        }
        // Cleared, so later input connections get no label until showKeyboard is called again.
        keyboardAction = null;
        sendKeyboardEnabled(false);
    }

    private void sendKeyboardEnabled(boolean enabled) {
        try {
            SseManager.getInstance().sendMessage(new NativeKeyboardEnabledEvent(enabled));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send the keyboard state: " + e.getMessage());
        }
    }
}
