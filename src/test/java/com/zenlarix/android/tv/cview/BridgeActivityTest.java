/*
 * Drives the running app through JSON calls on its bridge and checks what the activity does in
 * response: audio settings, the microphone permission round trip, the native keyboard,
 * hold-to-search voice input, device-name changes and UI upgrades. Each test reads the server-sent
 * events opened before it and picks them out by name with Bridge.next. Where the system would act,
 * Robolectric shadows do so instead, by granting the permission, feeding recognizer callbacks or
 * notifying settings observers.
 */
package com.zenlarix.android.tv.cview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;

import backoffice.UiReleases;

import com.zenlarix.android.tv.cview.launcher.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The activity's bridge methods, and what the activity starts by itself.
 */
public class BridgeActivityTest extends RunningApp {
    /**
     * Filled in the background from the bridge's server-sent-events stream and read in order by
     * Bridge.next, which skips events whose name does not match.
     */
    private BlockingQueue<JSONObject> events;

    @Before
    public void openEvents() throws Exception {
        events = bridge.stream("/server-sent-events");
        // Drops events queued before the test, so each Bridge.next matches only something this
        // test caused.
        events.clear();
    }

    @Test
    public void volumeVoicePermissionAndKeyboard() throws Exception {
        // Round trip: a volume of 5 set through one method is read back through its getter, with
        // muted still false.
        assertEquals("OK", bridge.call("MapSetAudioControlSettings", new JSONObject().put("volume", 5)).getString("result"));
        JSONObject audio = bridge.call("MapGetAudioControlSettings", null).getJSONObject("result");
        assertEquals(5, audio.getInt("volume"));
        assertFalse(audio.getBoolean("muted"));

        // At this point no microphone permission has been granted, and voice control reads as
        // unavailable.
        assertFalse(bridge.call("GetVoiceControlAvailable", null).getBoolean("result"));
        bridge.call("OpenAudioPermissionDialog", null);
        // Lets posted work run, so the shadow has a permission request recorded before it is read.
        Launcher.idle();
        NitroActivity activity = app.activity.get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The user grants it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not deliver the permission result by itself, so the test passes the
        // recorded request code back with a granted result.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Bridge.next(events, "MWAudioPermissionStatusEvent", 10).getJSONObject("params").getBoolean("permissionGranted"));

        assertEquals("OK", bridge.call("ShowNativeKeyboard", new JSONObject().put("action", "search")).getString("result"));
        // The keyboard call answers OK and is followed by an enabled event carrying true.
        assertTrue(Bridge.next(events, "MWNativeKeyboardEnabledEvent", 10).toString().contains("true"));
    }

    @Test
    public void holdingSearchStartsVoiceSearchWhoseTextReachesTheUi() throws Exception {
        NitroActivity activity = app.activity.get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        // Advancing the main looper 2100 ms between key down and key up makes this a hold rather
        // than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));

        // The recognizer's part: it hears "weather news" and the speech ends.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer speech = shadowOf(recognizer);
        // The recognizer intent asks for partial results, and the text checked below comes only
        // from those.
        assertTrue(speech.getLastRecognizerIntent().getBooleanExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("weather", "news")));
        // No final results are triggered, so "weather news" must come from joining the two partial
        // words with a space.
        speech.triggerOnPartialResults(partial);
        speech.triggerOnEndOfSpeech();

        // Three MsgSend events arrive in order: startTextInput, then textInput with the heard
        // words, then confirmTextInput.
        assertEquals("startTextInput", Bridge.next(events, "MsgSend", 10).getJSONObject("params").getString("type"));
        JSONObject text = Bridge.next(events, "MsgSend", 10).getJSONObject("params");
        assertEquals("textInput", text.getString("type"));
        assertEquals("weather news", text.getString("value"));
        assertEquals("confirmTextInput", Bridge.next(events, "MsgSend", 10).getJSONObject("params").getString("type"));
        // The recognizer is destroyed once speech ends and the text has been sent.
        assertTrue(speech.isDestroyed());
    }

    @Test
    public void deviceNameChangeReachesTheUi() throws Exception {
        Context context = app.activity.get();
        Settings.Global.putString(context.getContentResolver(), Settings.Global.DEVICE_NAME, "Living room");
        // The system's part: settings observers are told of the change.
        context.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.DEVICE_NAME), null);
        // The name written to the setting reaches the UI as params.newName of a DeviceName event.
        assertEquals("Living room", Bridge.next(events, "DeviceName", 10).getJSONObject("params").getString("newName"));
    }

    @Test
    public void uiUpgradeDownloadsUnpacksAndRestartsIntoTheNewUi() throws Exception {
        // Releases are looked up as folder/version/name, so the version and name passed to
        // AppUpgradeUI select this file.
        File release = new File(UiReleases.folder(), "2.0/ui.zip");
        release.getParentFile().mkdirs();
        // The archive lists no entry of its own for the folder that holds index.html.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(release))) {
            zip.putNextEntry(new ZipEntry("www/index.html"));
            zip.write("new UI".getBytes(StandardCharsets.UTF_8));
            // An entry for the images subfolder is present, but there is none for www/ itself.
            zip.putNextEntry(new ZipEntry("www/images/"));
        }
        // No file exists for version 9.9, so the call fails at once with NO_SUCH_FILE_ERROR.
        assertEquals("NO_SUCH_FILE_ERROR", bridge.call("AppUpgradeUI", new JSONObject().put("name", "ui.zip").put("version", "9.9")).getString("result"));
        assertEquals("OK", bridge.call("AppUpgradeUI", new JSONObject().put("name", "ui.zip").put("version", "2.0")).getString("result"));

        // The restarted activity has the host download the release, unpacks it and starts the new UI.
        File index = new File(app.activity.get().getFilesDir(), "static/ui/index.html");
        // The archive's www/index.html ends up at static/ui/index.html, so the www/ prefix is not
        // part of the unpacked path.
        assertTrue(Launcher.serve(index::exists, 10000));
        assertEquals("new UI", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        Launcher.idle();
        // The web view loads the new UI from the app's own local server on app.port, under /ui/.
        assertEquals("http://127.0.0.1:" + app.port + "/ui/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.activity.get().isReady());

        // A release whose download fails leaves the current UI in place.
        NitroActivity before = app.activity.get();
        // Version 2.1 is a copy of 2.0 that is deleted right after the call answers OK. OK
        // therefore only means the upgrade was accepted, and the later download finds nothing.
        File gone = new File(UiReleases.folder(), "2.1/ui.zip");
        gone.getParentFile().mkdirs();
        Files.copy(release.toPath(), gone.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertEquals("OK", bridge.call("AppUpgradeUI", new JSONObject().put("name", "ui.zip").put("version", "2.1")).getString("result"));
        gone.delete();
        // A new activity instance becomes ready, yet index.html still holds the 2.0 content.
        assertTrue(Launcher.serve(() -> app.activity.get() != before && app.activity.get().isReady(), 10000));
        assertEquals("new UI", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        index.delete();
    }
}
