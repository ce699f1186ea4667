/*
 * Sends an emulated remote key and a MsgSend through the bridge and reads both back from the UI's
 * event stream. A key sent without KeyState yields two MWKeyEvent events, DOWN then UP, each with
 * the same key code.
 */
package com.zenlarix.android.tv.cview;

import static org.junit.Assert.assertEquals;


import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Emulated keys and MsgSend reach the UI's event stream (MsgEvent: AppStartTest).
 */
public class BridgeKeysTest extends RunningApp {

    @Test
    public void keyPressAndReleaseAndMsgSendReachTheUi() throws Exception {
        BlockingQueue<JSONObject> events = bridge.stream("/server-sent-events");
        // Clears events queued earlier, so the first MWKeyEvent read is the press.
        events.clear();

        // No KeyState: a press, then a release.
        bridge.call("EmulateRemoteKey", new JSONObject().put("KeyName", "VK_UP"));
        JSONObject press = Bridge.next(events, "MWKeyEvent", 10).getJSONObject("params");
        JSONObject release = Bridge.next(events, "MWKeyEvent", 10).getJSONObject("params");
        // VK_UP arrives as key code 38 in both the press and the release.
        assertEquals(38, press.getInt("KeyCode"));
        assertEquals("DOWN", press.getString("KeyState"));
        assertEquals(38, release.getInt("KeyCode"));
        assertEquals("UP", release.getString("KeyState"));

        bridge.call("MsgSend", new JSONObject().put("type", "note").put("value", "hi"));
        // MsgSend params are passed to the UI unchanged, so the value sent comes back as sent.
        assertEquals("hi", Bridge.next(events, "MsgSend", 10).getJSONObject("params").getString("value"));
    }
}
