/*
 * Keeps one app-wide media session that turns media-button and transport commands into
 * MediaSessionEvent messages sent through SseManager, and mirrors the main player's position into
 * the session's playback state. initMediaSession always creates the session on the main thread; a
 * background caller is blocked on a queue until creation finishes. Creation also subscribes the
 * callback to the MAIN player's media-session position notifier, so positions then flow from
 * PlayerManager through updatePlaybackState into the session. destroyMediaSession must get the
 * same PlayerManager so that notifier is stopped before the session is released. The mediaSession
 * field is shared by the controller and its inner callback, which checks it for null before use.
 */
package com.zenlarix.android.tv.cview.playback;

import android.content.Context;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.zenlarix.android.tv.cview.core.MainThreadExecutor;
import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.message.event.MediaSessionEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;

/**
 * This class manages the lifecycle of the media session and provides methods
 * to communicate playback and stream monitoring events
 */
public class MediaSessionController {
    /**
     * Class.toString() prefixes the name with "class ", and this same string is also the session
     * tag passed to MediaSessionCompat.
     */
    private static final String TAG = MediaSessionController.class.toString();

    /** Singleton instance */
    private static volatile MediaSessionController instance = null;

    /**
     * Get the only instance of the singleton
     * @return The single instance of the media session controller
     */
    static public MediaSessionController getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, the
        // inner test stops two racing threads from both constructing, and the volatile field makes
        // the finished object visible to other threads.
        if (null == instance) {
            synchronized (MediaSessionController.class) {
                if (null == instance) {
                    instance = new MediaSessionController();
                }
            }
        }
        return instance;
    }

    static String getTag() {
        return TAG;
    }

    /** Queue for synchronizing the creation of the media session */
    private BlockingQueue<Integer> resultQueue = new LinkedBlockingQueue<>();

    /**
     * Initialize the media session
     * @param context Context to be used for built-in functionality
     * @param playerManager player manager providing position notifications
     */
    public void initMediaSession(final Context context, PlayerManager playerManager) {
        // A repeat call after creation returns here without building a second session or
        // subscribing a second position listener.
        if (mediaSession != null) {
            Log.d(TAG, "initMediaSession: Media session already initialized");
            return;
        }
        // The main thread builds the session directly, since posting to the main-thread executor
        // and then blocking on take() from that same thread would wait forever.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            createMediaSession(context, playerManager);
        } else {
            // Locking serializes background callers so each take() pairs with the result from its
            // own posted task, and the queue holds at most one element at a time.
            synchronized (this) {
                Log.d(TAG, "initMediaSession: Execute on UI thread create media session");
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // createMediaSession returns 0 only so put has a value; the put is
                            // what releases the caller blocked on take().
                            resultQueue.put(createMediaSession(context, playerManager));
                        } catch (InterruptedException e) {
                            Log.e(getTag(), "initMediaSession: Interrupted while waiting " +
                                    "for create media session instance: " + e.getMessage());
                        }
                    }
                });
                try {
                    // Blocks until the main thread has built the session; if interrupted, the
                    // method logs and returns while the posted creation may still run afterwards.
                    resultQueue.take();
                    Log.d(TAG,
                            "initMediaSession: Number of elements in the queue " +
                                    "(shall always be zero at this point!): " + resultQueue.size());
                } catch (InterruptedException e) {
                    Log.e(TAG, "initMediaSession: Interrupted while waiting " + e.getMessage());
                }
            }
        }
    }

    /** Current media session */
    private MediaSessionCompat mediaSession;
    /**
     * Replaced on every creation; the position listener reads this field at each tick, so it
     * reaches whichever callback is current.
     */
    private MediaSessionCallback callback;

    /**
     * Destroy the media session
     */
    public void destroyMediaSession(PlayerManager playerManager) {
        Log.d(TAG, "destroyMediaSession");
        if (null == mediaSession) {
            Log.w(TAG, "destroyMediaSession session is null");
            return;
        }
        // Passing true selects the media-session notifier, matching the true used when
        // subscribing, so the SSE position notifier keeps running.
        playerManager.unsubscribePositionNotification(PlayerManager.PlayerType.MAIN, true);
        mediaSession.release();
        // Clearing the field lets a later initMediaSession build a fresh session and makes
        // updatePlaybackState return early.
        mediaSession = null;
    }

    /**
     * Initialize media session implementation.
     * This function is executed on the UI thread.
     * @param context Context to be used for built-in functionality
     * @return Integer in order for the call to be an Executable to use in the executor
     */
    private Integer createMediaSession(Context context, PlayerManager playerManager) {
        Log.d(TAG, "createMediaSession");
        callback = new MediaSessionCallback();
        mediaSession = new MediaSessionCompat(context, TAG);
        // These flags route media buttons and transport controls to the callback's onPlay,
        // onPause, onSeekTo and the other overrides.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(callback);
        mediaSession.setActive(true);
        // The interval is in seconds (PositionNotifier waits interval * 1000 ms), and positions
        // arrive only after the first frame and while the player reports a set time.
        playerManager.subscribePositionNotification(PlayerManager.PlayerType.MAIN, 1,
                new PlayerManager.PositionListener() {
                    @Override
                    public void onPosition(int streamId, long position) {
                        // PlaybackStateCompat positions are milliseconds, so the player's value is
                        // scaled by 1000: 42 becomes 42000.
                        callback.updatePlaybackState(position * 1000L);
                    }
                }, true);
        return 0;
    }

    /**
     * Callback to be called on media session actions
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * For actions that carry no rate or position; a JSONException is logged rather than
         * thrown, so the failure never propagates into the media session framework.
         */
        private void sendEvent(MediaSessionEvent.MediaSessionAction action) {
            try {
                SseManager.getInstance().sendMessage(new MediaSessionEvent(action));
            } catch (JSONException e) {
                Log.e("MediaSessionCallback", "sendMediaSessionEventAction: " +
                        action.getActionName() +
                        " failed to send SSEMediaSessionEvent: " + e.getMessage());
            }
        }

        /**
         * Invoked on the notifier's HandlerThread, not the main thread, once per interval.
         */
        private void updatePlaybackState(long position) {
            Log.v("MediaSessionCallback", "updatePlaybackState(): " + position);
            if (null == mediaSession) {
                Log.e("MediaSessionCallback", "MediaSession missing!");
                return;
            }
            // The advertised actions decide which transport controls the system offers;
            // ACTION_SEEK_TO is what enables onSeekTo.
            long availableActions =
                    PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_REWIND |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_SEEK_TO;


            // Every update reports STATE_PAUSED at speed 1.0, so between ticks only the position
            // changes.
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(availableActions)
                    .setState(PlaybackStateCompat.STATE_PAUSED, position, 1.0f);

            mediaSession.setPlaybackState(stateBuilder.build());
        }

        @Override
        public void onPlay() {
            Log.d("MediaSessionCallback", "onPlay()");
            try {
                MediaSessionEvent event
                        = new MediaSessionEvent(MediaSessionEvent.MediaSessionAction.PLAY);
                // The rate tells the receiver the intended speed; onPause sends 0.0 in the same
                // field.
                event.setPlayRate(1.0f);
                SseManager.getInstance().sendMessage(event);
            } catch (JSONException e) {
                Log.e("MediaSessionCallback", "onPlay(): Failed to send SSEMediaSessionEvent: " + e.getMessage());
            }
        }

        @Override
        public void onSeekTo(long position) {
            Log.d("MediaSessionCallback", "onSeekTo(): " + position);
            try {
                MediaSessionEvent event = new MediaSessionEvent(MediaSessionEvent.MediaSessionAction.SEEK);
                // Converts the session's milliseconds back with integer division, which truncates:
                // 42999 becomes 42.
                event.setPosition(position / 1000L);
                SseManager.getInstance().sendMessage(event);
            } catch (JSONException e) {
                Log.e("MediaSessionCallback", "onSeekTo(): Failed to send SSEMediaSessionEvent: " + e.getMessage());
            }
        }

        @Override
        public void onPause() {
            Log.d("MediaSessionCallback", "onPause()");
            try {
                MediaSessionEvent event
                        = new MediaSessionEvent(MediaSessionEvent.MediaSessionAction.PAUSE);
                event.setPlayRate(0.0f);
                SseManager.getInstance().sendMessage(event);
            } catch (JSONException e) {
                Log.e("MediaSessionCallback", "onPause(): Failed to send SSEMediaSessionEvent: " + e.getMessage());
            }
        }

        /**
         * The remaining transport actions forward only their action through sendEvent, with no
         * position or rate attached.
         */
        @Override
        public void onSkipToNext() {
            Log.d("MediaSessionCallback", "onSkipToNext()");
            sendEvent(MediaSessionEvent.MediaSessionAction.NEXT);
        }

        @Override
        public void onSkipToPrevious() {
            Log.d("MediaSessionCallback", "onSkipToPrevious()");
            sendEvent(MediaSessionEvent.MediaSessionAction.PREVIOUS);
        }

        @Override
        public void onFastForward() {
            Log.d("MediaSessionCallback", "onFastForward()");
            sendEvent(MediaSessionEvent.MediaSessionAction.FORWARD);
        }

        @Override
        public void onRewind() {
            Log.d("MediaSessionCallback", "onRewind()");
            sendEvent(MediaSessionEvent.MediaSessionAction.REWIND);
        }

        @Override
        public void onStop() {
            Log.d("MediaSessionCallback", "onStop()");
            sendEvent(MediaSessionEvent.MediaSessionAction.STOP);
        }
    }
}
