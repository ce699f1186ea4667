package com.zenlarix.android.tv.cview.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import backoffice.Backoffice;

import cdn.NanoCdnStatus;
import cdn.Redirector;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.service.NativeNotificationListenerService;
import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.ui.KeyboardWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import license.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the Android host, and this does the host's part that Robolectric
 * lacks. It starts the outside servers' stand-ins on 127.0.0.1 (the operator's backoffice, the DRM
 * licence server, the CDN redirector and a nanoCDN box's status page) and the TV provider with the
 * TV input's channels, gives the app a TV's screen, creates NAFService, NitroActivity and the
 * notification listener as the system would (the service bound by the activity), and plays the
 * WebView engine's part by fetching the UI page an activity gives its WebView and reporting it
 * loaded. While the app runs it starts the jobs that the app schedules when they are due, does the
 * downloads that it asks for, follows a restarted activity and ends a finishing one. It prints the
 * bridge's port and the app's log, and keeps the app serving on 127.0.0.1, the host's clock
 * following real time, until -Dlauncher.seconds pass or the file target/launcher.stop appears.
 * The media player reads the audio that the app sets on it (MediaPlayerHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaPlayerHost.class)
public class Launcher {
    /** The request header that the licence server reads the token from. */
    public static final String TOKEN_HEADER = "X-Token";
    /** The terminal id that the nanoCDN box's status page names. */
    private static final String NANO_CDN_TERMINAL = "T1";

    /** The licence server, which entitles no token until a caller of entitle() does. */
    public static LicenseServer licenseServer;
    /** The CDN redirector and edge, serving the content folder Redirector.folder(). */
    public static Redirector cdn;

    /** The started app. */
    public static final class App {
        public ServiceController<NAFService> service;
        public ActivityController<NitroActivity> activity;
        public ServiceController<NativeNotificationListenerService> notifications;
        public KeyboardWebView webView;
        public int port;
        /** The page last reported loaded in webView. */
        private String page;

        /** Closes the app as the system would: the activity goes, then the services. */
        public void stop() {
            // Skipped when follow() has already ended a finishing activity, so its lifecycle is
            // not run a second time.
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
            notifications.destroy();
            service.destroy();
            // Once started is cleared, idle() only runs the main looper and does none of the
            // host's part for this app.
            started = null;
            // Runs what the destroy calls posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * The activity as the system keeps it: a finishing one is paused, stopped and destroyed,
         * and a new page in the current one's WebView (after a restart too) is loaded.
         */
        private void follow() throws IOException {
            NitroActivity current = activity.get();
            if (current.isDestroyed()) {
                return;
            }
            if (current.isFinishing()) {
                activity.pause().stop().destroy();
                return;
            }
            // Looked up on every turn: a restarted activity has a new window and a new WebView.
            KeyboardWebView view = find(current.getWindow().getDecorView());
            String url = shadowOf(view).getLastLoadedUrl();
            // The page is loaded again when either the view or its last URL has changed. A null
            // URL is recorded too, so the first real URL after it still loads.
            if (view != webView || !Objects.equals(url, page)) {
                webView = view;
                page = url;
                loadPage(view, url);
            }
        }
    }

    /** The service that started the bridge server, which lives as long as the process. */
    private static NAFService host;
    private static App started;
    /**
     * The applications of the process. Robolectric gives each test a new one, while the app's
     * singletons keep the context they were first given: the jobs scheduled are those of all.
     */
    private static final Set<Application> applications = new LinkedHashSet<>();
    /** The scheduled jobs that the host has seen, by id, and when each is due on the host's clock. */
    private static final Map<Integer, JobInfo> jobs = new HashMap<>();
    /**
     * Due times are on SystemClock.uptimeMillis, the host's clock, which serve() moves forward.
     */
    private static final Map<Integer, Long> due = new HashMap<>();
    /** The job services that the host has started. */
    private static final List<JobService> running = new ArrayList<>();

