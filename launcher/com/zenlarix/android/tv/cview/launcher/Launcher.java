package com.zenlarix.android.tv.cview.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import backoffice.Backoffice;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.ui.KeyboardWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the Android host, and this does the host's part only. It starts the
 * operator's backoffice stand-in (stubs/backoffice) on 127.0.0.1 and the TV provider, creates
 * NAFService and NitroActivity as the system would (the service bound by the activity), plays the
 * WebView engine's part by fetching the UI page the activity gives the WebView and reporting it
 * loaded, prints the bridge's port and the app's log, and keeps the app serving on 127.0.0.1 until
 * -Dlauncher.seconds pass or the file target/launcher.stop appears.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** The started app. */
    public static final class App {
        public ServiceController<NAFService> service;
        public ActivityController<NitroActivity> activity;
        public KeyboardWebView webView;
        public int port;

        /** Closes the app as the system would: the activity goes, then the service. */
        public void stop() {
            activity.pause().stop().destroy();
            service.destroy();
            idle();
        }
    }

    /** The service that started the bridge server, which lives as long as the process. */
    private static NAFService host;

    public static App start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Backoffice.launch();
        TvProviderHost.install();
        App app = new App();
        app.service = Robolectric.buildService(NAFService.class).create();
        if (host == null) {
            host = app.service.get();
        }
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, NAFService.class), app.service.get().onBind(new Intent()));
        app.activity = Robolectric.buildActivity(NitroActivity.class).setup();
        idle();
        app.port = Integer.parseInt(AppConfig.getInstance().getConfig("httpserver", "port"));
        app.webView = find(app.activity.get().getWindow().getDecorView());
        loadPage(app.webView);
        return app;
    }

    /** The WebView engine's part: the page the app asked for is fetched, and reported loaded. */
    private static void loadPage(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url == null) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        connection.disconnect();
        System.out.println("UI page " + url + ": HTTP " + status);
        if (status == 200) {
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
            idle();
        }
    }

    public static KeyboardWebView find(View view) {
        if (view instanceof KeyboardWebView) {
            return (KeyboardWebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                KeyboardWebView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The app's files, as its bridge server sees them. On a device every context of the app has the
     * same files; the Robolectric host gives each test its own, so the server's are those of the
     * service that started it.
     */
    public static File filesDir() {
        return host.getFilesDir();
    }

    /** Runs what the app has posted to its main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's main loop, for up to millis or until the stop file appears. */
    public static void serve(long millis, File stop) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !stop.exists()) {
            idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        App app = start();
        System.out.println("Bridge serving on http://127.0.0.1:" + app.port + "/ (UI: /ui/index.html, JSON-RPC: /ajax)");
        File stop = new File("target/launcher.stop");
        stop.delete();
        serve(Long.getLong("launcher.seconds", 600L) * 1000L, stop);
        app.stop();
    }
}
