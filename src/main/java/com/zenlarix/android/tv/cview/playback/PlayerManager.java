package com.zenlarix.android.tv.cview.playback;

import android.content.Context;
import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.core.MainThreadExecutor;
import com.zenlarix.android.tv.cview.player.CaptionSettings;
import com.zenlarix.android.tv.cview.player.AudioTrack;
import com.zenlarix.android.tv.cview.player.ContentType;
import com.zenlarix.android.tv.cview.player.Dimensions;
import com.zenlarix.android.tv.cview.player.NamedItem;
import com.zenlarix.android.tv.cview.player.PlaybackObserver;
import com.zenlarix.android.tv.cview.player.Player;
import com.zenlarix.android.tv.cview.player.PlayerFactory;
import com.zenlarix.android.tv.cview.player.Selectable;

import java.util.HashMap;
import java.util.List;

public class PlayerManager {
    private static final String TAG = PlayerManager.class.toString();

    /**
     * Listener for periodic position updates
     */
    public interface PositionListener {
        /**
         * Notify of the current stream position
         * @param streamNumber stream id which position is being reported
         * @param position the current position to be reported
         */
        void onPosition(int streamNumber, long position);
    }

    public enum PlayerType {
        MAIN("main"),
        AUDIO("audio"),;

        private final String name;

        PlayerType(String name) {
            this.name = name;
        }

        public static PlayerType fromName(String name) {
            for (PlayerType type : PlayerType.values()) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }
    }

    /** Stream slots per player type. */
    private HashMap<PlayerManager.PlayerType, StreamSlot> streamSlots = new HashMap<>();

    /** Context to be used for built-in functionalities */
    private Context context;

    /** Id of the most recently created stream */
    private int currentStreamId = 0;

    /**
     * Destroy the stream with specified id, if it currently exists.
     * @param streamId is a source id
     */
    private synchronized void destroyStreamWithId(long streamId) {
        // Stream ids are unique, so at most one slot matches and the loop stops at the first.
        for (PlayerType playerType : streamSlots.keySet()) {
            StreamSlot slot = streamSlots.get(playerType);
            // A stale id is skipped, so a delayed callback from an older stream never tears down
            // its replacement.
            if (slot.sessionId != streamId) {
                continue;
            }
            if (slot.player != null) {
                destroyCurrentStream(playerType);
            }
            break;
        }
    }

    private Player requirePlayer(PlayerType playerType) throws PlayerNotFoundException {
        if (!streamSlots.containsKey(playerType)) {
            Log.e(TAG, "getPlayer: Unsupported player type: " + playerType);
            throw new PlayerNotFoundException();
        }
        Player player = streamSlots.get(playerType).player;
        if (player == null) {
            throw new PlayerNotFoundException();
        }
        return player;
    }

    public PlayerManager(){
        StreamSlot mainSlot = new StreamSlot();
        this.streamSlots.put(PlayerType.MAIN, mainSlot);
        this.streamSlots.put(PlayerType.AUDIO, new StreamSlot());
        // Only the MAIN slot gets notifiers; subscribing for AUDIO is refused as unsupported.
        mainSlot.notifiers = new PositionNotifier[NotifierSlot.MAX.getIndex()];
        for (int num = 0; num < NotifierSlot.MAX.getIndex(); num++) {
            mainSlot.notifiers[num] = new PositionNotifier(PlayerType.MAIN,
                    "PosNotif" + num, this);
        }
    }

    int getCurrentStreamId() {
        return currentStreamId;
    }

    /**
     * Build a new stream.
     * @param params object describing the stream and related parameters
     * @return result code - success or error
     */
    public synchronized ErrorCode buildStream(PlaybackHandler.PlaybackParameters params) {
        return new PlaybackHandler().handlePlayback(this, params);
    }

    /**
     * Get the current player of the given type
     * @param playerType player type
     * @return the current player, or null if there is none or the type is unsupported
     */
    public synchronized Player getCurrentPlayer(PlayerType playerType) {
        if (!streamSlots.containsKey(playerType)) {
            Log.e(TAG, "create: Unsupported player type: " + playerType);
            return null;
        }
        return streamSlots.get(playerType).player;
    }

