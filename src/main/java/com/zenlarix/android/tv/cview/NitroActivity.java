/*
 * Builds the screen in onCreate and binds NAFService; once the service reports ready,
 * onServiceReady attaches the activity, starts mDNS and network watching and runs the UI upgrade
 * check, and startNitroX later loads the web UI. Messages to the UI go through SseManager:
 * activate and deactivate follow resume and pause, known remote keys and permission results become
 * events, and deep-link intents wait in pendingIntent until onUiConnected. The flags uiStarted,
 * ready, resumed and uiConnected record how far that sequence has got. onDestroy undoes the
 * registrations made in onCreate and onServiceReady.
 */
package com.zenlarix.android.tv.cview;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.tv.TvView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenlarix.android.tv.cview.bridge.MdnsRegistrar;
import com.zenlarix.android.tv.cview.core.BackofficeConfig;
import com.zenlarix.android.tv.cview.core.ExternalAppLauncher;
import com.zenlarix.android.tv.cview.core.KeyPressHandler;
import com.zenlarix.android.tv.cview.core.SystemNavigator;
import com.zenlarix.android.tv.cview.core.UiUpgrader;
import com.zenlarix.android.tv.cview.core.VolumeUtils;
import com.zenlarix.android.tv.cview.exoplayer.VideoVisibilityController;
import com.zenlarix.android.tv.cview.message.event.AudioPermissionStatusEvent;
import com.zenlarix.android.tv.cview.message.event.RemoteKeyEvent;
import com.zenlarix.android.tv.cview.message.event.MessageFactory;
import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.playback.MediaSessionController;
import com.zenlarix.android.tv.cview.playback.PlayerManager;
import com.zenlarix.android.tv.cview.playback.cdn.CdnResolverFactory;
import com.zenlarix.android.tv.cview.player.PlayerConfigurator;
import com.zenlarix.android.tv.cview.player.PlayerFactory;
import com.zenlarix.android.tv.cview.runtime.VoiceInput;
import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.speech.SpeechRecognitionManager;
import com.zenlarix.android.tv.cview.sse.JsonMessage;
import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.ui.KeyboardWebView;
import com.zenlarix.android.tv.cview.ui.callback.ActivityCallbackFactory;
import com.zenlarix.android.tv.cview.webapi.WebContext;
import com.zenlarix.input.key.KeyAction;

import org.json.JSONException;

/**
 * The launcher activity: hosts the player views and the web UI, binds the NAF service whose bridge
 * server the UI talks to, and turns remote keys and deep links into the UI's messages.
 */
public class NitroActivity extends Activity implements UiHost {
    private static final String TAG = NitroActivity.class.getSimpleName();
    /**
     * Request code that onRequestPermissionsResult matches to pick out the microphone request made
     * by showAudioPermissionDialog.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 1;

    /**
     * These views must be set by the time onCreate reads them after binding; firstBootView's
     * parent is taken as the root layout that the TvView and web view are inserted into.
     */
    com.google.android.exoplayer2.ui.c_2 playerMain;
    TextView debugView;
    View blackCurtainView;
    View firstBootView;

    private Unbinder unbinder;
    private KeyboardWebView webView;
    private UiUpgrader uiUpgrader;
    private NetworkStateManager networkStateManager;
    private DeviceNameObserver deviceNameObserver;
    private NAFService service;
    /**
     * uiStarted is set by startNitroX, ready by onUiLoaded, and uiConnected by onUiConnected, and
     * none is cleared afterwards; resumed follows onResume and onPause.
     */
    private boolean uiStarted;
    private boolean ready;
    private boolean resumed;
    private boolean uiConnected;
    /**
     * Only the latest deep link that arrived before the UI's event stream connected; a newer one
     * replaces an older one.
     */
    private Intent pendingIntent;
    /**
     * Sees every key event from dispatchKeyEvent but only reports presses of the watched search
     * key to voiceSearch.
     */
    private final KeyPressHandler keyPressHandler = new KeyPressHandler();
    private final VoiceSearch voiceSearch = new VoiceSearch();

    /**
     * Holding the search key starts a voice search; the recognized text reaches the UI as text
     * input.
     */
    private final class VoiceSearch implements KeyPressHandler.KeyListener, SpeechRecognitionManager.SpeechCommandListener {
        /**
         * Short presses and recognized commands are ignored; only a long press and a search result
         * lead to any action.
         */
        @Override public void onSingleClick(int keyCode) { }
        @Override public void onDoubleClick(int keyCode) { }
        @Override public void onLongPress(int keyCode) {
            // Recognition runs in search mode; its result reaches onSearch because this same
            // object is registered as the recognition manager's listener in onCreate.
            SpeechRecognitionManager.getInstance(getApplicationContext()).start(SpeechRecognitionManager.SpeechMode.SEARCH);
        }
        @Override public void onCommand(String recognized) { }
        @Override public void onSearch(String recognized) {
            new VoiceInput().submitVoice(recognized);
        }
    }

