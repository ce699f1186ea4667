package com.zenlarix.android.tv.cview;

import static org.junit.Assert.assertEquals;

import com.zenlarix.android.tv.cview.launcher.Launcher;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Part 5, group 4: emulated keys and messages reach the UI's event streams.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeKeysTest {
    private Launcher.App app;
    private Bridge bridge;

    @Before
    public void start() throws Exception {
        app = Launcher.start();
        bridge = new Bridge(app);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void keyPressAndReleaseAndMessagesReachTheUi() throws Exception {
        BlockingQueue<JSONObject> events = bridge.stream("/server-sent-events");
        BlockingQueue<JSONObject> messages = bridge.stream("/messaging-events");
        events.clear();
        messages.clear();

        // No KeyState: a press, then a release.
        bridge.call("EmulateRemoteKey", new JSONObject().put("KeyName", "VK_UP"));
        JSONObject press = Bridge.next(events, "MWKeyEvent", 10).getJSONObject("params");
        JSONObject release = Bridge.next(events, "MWKeyEvent", 10).getJSONObject("params");
        assertEquals(38, press.getInt("KeyCode"));
        assertEquals("DOWN", press.getString("KeyState"));
        assertEquals(38, release.getInt("KeyCode"));
        assertEquals("UP", release.getString("KeyState"));

        bridge.call("MsgSend", new JSONObject().put("type", "note").put("value", "hi"));
        assertEquals("hi", Bridge.next(events, "MsgSend", 10).getJSONObject("params").getString("value"));

        bridge.call("MsgEvent", new JSONObject().put("method", "remote").put("params", new JSONObject().put("k", "v")));
        assertEquals("v", Bridge.next(messages, "remote", 10).getJSONObject("params").getString("k"));
    }
}