    public static App start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // A set, so a second start() with the same application adds it once.
        applications.add(application);
        launchServers();
        TvProviderHost.install();
        // Set before the activity is built, so it gets a 1280x720 landscape television
        // configuration from the start.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-television");
        shadowOf((UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        App app = new App();
        app.service = Robolectric.buildService(NAFService.class).create();
        // Only the first service becomes host, so filesDir() stays that of the service that
        // started the bridge server.
        if (host == null) {
            host = app.service.get();
        }
        // Registered before the activity is set up, so the activity's bindService gets this
        // service's binder.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, NAFService.class), app.service.get().onBind(new Intent()));
        app.notifications = Robolectric.buildService(NativeNotificationListenerService.class).create();
        app.activity = Robolectric.buildActivity(NitroActivity.class).setup();
        // Set before idle(), so the first idle already runs due jobs, downloads and the page load
        // for this app.
        started = app;
        idle();
        // Read after idle(), once what the app posted at start-up has run.
        app.port = Integer.parseInt(AppConfig.getInstance().getConfig("httpserver", "port"));
        return app;
    }

    /** Starts the outside servers' stand-ins on 127.0.0.1, once for the process. */
    public static synchronized void launchServers() throws IOException {
        Backoffice.launch();
        if (licenseServer == null) {
            licenseServer = new LicenseServer(TOKEN_HEADER);
            cdn = new Redirector();
            new NanoCdnStatus(NANO_CDN_TERMINAL);
        }
    }

    /** The WebView engine's part: the page the app asked for is fetched, and reported loaded. */
    private static void loadPage(WebView webView, String url) throws IOException {
        // No URL yet: nothing is loaded, and follow() tries again once the view's URL changes.
        if (url == null) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        connection.disconnect();
        System.out.println("UI page " + url + ": HTTP " + status);
        // Only a 200 reports 100 % progress; any other status leaves the page unreported.
        if (status == 200) {
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        }
    }

    /**
     * Depth first; the first KeyboardWebView found, or null if the tree has none.
     */
    private static KeyboardWebView find(View view) {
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

    /** The job scheduler's part: each job that is due is started, with its extras. */
    private static void runDueJobs() throws ReflectiveOperationException {
        long now = SystemClock.uptimeMillis();
        for (Application application : applications) {
            JobScheduler scheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                int id = job.getId();
                // A JobInfo object other than the one seen before means the job was scheduled
                // again under the id, which restarts its wait.
                if (jobs.get(id) != job) {
                    // Newly scheduled: a periodic job runs when its first period ends.
                    jobs.put(id, job);
                    // A job seen at uptime 10 000 ms with a 900 000 ms interval is due at 910 000
                    // ms.
                    due.put(id, now + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis()));
                }
                if (due.get(id) > now) {
                    continue;
                }
                // The next period counts from now, not from the old due time. A one-shot job is
                // cancelled so it is not started again.
                if (job.isPeriodic()) {
                    due.put(id, now + job.getIntervalMillis());
                } else {
                    scheduler.cancel(id);
                }
                // A new service instance for each run, built from the class the JobInfo names.
                JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                        .asSubclass(JobService.class)).create().get();
                service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null));
                // Kept until the service reports the job finished; see jobsDone().
                running.add(service);
            }
        }
    }

    /** Tells whether every job that the host has started has finished. */
    public static boolean jobsDone() {
        running.removeIf(service -> shadowOf(service).getIsJobFinished());
        return running.isEmpty();
    }

    /** The download manager's part: a new request is fetched to its destination, and its end broadcast. */
    private static void download() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE));
        // Request ids are taken to run from 0 to the request count minus one.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            // A nonzero status means the request was already handled, so each request is fetched
            // once.
            if (request.getStatus() != 0) {
                continue;
            }
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                System.out.println("Download " + request.getUri() + " failed: " + e);
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            // Broadcast after success and failure alike, only to the app's own package, with the
            // request id.
            application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(application.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /**
     * The app's files, as its bridge server sees them. On a device every context of the app has the
     * same files; the Robolectric host gives each test its own, so the server's are those of the
     * service that started it.
     */
    public static File filesDir() {
        // Precondition: start() has run, or host is null.
        return host.getFilesDir();
    }

    /** Runs what the app has posted to its main thread, then the host's part that is due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (started == null) {
            return;
        }
        try {
            runDueJobs();
            download();
            started.follow();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A second pass runs what the jobs, downloads and page load posted, such as a tuned
        // TvView's callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's main loop, its clock following real time, until done holds or millis pass;
     * tells whether done holds.
     */
    public static boolean serve(BooleanSupplier done, long millis) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            // done is checked first, so one that already holds returns true even with millis 0.
            if (now >= end) {
                return false;
            }
            // Moves the host's clock by the real time since the last turn, so posted delays and
            // job due times follow wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            idle();
            // A 20 ms pause between turns, so the loop doesn't spin.
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        App app = start();
        System.out.println("Bridge serving on http://127.0.0.1:" + app.port + "/ (UI: /ui/index.html, JSON-RPC: /ajax)");
        System.out.println("Backoffice on http://127.0.0.1:" + Backoffice.PORT + "/; licence server on " + licenseServer.url()
                + " (token header " + TOKEN_HEADER + "); CDN redirector on " + cdn.url("/") + " (content from "
                + Redirector.folder() + "); nanoCDN status on http://127.0.0.1:" + NanoCdnStatus.PORT + "/nanocdnstatus.xml");
        File stop = new File("target/launcher.stop");
        // An old stop file is removed so it doesn't end this run at once.
        stop.delete();
        // The default of 600 s is 600 000 ms.
        serve(stop::exists, Long.getLong("launcher.seconds", 600L) * 1000L);
        app.stop();
    }
}
