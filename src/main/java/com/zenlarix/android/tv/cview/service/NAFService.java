/*
 * Hosts a local HTTP server and a V8 JavaScript runtime, and brings up the NAFWrapper layer inside
 * that runtime. onCreate loads configuration, starts the WebServer and waits for it to come alive.
 * It then points WebContext at the server and posts loadScripts to the runtime's handler, which
 * evaluates the bundled scripts and calls initNaf. Initialization state is static and guarded by
 * stateLock: it moves from UNINITIALIZED to INITIALIZING, then to INITIALIZED when JavaScript
 * calls initCallback. Other code reaches the runtime through getNafObject and runVoidScript, which
 * refuse to run before that point, and activities attach through the bound LocalBinder.
 */
package com.zenlarix.android.tv.cview.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.channels.ChannelProvider;
import com.zenlarix.android.tv.cview.core.BackofficeConfig;
import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.runtime.host.UserAgentProvider;
import com.zenlarix.android.tv.cview.bridge.WebServer;
import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.storage.ConfigInitializer;
import com.zenlarix.android.tv.cview.util.HandlerResult;
import com.zenlarix.android.tv.cview.webapi.ParserV8Object;
import com.zenlarix.android.tv.cview.webapi.WebContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NAFService extends JobIntentService {
    private static final String TAG = NAFService.class.toString();

    /**
     * Set in onCreate before any early return; initCallback uses it to reach ChannelProvider.
     */
    static Context appContext;
    /**
     * Every read and write of state goes through stateLock.
     */
    private static ServiceState state = ServiceState.UNINITIALIZED;
    private static final Object stateLock = new Object();
    /**
     * Null until onCreate starts a server, and reset to null if no port could be bound; the
     * listener and activity methods treat null as not ready.
     */
    private static WebServer httpServer;
    /**
     * Holds an activity that tried to attach before the server existed; onCreate attaches it after
     * a successful start, and detachActivity clears it.
     */
    private static NitroActivity pendingActivity;
    /**
     * Starts at the configured port and ends as the port actually bound.
     */
    private int port;
    /**
     * Unlike the server, listeners belong to this service instance; they are notified by onCreate
     * once the server starts, or at once by addListener if it already exists.
     */
    private List<ServiceReadyListener> listeners = new LinkedList<>();

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public NAFService getService() {
            return NAFService.this;
        }
    }

    public interface ServiceReadyListener {
        void onReady();
    }

    /**
     * Enqueuing work is what makes the system create the service and run onCreate; the same job ID
     * is passed on every call, as JobIntentService expects one ID per service class.
     */
    public static void start(Context context) {
        if (getState() == ServiceState.UNINITIALIZED) {
            JobIntentService.enqueueWork(
                    context,
                    NAFService.class,
                    398403510,
                    new Intent()
            );
        }
    }

    public static boolean isInitialized() {
        synchronized (stateLock) {
            return state == ServiceState.INITIALIZED;
        }
    }

    public static ServiceState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * INITIALIZING keeps a second initNaf call from starting while the init callback is still
     * pending.
     */
    public enum ServiceState {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Gets the runtime from WebContext; initialize reaches it through runOnV8Thread.
     */
    private static void initNafOnV8Thread() {
        initNaf(WebContext.getInstance().getJsRuntime());
    }

    /**
     * State only moves from UNINITIALIZED to INITIALIZING here, and only when an SSO user is
     * configured, and back when NAFWrapper.init throws. Without a user, or after such a failure,
     * state is UNINITIALIZED so a later call can retry.
     */
    private static void initNaf(V8 v8) {
        Log.d(TAG, "nafInitialize (private)");

        // initCallback also takes stateLock; Java monitors are reentrant, so a synchronous call
        // back on this thread can still set INITIALIZED, while a call from another thread waits
        // until this block ends.
        synchronized (stateLock) {
            if (state != ServiceState.UNINITIALIZED) {
                Log.d(TAG, "nafInitialize: omit NAF initialization, state: " + state.toString());
                return;
            } else {
                AppConfig config = AppConfig.getInstance();

                String userId = config.getConfig("SSO", "User");

                if (userId == null || userId.isEmpty()) {
                    Log.d(TAG, "nafInitialize: User name is empty, abort initialization");
                    return;
                }

                Log.d(TAG, "nafInitialize: we have all required data, initialize NAF");

                state = ServiceState.INITIALIZING;

                // Registered as the global initCallback before the init script runs, so the
                // function exists when the script calls it.
                v8.registerJavaMethod(initCallback, "initCallback");

                // quote turns a missing password into the JS literal null rather than the string
                // 'null'.
                String password = quote(config.getConfig("SSO", "Password"));

                try {
                    v8.executeVoidScript("NAFWrapper.init({userId: " + quote(userId) + ", password: " + password + "});");
                } catch (RuntimeException e) {
                    // Rethrown after the rollback, so a direct caller on the V8 thread sees the
                    // exception, while loadScripts and posted runs log it.
                    state = ServiceState.UNINITIALIZED;
                    throw e;
                }
            }
        }
    }

    /**
     * Runs when JavaScript calls initCallback. The state is set under the lock; the
     * ChannelProvider calls then run outside it, in this order: create channels, register methods,
     * schedule a now-programs sync and a periodic sync.
     */
    static JavaCallback initCallback = new JavaCallback() {
        @Override
        public Object invoke(final V8Object receiver, final V8Array parameters) {
            synchronized (stateLock) {
                Log.d(TAG, "initCallback: NAF Service initialized");
                state = ServiceState.INITIALIZED;
            }

            ChannelProvider.getInstance(appContext).createChannels();
            ChannelProvider.getInstance(appContext).setupNAFMethods();
            ChannelProvider.getInstance(appContext).scheduleNowProgramsSync(true, true);
            ChannelProvider.getInstance(appContext).schedulePeriodicProgramSync();

            return null;
        }
    };

    /**
     * Runs r directly when already on the V8 thread, so its exceptions reach the caller; otherwise
     * posts it wrapped in runSafely and returns Handler.post's result, where false means it was
     * not queued.
     */
    public static boolean runOnV8Thread(Runnable r) {
        if (WebContext.getInstance().isV8Thread()) {
            r.run();

            return true;
        } else {
            return WebContext.getInstance().getHandler().post(() -> {
                runSafely(r);
            });
        }
    }

    private static void runSafely(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            logException(e);
        }
    }

    // Wraps the value in a single-quoted JS string literal.
    private static String quote(String v) {
        if (v == null) {
            return "null";
        }

        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled,
        // e.g. it's becomes 'it\'s' and a\b becomes 'a\\b'.
        return "'" + v.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Converts the object returned by the script to JSON and releases the V8 handle; any exception
     * is logged and yields null.
     */
    private static JSONObject executeForJson(String nafObjectScript) {
        JSONObject nafObject = null;

        try {
            V8Object jsObject = WebContext.getInstance().getJsRuntime().executeObjectScript(nafObjectScript);
            ParserV8Object jsParser = new ParserV8Object(jsObject);
            nafObject = jsParser.v8ObjectToJSON();
            jsObject.release();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception v8error) {
            logException(v8error);
        }

        return nafObject;
    }

    /**
     * executeForJson runs on the runtime's handler, and its result, which may be null, is passed
     * back through HandlerResult.
     */
    public static JSONObject getNafObject(String nafObjectScript) {
        if (!isInitialized()) {
            Log.w(TAG, "nafObjectScript: NAF Service has not been yet initialized");
            return null;
        }

        return new HandlerResult<JSONObject>(WebContext.getInstance().getHandler(), () -> executeForJson(nafObjectScript)).get();
    }

    private static void executeVoidScript(String nafVoidScript) {
        WebContext.getInstance().getJsRuntime().executeVoidScript(nafVoidScript);
    }

    /**
     * Before initialization the script is dropped with a warning, not queued for later.
     */
    public static void runVoidScript(String nafVoidScript) {
        if (!isInitialized()) {
            Log.w(TAG, "nafVoidScript: NAF Service has not been yet initialized");
            return;
        }

        if (!runOnV8Thread(() -> executeVoidScript(nafVoidScript))) {
            Log.e(TAG, "nafVoidScript: failed to post script");
        }
    }

    /**
     * Lets initialization be tried again after initNaf returned for lack of an SSO user or rolled
     * back; it does nothing once the state has left UNINITIALIZED.
     */
    public static void initialize() {
        Log.d(TAG, "nafInitialize");

        if (!runOnV8Thread(() -> NAFService.initNafOnV8Thread())) {
            Log.e(TAG, "nafInitialize: failed to post script");
        }
    }

    /**
     * Queued work carries nothing to do; the setup happens when the service is created, in
     * onCreate.
     */
    @Override
    protected void onHandleWork(Intent workIntent) {

    }

    /**
     * Reads the whole asset into memory and evaluates it as a single UTF-8 script.
     */
    private void runScriptFromAsset(V8 v8, String path) throws IOException {
        InputStream inputStream = this.getAssets().open(path);
        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        inputStream.close();

        String scriptStr = new String(buffer, "utf-8");

        v8.executeVoidScript(scriptStr);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "Javascript exception caught");
        e.printStackTrace();
    }

    /**
     * Runs on the V8 thread, posted from onCreate. Both scripts are evaluated before initNaf calls
     * NAFWrapper.init, and any failure ends the sequence before initialization.
     */
    private void loadScripts(WebContext ctx) {
        try {
            runScriptFromAsset(ctx.getJsRuntime(), "static/ui/naf.bundle.js");
            runScriptFromAsset(ctx.getJsRuntime(), "NAFWrapper.js");

            initNaf(ctx.getJsRuntime());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception v8error) {
            logException(v8error);
        }
    }

    public static void changeProfile(String profile) {
        runVoidScript("NAFWrapper.changeProfile(" + NAFService.quote(profile) + ");");
    }

    public static void refreshProfile(String profile) {
        runVoidScript("NAFWrapper.refreshProfile(" + NAFService.quote(profile) + ");");
    }

    /**
     * Polls isInitialized every delay ms until it is true or more than timeout ms have passed,
     * e.g. timeout 5000 with delay 500 gives about ten checks before returning false. An interrupt
     * is logged and polling continues.
     */
    public static boolean waitForInit(long timeout, long delay) {
        long startTime = System.currentTimeMillis();

        while (!isInitialized()) {
            if (System.currentTimeMillis() - startTime > timeout) {
                Log.e(TAG, "waitForInit: timeout!");

                return false;
            }

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Log.e(TAG, "waitForInit: exception: " + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Registers under the class lock, then calls onReady at once, outside the lock, if the server
     * already exists; otherwise onCreate notifies the listener after the server starts.
     */
    public void addListener(ServiceReadyListener listener) {
        synchronized (NAFService.class) {
            listeners.add(listener);

            if (httpServer == null) {
                return;
            }
        }

        listener.onReady();
    }

    /**
     * Returns false and parks the activity when no server exists yet; only one activity is parked,
     * and a later call replaces it.
     */
    public boolean attachActivity(NitroActivity activity) {
        synchronized (NAFService.class) {
            if (httpServer == null) {
                pendingActivity = activity;

                return false;
            }

            httpServer.attach(activity);

            return true;
        }
    }

    public void removeListener(ServiceReadyListener listener) {
        synchronized (NAFService.class) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns whether a live server was detached; either way no activity stays parked.
     */
    public boolean detachActivity() {
        synchronized (NAFService.class) {
            if (httpServer == null) {
                // An activity waiting for the server is no longer attached once it detaches.
                pendingActivity = null;
                return false;
            }

            httpServer.detach();
            pendingActivity = null;

            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        appContext = getApplicationContext();

        // A server still running from an earlier creation is kept, and the rest of setup is
        // skipped for this instance.
        if (NAFService.httpServer != null && NAFService.httpServer.isAlive()) {
            Log.e(TAG, "onCreate: NAFService thread seems to be alive!");

            return;
        }

        // Configuration is loaded first: the port below, and the SSO values read later in initNaf,
        // come from AppConfig.
        ConfigInitializer.initialize(this.getAssets(), this.getFilesDir(), this.getString(R.string.NXFF_CONFIG_FILE), this.getContentResolver());
        AppConfig config = AppConfig.getInstance();

        UserAgentProvider.getInstance().init(this);
        BackofficeConfig.getInstance().setSettings(config);

        synchronized (NAFService.class) {
            Log.d(TAG, "onCreate: Starting Nitro HttpServer!");

            // parseInt throws NumberFormatException when the configured port is missing or not a
            // number, which ends onCreate.
            this.port = Integer.parseInt(config.getConfig("httpserver", "port"));

            // 100 tries to start HttpServer
            for (int retries = 0; retries < 100; ++retries) {
                // A new WebServer is built for each attempt. A BindException moves on to the next
                // port, e.g. configured port 8080 busy twice ends on 8082; any other start error
                // ends onCreate.
                NAFService.httpServer = new WebServer(this.port, NAFService.this);

                try {
                    NAFService.httpServer.start();
                } catch (BindException e) {
                    Log.d(TAG, "onCreate: NitroHttpServer - port " + this.port + " in use");

                    ++this.port;

                    continue;
                } catch (Exception e) {
                    Log.e(TAG, "onCreate: Error during creation of NitroHttpServer: " + e.getMessage());

                    return;
                }

                Log.d(TAG, "onCreate: NitroHttpServer started on port " + this.port);

                // The bound port is written back as an override so later readers of
                // httpserver/port get the real one.
                AppConfig.getInstance().setOverride("httpserver", "port", String.valueOf(this.port));
                break;
            }

            // Also reached after 100 bind failures; clearing the server keeps the listener and
            // activity methods treating the service as not ready.
            if (!NAFService.httpServer.wasStarted()) {
                NAFService.httpServer = null;
                Log.e(TAG, "onCreate: Failed starting NitroHttpServer!");

                return;
            }

            if (pendingActivity != null) {
                NAFService.httpServer.attach(pendingActivity);
                pendingActivity = null;
            }

            // Listeners are notified while the class lock is still held, after any parked activity
            // has been attached.
            for (ServiceReadyListener listener : listeners) {
                listener.onReady();
            }
        }

        // Waits up to 10 s, checking every 0.5 s, for the server to report alive; on timeout this
        // call never loads the scripts.
        long startTime = System.currentTimeMillis();

        while (!NAFService.httpServer.isAlive()) {
            try {
                if (System.currentTimeMillis() - startTime > 10000) {
                    Log.e(TAG, "onCreate: Server preparation timeout");

                    return;
                }

                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "onCreate: Retry server");
        }

        Log.d(TAG, "onCreate: Server ready");

        WebContext ctx = WebContext.getInstance();
        ctx.setContextUrl("http://127.0.0.1:" + this.port);

        // Posted so that loadScripts runs on the V8 thread, like every other runtime access here.
        ctx.getHandler().post(() -> this.loadScripts(ctx));
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }
}