    /**
     * Kept in a field so onDestroy removes the same instance it added in onServiceReady's chain.
     */
    private final NAFService.ServiceReadyListener serviceReadyListener = new NAFService.ServiceReadyListener() {
        @Override
        public void onReady() {
            onServiceReady();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The local binder gives the service object directly; startup waits for the ready
            // listener rather than continuing on connection.
            service = ((NAFService.LocalBinder) binder).getService();
            service.addListener(serviceReadyListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A null service makes onDestroy skip removing the listener and detaching.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        unbinder = ButterKnife.bind(this);

        RelativeLayout root = (RelativeLayout) firstBootView.getParent();
        // Index 0 puts the TvView behind every other child of the root, as the bottom layer.
        TvView tvView = new TvView(this);
        root.addView(tvView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView = new KeyboardWebView(this, ActivityCallbackFactory.create(this));
        // Inserting at firstBootView's index places the web UI just below the first-boot view,
        // which stays on top until onUiLoaded hides it.
        root.addView(webView, root.indexOfChild(firstBootView), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        firstBootView.setVisibility(View.VISIBLE);

        // The player view, curtain and TvView go to the shared visibility controller, which
        // onDestroy clears again.
        VideoVisibilityController videoVisibility = VideoVisibilityController.getInstance();
        videoVisibility.setPlayerView(playerMain);
        videoVisibility.setShutterView(blackCurtainView);
        videoVisibility.setTvView(tvView);
        // The singletons get the application context, so they keep no reference to this activity,
        // which recreate replaces.
        PlayerFactory.getInstance().setContext(getApplicationContext());
        getPlayerManager().setContext(getApplicationContext());
        // The configurator is built only for the effect of its constructor; the instance is not
        // kept.
        new PlayerConfigurator(true);
        MediaSessionController.getInstance().initMediaSession(this, getPlayerManager());
        CdnResolverFactory.initialize();
        SystemNavigator.getInstance().initialize(this);
        ExternalAppLauncher.getInstance().initialize(this);

        // The observer's handler is on the main looper; the observer is unregistered in onDestroy.
        deviceNameObserver = new DeviceNameObserver(new Handler(Looper.getMainLooper()), getContentResolver());
        getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVICE_NAME), false, deviceNameObserver);

        // Only the search key is watched, for the voice-search long press.
        keyPressHandler.addWatchedKey(KeyEvent.KEYCODE_SEARCH);
        keyPressHandler.addListener(voiceSearch);
        SpeechRecognitionManager.getInstance(getApplicationContext()).addListener(voiceSearch);

        uiUpgrader = new UiUpgrader(this);
        // At this point uiConnected is still false, so a launch intent carrying a task extra is
        // parked in pendingIntent until onUiConnected.
        forwardIntent(getIntent());
        // BIND_AUTO_CREATE creates the service if it is not running; the rest of startup continues
        // in onServiceReady once the service reports ready.
        bindService(new Intent(this, NAFService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The bridge server is up: the activity's bridge methods are registered, and the UI starts once
     * a requested UI upgrade is done.
     */
    private void onServiceReady() {
        service.attachActivity(this);
        // Reads the current intent, which onNewIntent may have replaced through setIntent.
        BackofficeConfig.getInstance().applyDevelopmentSettings(getIntent());
        MdnsRegistrar.getInstance().init(this);
        // MdnsRegistrar is the network listener here; because this is created only after the
        // service is ready, onDestroy checks it for null.
        networkStateManager = new NetworkStateManager(this, MdnsRegistrar.getInstance());
        uiUpgrader.checkIfUiUpgradeRequested();
    }

    public void startNitroX() {
        Log.d(TAG, "startNitroX");
        // Set before the page loads, so isUiStarted already accepts messages while loading is in
        // progress.
        uiStarted = true;
        new WebViewStarter(webView).start();
    }

    /**
     * The web UI has loaded.
     */
    public void onUiLoaded() {
        Log.d(TAG, "UI loaded");
        ready = true;
        // Hiding the first-boot view uncovers the web view placed just beneath it in onCreate.
        firstBootView.setVisibility(View.GONE);
        // mDNS registration waits until the web UI has loaded.
        MdnsRegistrar.getInstance().register();
    }

    /**
     * A UI event stream has connected: it is told that the app is in front, and given the deep
     * link that started the app, if any.
     */
    public void onUiConnected() {
        uiConnected = true;
        // Sent only while in the foreground; the activate from onResume may have gone out before
        // any event stream was connected.
        if (resumed) {
            try {
                send(MessageFactory.activateMessage());
            } catch (JSONException e) {
                Log.e(TAG, "Failed to send activate: " + e.getMessage());
            }
        }
        // Cleared before forwarding so the intent is sent once; with uiConnected now true,
        // forwardIntent sends it rather than parking it again.
        Intent intent = pendingIntent;
        pendingIntent = null;
        if (intent != null) {
            forwardIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which onServiceReady reads for the
        // development settings.
        setIntent(intent);
        forwardIntent(intent);
    }

    /**
     * A deep link (from a home-screen channel or a search row) reaches the UI as an action request,
     * or waits for the UI's event stream.
     */
    private void forwardIntent(Intent intent) {
        // Intents without a task extra, such as a plain launcher start, are dropped.
        if (intent == null || intent.getStringExtra("task") == null) {
            return;
        }
        // Before the event stream connects the intent is kept for onUiConnected instead of being
        // sent.
        if (!uiConnected) {
            pendingIntent = intent;
            return;
        }
        try {
            send(MessageFactory.fromIntent(intent));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to forward the intent: " + e.getMessage());
        }
    }

    /**
     * Every message to the UI goes through the shared SseManager; this method has no fallback when
     * sending has no effect.
     */
    private static void send(JsonMessage message) {
        SseManager.getInstance().sendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before sending, so a stream connecting afterwards is activated by onUiConnected as
        // well.
        resumed = true;
        try {
            send(MessageFactory.activateMessage());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send activate: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so onUiConnected sends no activate while the activity is paused.
        resumed = false;
        try {
            send(MessageFactory.deactivateMessage());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send deactivate: " + e.getMessage());
        }
        super.onPause();
    }

    /**
     * Remote keys the UI knows are sent to it as key events; the others take their system path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every event goes to the press handler first, even when it is then passed to the system,
        // so a long press on the search key is still detected.
        keyPressHandler.onKeyEvent(event);
        int keyCode = event.getKeyCode();
        // Unknown key codes and ACTION_MULTIPLE events take the normal system path; only single
        // down and up events of known keys go to the UI.
        if (!RemoteKeyEvent.isKnownKeyCode(keyCode) || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return super.dispatchKeyEvent(event);
        }
        try {
            // A held key gives ACTION_DOWN with repeat counts 0, 1, 2 and so on, so the first down
            // is fromFlags(true, false), later ones fromFlags(true, true), and an up is
            // fromFlags(false, false) when its repeat count is 0.
            send(new RemoteKeyEvent(keyCode, KeyAction.fromFlags(event.getAction() == KeyEvent.ACTION_DOWN, event.getRepeatCount() > 0)));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send key: " + e.getMessage());
        }
        // Returning true consumes the key, so keys sent to the UI never reach the views, the web
        // view included.
        return true;
    }

    /**
     * Messages for the UI are accepted once it is started, until the activity finishes.
     */
    @Override
    public boolean isUiStarted() {
        return uiStarted && !isFinishing();
    }

    public boolean isReady() {
        return ready;
    }

    public PlayerManager getPlayerManager() {
        // The player manager is owned by WebContext; the activity keeps no reference of its own.
        return WebContext.getInstance().getPlayerController();
    }

    public VolumeUtils.VolumeState getVolumeState() {
        return VolumeUtils.getVolume(this);
    }

    public void setVolume(int volume) {
        VolumeUtils.setVolume(this, volume);
    }

    public Object showNativeKeyboard(String action) {
        return webView.showKeyboard(action);
    }

    public boolean isVoiceControlDisabled() {
        // Disabled when the device has no speech recognizer or the microphone permission is not
        // granted; either one alone is enough.
        return !SpeechRecognizer.isRecognitionAvailable(this)
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }

    public void showAudioPermissionDialog() {
        // Runs on the UI thread; the user's answer arrives in onRequestPermissionsResult with
        // AUDIO_PERMISSION_REQUEST.
        runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AUDIO_PERMISSION_REQUEST) {
            // An empty result array, which Android gives when the request is interrupted, counts
            // as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            try {
                send(new AudioPermissionStatusEvent(granted));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to send the permission status: " + e.getMessage());
            }
        }
    }

    public String upgradeUi(String name, String version) {
        // Returns the upgrader's reply unchanged.
        return uiUpgrader.reloadApp(name, version);
    }

    /**
     * Starts the activity anew, which runs a requested UI upgrade before the UI starts again.
     */
    public void restartApp(String reason) {
        Log.i(TAG, "restartApp: " + reason);
        // recreate runs onDestroy and then onCreate again, which binds the service anew and
        // repeats the whole startup.
        runOnUiThread(this::recreate);
    }

    public void exitApp() {
        // finish is posted to the UI thread; onDestroy then runs the teardown.
        runOnUiThread(this::finish);
    }

    @Override
    protected void onDestroy() {
        // networkStateManager and service can be null if the service never connected or never
        // became ready, hence the checks below.
        uiUpgrader.unregisterDownloadReceiver();
        SpeechRecognitionManager.getInstance(getApplicationContext()).removeListener(voiceSearch);
        getContentResolver().unregisterContentObserver(deviceNameObserver);
        if (networkStateManager != null) {
            networkStateManager.stop();
        }
        if (service != null) {
            service.removeListener(serviceReadyListener);
            service.detachActivity();
        }
        // Unbound without a null check, since onCreate always called bindService.
        unbindService(connection);
        MediaSessionController.getInstance().destroyMediaSession(getPlayerManager());
        CdnResolverFactory.uninitialize();
        VideoVisibilityController.getInstance().clearPlayerView();
        webView.destroy();
        unbinder.unbind();
        // Called last, after every registration made by this activity has been undone.
        super.onDestroy();
    }
}
