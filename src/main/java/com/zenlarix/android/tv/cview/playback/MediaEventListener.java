/*
 * Forwards one stream's playback callbacks to the SSE channel: state changes become MediaEvent
 * messages, and track-list changes become caption, resolution, audio or subtitle list messages.
 * The stream id, URL and window type are fixed at construction and stamped on the messages, so one
 * listener serves a single stream. Every send goes through the SseManager singleton, and a
 * JSONException while building a message is logged and swallowed, so a callback never throws it
 * back to the player.
 */
package com.zenlarix.android.tv.cview.playback;

import android.util.Log;

import java.util.List;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.AudioTrack;
import com.zenlarix.android.tv.cview.player.Dimensions;
import com.zenlarix.android.tv.cview.player.NamedItem;
import com.zenlarix.android.tv.cview.player.PlaybackObserver;
import com.zenlarix.android.tv.cview.player.Selectable;
import com.zenlarix.android.tv.cview.message.event.AudioLanguageListEvent;
import com.zenlarix.android.tv.cview.message.event.AvailableVideoResolutionListEvent;
import com.zenlarix.android.tv.cview.message.event.ClosedCaptionsAvailableEvent;
import com.zenlarix.android.tv.cview.message.event.ErrorEvent;
import com.zenlarix.android.tv.cview.message.event.MediaEvent;
import com.zenlarix.android.tv.cview.message.event.SubtitleLanguageListEvent;
import com.zenlarix.android.tv.cview.sse.SseManager;

import org.json.JSONException;

public class MediaEventListener implements PlaybackObserver {
    private static final String TAG = MediaEventListener.class.toString();

    /**
     * Included only in the track-list messages; state messages carry the url instead.
     */
    private final long streamId;
    private final String url;
    private final PlayerManager.PlayerType windowType;

    public MediaEventListener(long streamId, String url, PlayerManager.PlayerType windowType) {
        this.streamId = streamId;
        this.url = url;
        this.windowType = windowType;
    }

    @Override
    public void onFirstFrame() {
        sendMediaEvent(MediaEvent.EventType.FIRST_FRAME);
    }

    /**
     * A release is reported to the receiver as STOPPED.
     */
    @Override
    public void onReleased() {
        sendMediaEvent(MediaEvent.EventType.STOPPED);
    }

    @Override
    public void onBeginningOfStream() {
        sendMediaEvent(MediaEvent.EventType.BOS);
    }

    @Override
    public void onBuffering() {
        sendMediaEvent(MediaEvent.EventType.BUFFERING);
    }

    @Override
    public void onEndOfStream() {
        sendMediaEvent(MediaEvent.EventType.EOS);
    }

    /**
     * Sends FIRST_FRAME exactly as onFirstFrame does, so the receiver can get that event from
     * either callback.
     */
    @Override
    public void onReady() {
        sendMediaEvent(MediaEvent.EventType.FIRST_FRAME);
    }

    /**
     * The start sends nothing.
     */
    @Override
    public void onStarted() {
    }

    /**
     * Captions count as available when the list is non-empty and as selected when selectedIndex is
     * non-negative; for example an empty list with index -1 sends false, false.
     */
    @Override
    public void onClosedCaptionsTracksChanged(List<Selectable> list, int selectedIndex) {
        try {
            SseManager.getInstance().sendMessage(new ClosedCaptionsAvailableEvent(windowType.getName(), !list.isEmpty(), selectedIndex >= 0));
        } catch (JSONException e) {
            Log.e(TAG, "onClosedCaptionsAvailable: failed to send a message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The error goes out as the code appended to TUN.PBK., so a code whose getCode() is 7 is sent
     * as TUN.PBK.7.
     */
    @Override
    public void onError(ErrorCode code) {
        Log.d(TAG, "onError(): code = " + code);

        try {
            SseManager.getInstance().sendMessage(new ErrorEvent(windowType.getName(), "TUN.PBK." +
                    code.getCode()));
        } catch (JSONException e) {
            Log.e(TAG, "onError: failed to send a message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The resolution list and current index go out unchanged, tagged with this listener's stream
     * id.
     */
    @Override
    public void onVideoTracksChanged(List<Dimensions> resolutions, int current) {
        try {
            SseManager.getInstance().sendMessage(new AvailableVideoResolutionListEvent(windowType.getName(), resolutions, current, streamId));
        } catch (JSONException e) {
            Log.e(TAG, "onAvailableVideoResolutionsChanged: failed to send a message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioTracksChanged(List<AudioTrack> list, int current) {
        try {
            SseManager.getInstance().sendMessage(new AudioLanguageListEvent(windowType.getName(), list, current, streamId));
        } catch (JSONException e) {
            Log.e(TAG, "onAudioTracksChanged: failed to send a message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * selectedIndex is passed on as the current track without a range check.
     */
    @Override
    public void onSubtitleTracksChanged(List<NamedItem> list, int selectedIndex) {
        try {
            SseManager.getInstance().sendMessage(new SubtitleLanguageListEvent(windowType.getName(), list, selectedIndex, streamId));
        } catch (JSONException e) {
            Log.e(TAG, "onSubtitleTracksChanged: failed to send a message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shared by the state callbacks; the message names the window and the url, not the stream id.
     */
    private void sendMediaEvent(MediaEvent.EventType eventType) {
        Log.d(TAG, "sendMediaEvent: " + eventType.getEventName());

        try {
            SseManager.getInstance().sendMessage(new MediaEvent(windowType.getName(), url, eventType));
        } catch (JSONException e) {
            Log.e(TAG, "sendMediaEvent: failed to send a message: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