    /**
     * Set up a new stream for the given address.
     * If a stream already exists for the player type, nothing is created.
     * @param streamAddress is a stream's address
     * @param playerType player object to be modified
     * @param contentType indicates the kind of content to be played
     * @return the created player, or null on failure
     */
    public synchronized Player createStream(PlayerType playerType, String streamAddress,
                                     ContentType contentType) {
        if (!streamSlots.containsKey(playerType)) {
            Log.e(TAG, "create: Unsupported player type: " + playerType);
            return null;
        }

        // Only one stream per player type
        StreamSlot slot = streamSlots.get(playerType);
        // Only one stream is allowed per player type; the caller must destroy the old one first.
        if (slot.player != null) {
            Log.e(TAG, "create: Stream already created for url: " + slot.player.getSourceUrl());
            return null;
        }

        // Ids only ever increase, which keeps delayed callbacks bound to one stream.
        currentStreamId++;

        Log.d(TAG, "create: stream id: " + currentStreamId + " url: " + streamAddress);
        slot.player = PlayerFactory.getInstance().getPlayer(streamAddress);
        slot.sessionId = currentStreamId;
        // The waiter registers itself as a listener before loadUrl, so early state callbacks are
        // not missed.
        slot.startWaiter = new PlaybackStartWaiter(slot.player);
        slot.player.loadUrl(streamAddress, contentType);
        MediaEventListener currentStreamListener =
                new MediaEventListener(slot.sessionId, streamAddress, playerType);
        slot.player.addListener(currentStreamListener);
        // Once release is reported, this listener schedules destroyStreamWithId for this stream
        // id.
        slot.streamListener =
                new StreamCompletionListener(this, slot.sessionId);
        slot.player.addListener(slot.streamListener);
        return slot.player;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Call this to start position notifications about the current stream.
     * The notification will be sent periodically, at the given interval.
     * Positions are not notified before the current stream is ready.
     * @param interval the interval at which time updates will commence
     * @param listener listener to receive position notifications
     */
    public void subscribePositionNotification(PlayerType playerType, int interval,
                                              PositionListener listener) {
        subscribePositionNotification(playerType, interval, listener, false);
    }

    /**
     * See subscribePositionNotification above
     * @param interval position notification interval
     * @param listener listener to receive position notifications
     * @param isMediaSession used for playback via media session or not?
     */
    public void subscribePositionNotification(PlayerType playerType, int interval,
                                       PositionListener listener, boolean isMediaSession) {
        // The subscribe and unsubscribe methods are not synchronized; they only post work to the
        // notifier threads.
        if (!streamSlots.containsKey(playerType) || streamSlots.get(playerType).notifiers == null) {
            Log.e(TAG, "subscribeForPlayerPositionNotification: unsupported player type: " + playerType);
            return;
        }
        int index = isMediaSession ? NotifierSlot.MEDIA_SESSION.getIndex() :
                NotifierSlot.SSE.getIndex();
        Log.d(TAG, "subscribeForPlayerPositionNotification: index: " +
                index + " interval: " + interval);
        streamSlots.get(playerType).notifiers[index].start(interval, listener);
    }

    /**
     * Requests the current stream position and posts to the listener
     * @param listener the listener to post the position to
     */
    synchronized void notifyPosition(PlayerType playerType, PositionListener listener) {
        if (!streamSlots.containsKey(playerType)) {
            Log.e(TAG, "notifyPosition: unsupported player type: " + playerType);
            return;
        }
        StreamSlot slot = streamSlots.get(playerType);
        if (slot.player == null) {
            return;
        }
        if (!slot.startWaiter.isReady()) {
            Log.d(TAG, "notifyPosition: do not notify position before starting playback");
            return;
        }
        long position = slot.player.getPosition();
        // Value reported when the time is unset
        if (position == -9223372036854775807L) {
            Log.v(TAG, "time unset: id: " + slot.sessionId + ", do not notify position");
            return;
        }
        Log.v(TAG, "notifyPosition: id: " + slot.sessionId + ", position: " + position);
        listener.onPosition(slot.sessionId, position);
    }

    /**
     * Teardown current stream
     * @param playerType would be cleared from the slot
     */
    synchronized void destroyCurrentStream(PlayerType playerType) {
        if (!streamSlots.containsKey(playerType)) {
            Log.e(TAG, "create: Unsupported player type: " + playerType);
            return;
        }

        StreamSlot slot = streamSlots.get(playerType);
        if (slot.player == null) {
            Log.e(TAG, "destroyCurrentStream: no current stream");
        } else {
            Log.d(TAG, "Destroying stream " + slot.sessionId +
                    " for url: " + slot.player.getSourceUrl());
            // The completion listener is removed first so it cannot schedule another teardown for
            // this slot.
            if (slot.streamListener != null) {
                slot.player.removeListener(slot.streamListener);
            }
            PlayerFactory.getInstance().releasePlayer(slot.player);
            // sessionId is left as it is, so a later destroyStreamWithId for the same id finds a
            // null player and does nothing.
            slot.player = null;
            slot.startWaiter = null;
        }
    }

    /**
     * Setter method for the caption settings
     * @param playerType player type
     * @param settings caption area and text size
     */
    public synchronized void setCaptionSettings(PlayerType playerType, CaptionSettings settings)
            throws PlayerNotFoundException {
        Player player = requirePlayer(playerType);
        player.setCaptionSettings(settings);
    }

    /**
     * Getter method for the caption settings
     * @param playerType player type
     * @return the player's caption settings
     */
    public synchronized CaptionSettings getCaptionSettings(PlayerType playerType)
            throws PlayerNotFoundException {
        Player player = requirePlayer(playerType);
        return player.getCaptionSettings();
    }

    /**
     * Stops periodic position notifications about the current stream.
     * See additional information at subscribePositionNotification
     * @param playerType player type
     * @param isMediaSession whether the media session notifier is stopped (otherwise the SSE one)
     */
    public void unsubscribePositionNotification(PlayerType playerType, boolean isMediaSession) {
        if (!streamSlots.containsKey(playerType) || streamSlots.get(playerType).notifiers == null) {
            Log.e(TAG, "subscribeForPlayerPositionNotification: unsupported player type: " + playerType);
            return;
        }
        int index = isMediaSession ? NotifierSlot.MEDIA_SESSION.getIndex() :
                NotifierSlot.SSE.getIndex();
        Log.d(TAG, "unsubscribeFromPlayerPositionNotification: stopping notifier: " + index);
        streamSlots.get(playerType).notifiers[index].stop();
    }

    /** Stops the position notifier used for SSE position update reports */
    public void unsubscribeFromPositionNotification(PlayerType playerType) {
        unsubscribePositionNotification(playerType, false);
    }

    /** Quit all notifier threads. */
    public void releaseNotifiers() {
        for (PlayerType key : streamSlots.keySet()) {
            StreamSlot slot = streamSlots.get(key);
            // The check skips slots without notifiers, such as AUDIO.
            if (slot.notifiers != null) {
                for (int num = 0; num < NotifierSlot.MAX.getIndex(); num++) {
                    slot.notifiers[num].release();
                }
            }
        }
    }

    /**
     * Setter method for stream resolution
     * @param playerType player type
     * @param resolution constant defining resolution
     * @return true if the resolution was set successfully
     */
    public synchronized boolean setVideoResolution(PlayerType playerType, String resolution)
            throws PlayerNotFoundException {
        Log.d(TAG, "setVideoResolution: " + resolution);
        Player player = requirePlayer(playerType);
        boolean result;
        Dimensions newResolution = null;
        // The comparison ignores case; "adaptive" passes null, which the player takes as adaptive
        // selection.
        if (resolution.toLowerCase().equals("adaptive")) {
            Log.d(TAG, "setVideoResolution: setting adaptive");
            result = player.setResolution(newResolution);
            return result;
        }
        List<Dimensions> resolutions = player.getResolutions();
        for (Dimensions res : resolutions) {
            Log.d(TAG, "setVideoResolution: checking: " + res.getWidth());
            // A resolution is matched by its width only, as a decimal string; for example "1280"
            // matches width 1280.
            if (Integer.toString(res.getWidth()).equals(resolution)) {
                newResolution = res;
                break;
            }
        }
        if (newResolution == null) {
            Log.e(TAG, "setVideoResolution: no such resolution: " + resolution);
            result = false;
        } else {
            result = player.setResolution(newResolution);
        }
        return result;
    }

    /**
     * Setter method for SubtitleTrack
     * @param playerType player type
     * @param language language of the subtitle track, or "off" to disable subtitles
     * @param format type of the subtitle track
     * @return result of setter method operation
     */
    public synchronized boolean setCurrentSubtitleTrack(
            PlayerType playerType, String language, String format) throws PlayerNotFoundException {
        Log.d(TAG, "setCurrentSubtitleTrack: language: " + language + ", type: " + format);
        Player player = requirePlayer(playerType);
        boolean result;
        NamedItem subtitleTrack = null;
        // "off" must match exactly, and case matters; null disables subtitles.
        if (language.equals("off")) {
            Log.d(TAG, "setCurrentSubtitleTrack: disabling subtitles");
            result = player.setSubtitleTrack(subtitleTrack);
            return result;
        }
        List<NamedItem> subtitleTracks = player.getSubtitleTracks();
        for (NamedItem track : subtitleTracks) {
            Log.d(TAG, "setCurrentSubtitleTrack: checking: " + track);
            if (track.getName().equals(language) && track.getCode().equals(format)) {
                subtitleTrack = track;
                break;
            }
        }
        if (subtitleTrack == null) {
            Log.e(TAG, "setCurrentSubtitleTrack: no such track: " + "language: " + language + ", " + "type: " + format);
            result = false;
        } else {
            result = player.setSubtitleTrack(subtitleTrack);
        }
        return result;
    }

    /**
     * Setter method for AudioTrack
     * @param playerType player type
     * @param language name of audioTrack
     * @param type the type of audioTrack
     * @param format the format of audioTrack
     * @return result of setter method operation
     */
    public synchronized boolean setCurrentAudioTrack(
            PlayerType playerType, String language, String type, String format)
            throws PlayerNotFoundException {
        Log.d(TAG, "setCurrentAudioTrack: language: " + language + ", type: " + type + ", codec: " + format);
        Player player = requirePlayer(playerType);
        boolean result;
        List<AudioTrack> audioTracks = player.getAudioTracks();
        AudioTrack audioTrack = null;
        for (AudioTrack track : audioTracks) {
            Log.d(TAG, "setCurrentAudioTrack: checking: " + track);
            // A track matches only if all three fields are equal; the first match wins.
            if (track.getLanguage().equals(language) && track.getType().equals(type) && track.getCodec().equals(format)) {
                audioTrack = track;
                break;
            }
        }
        if (audioTrack == null) {
            Log.e(TAG, "setCurrentAudioTrack: no such track: " + "language: " + language + ", " + "type: " + type +
                    ", " + "codec: " + format);
            result = false;
        } else {
            result = player.setAudioTrack(audioTrack);
        }
        return result;
    }

    /**
     * Getter method for stream playback position
     * @param playerType player type
     * @return stream position
     */
    public synchronized long getPosition(PlayerType playerType) throws PlayerNotFoundException {
        Player player = requirePlayer(playerType);
        return player.getPosition();
    }

    /** Exception thrown upon no time information being available. */
    public class TimeUnsetException extends Exception {
        // No fields
    }

    /** Exception thrown when a player of the desired type is missing. */
    public class PlayerNotFoundException extends Exception {
        // No fields
    }

    /**
     * Getter method for stream position
     * @param playerType player type
     * @return the position reported by the player
     * @throws TimeUnsetException if the player reports no time
     */
    public synchronized long getPositionChecked(PlayerType playerType)
            throws PlayerNotFoundException, TimeUnsetException {
        Player player = requirePlayer(playerType);
        long position = player.getPosition();
        // The same unset marker as in notifyPosition, here turned into an exception.
        if (position == -9223372036854775807L) {
            throw new TimeUnsetException();
        }
        return position;
    }

    /**
     * Getter method for stream duration
     * @param playerType player type
     * @return stream's duration
     * @throws PlayerNotFoundException is thrown if a player of the given type is missing
     */
    public synchronized long getDuration(PlayerType playerType) throws PlayerNotFoundException {
        Player player = requirePlayer(playerType);
        return player.getDuration();
    }

    /**
     * Getter method for the tuning position: when the live stream started showing
     * @param playerType player type
     * @return the player's live start position
     * @throws PlayerNotFoundException is thrown if a player of the given type is missing
     */
    public synchronized long getTuningPosition(PlayerType playerType) throws PlayerNotFoundException {
        Player player = requirePlayer(playerType);
        return player.getLiveStartPosition();
    }

    /**
     * Handling of default track selection
     * @param playerType player type
     * @param playDefaultTrack whether or not to select default track
     */
    public synchronized void selectDefaultTrack(PlayerType playerType, boolean playDefaultTrack)
            throws PlayerNotFoundException {
        Player player = requirePlayer(playerType);
        Selectable newRendition = null;
        if (playDefaultTrack) {
            List<Selectable> renditions = player.getClosedCaptionsTracks();
            if (renditions.size() > 0) {
                // the first rendition is the default one
                newRendition = renditions.get(0);
            }
        }

        // A null rendition is still passed on when playDefaultTrack is false or there are no
        // tracks.
        player.setClosedCaptionsTrack(newRendition);
    }

    /** Stream slot for a single audio/video stream. */
    private class StreamSlot {
        /** ID of the current stream. */
        int sessionId;
        /** Current stream player */
        Player player;
        /** Used to determine when a stream is ready for playback info */
        PlaybackStartWaiter startWaiter;
        /** Current stream listener */
        StreamCompletionListener streamListener;
        /** Position notifiers. First is for SSE, second for the media session */
        PositionNotifier[] notifiers;
    }

    /**
     * A one-shot observer that tears down its own stream, by id, when the player reports its
     * release.
     */
    private class StreamCompletionListener implements PlaybackObserver {
        private final int streamId;
        private final PlayerManager owner;

        StreamCompletionListener(PlayerManager owner, int streamId) {
            this.owner = owner;
            this.streamId = streamId;
        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onError(ErrorCode error) {
        }

        @Override
        public void onAudioTracksChanged(List<AudioTrack> audioTracks , int event) {

        }

        @Override
        public void onReleased() {
            // Destroy the stream asynchronously on the main thread executor
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    owner.destroyStreamWithId(streamId);
                }
            });
        }

        @Override
        public void onSubtitleTracksChanged(List<NamedItem> subtitleTrack , int event) {

        }

        @Override
        public void onBeginningOfStream() {

        }

        @Override
        public void onVideoTracksChanged(List<Dimensions> resolution , int event) {

        }

        @Override
        public void onEndOfStream() {

        }

        @Override
        public void onClosedCaptionsTracksChanged(List<Selectable> tracks , int event) {

        }

        @Override
        public void onFirstFrame() {

        }

        @Override
        public void onBuffering() {

        }

        @Override
        public void onReady(){}
    }

    /**
     * MAX is the array length, not a real slot.
     */
    private enum NotifierSlot {
        SSE(0),
        MEDIA_SESSION(1),
        MAX(2);

        private final int index;

        NotifierSlot(int value) {
            this.index = value;
        }

        int getIndex() {
            return index;
        }
    }
}
