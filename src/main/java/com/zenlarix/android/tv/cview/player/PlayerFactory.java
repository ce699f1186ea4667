package com.zenlarix.android.tv.cview.player;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.zenlarix.android.tv.cview.core.MainThreadExecutor;
import com.zenlarix.android.tv.cview.drm.license.IrdetoLicenseCallback;
import com.zenlarix.android.tv.cview.drm.license.LicenseCallback;
import com.zenlarix.android.tv.cview.drm.license.PreconditionLicenseCallback;
import com.zenlarix.android.tv.cview.exoplayer.ExoTvPlayer;
import com.zenlarix.android.tv.cview.exoplayer.VideoVisibilityController;
import com.zenlarix.android.tv.cview.playback.dispatch.mediaplayer.MediaPlayerPlayback;
import com.zenlarix.android.tv.cview.playback.tvinput.TvInputPlayer;
import com.zenlarix.android.tv.cview.preferences.flags.FeatureKey;
import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PlayerFactory implements Runnable {
    private static final String logTag = PlayerFactory.class.toString();

    private PlayerOptions options;
    private Context context;
    /**
     * Carries each player built by run() on the main thread to the thread blocked in getPlayer.
     */
    private BlockingQueue<Player> playerQueue = new LinkedBlockingQueue<Player>();

    /**
     * URL for the pending main-thread creation, written under the getPlayer lock and read by
     * run().
     */
    private String pendingUrl = null;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile PlayerFactory instance;

    public static PlayerFactory getInstance() {
        if (instance == null) {
            synchronized (PlayerFactory.class) {
                if (instance == null) {
                    instance = new PlayerFactory();
                }
            }
        }
        return instance;
    }

    private PlayerFactory() {
    }

    /**
     * Maps the configured DRM type to a callback. An absent or unrecognised type yields null,
     * leaving the player without DRM.
     */
    private LicenseCallback createDrm() {
        String type = JsonConfigReader.getInstance().getFeatureString(FeatureKey.DRM_TYPE);
        LicenseCallback result = null;

        if (type != null) {
            if (type.equals("TekSavvy")) {
                result = new IrdetoLicenseCallback();
            } else if (type.equals("Mega")) {
                result = new PreconditionLicenseCallback();
            }
        }

        return result;
    }

    private Player createPlayer(String url) {
        Player result = null;

        if (url == null) {
            Log.e(logTag, "createPlayer: can't create player without URL");
            return null;
        }

        if (url.startsWith("ocap://")) {
            Log.d(logTag, "Using TIF-based implementation");
            result = new TvInputPlayer(this.context, VideoVisibilityController.getInstance().getTvView());
        } else if (isAudioUrl(url)) {
            result = new MediaPlayerPlayback(this.context);
        } else {
            Log.d(logTag, "Using ExoPlayer-based implementation");
            result = new ExoTvPlayer(this.context, VideoVisibilityController.getInstance().getPlayerView());
            // The link goes both ways: the player holds the callback, and the callback reports to
            // the player. A null callback is still set, but gets no listener.
            LicenseCallback drmCallback = createDrm();
            result.setDrmSystem(drmCallback);
            if (drmCallback != null) {
                drmCallback.setListener(result);
            }

        }

        // Options are applied and prepare() is called on the raw player before wrapping, which is
        // why ThreadSafePlayer.prepare does nothing.
        result.setOptions(this.options);
        result.prepare();

        return new ThreadSafePlayer(result);
    }

    private boolean isAudioUrl(String url) {
        return (url.toLowerCase().endsWith(".mp3") || url.toLowerCase().endsWith(".wav") || url.toLowerCase().startsWith("audiodata://"));
    }

    public Player getPlayer(String url) {
        Player result = null;
        // A missing URL yields no player, which cannot be passed through the queue
        if (url == null || Looper.getMainLooper().getThread() == Thread.currentThread()) {
            result = createPlayer(url);
        } else {
            // Locking the factory lets one off-main caller at a time use pendingUrl and the queue,
            // so each player taken matches the URL set here.
            synchronized (this) {
                Log.d(logTag, "PlayerFactory: scheduling player creation");

                Log.d(logTag, "Scheduling task to UI thread from getPlayer()");
                this.pendingUrl = url;
                MainThreadExecutor.getInstance().execute(this);
                boolean interrupted = false;
                while (result == null) {
                    try {
                        // Blocks until run() puts a player, across interrupts, so that player never
                        // stays queued for the next caller; a null player would make put throw,
                        // which is why a null URL never reaches this path.
                        result = this.playerQueue.take();
                        Log.d(logTag, "Number of elements in the queue (shall always be zero at this point!): " + playerQueue.size());
                    } catch (InterruptedException e) {
                        Log.e(logTag, "Interrupted while waiting for create player instance: " + e.getMessage());
                        interrupted = true;
                    }
                }
                // The interrupt flag is restored only after the player arrives, so the caller
                // still sees the interrupt.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        return result;
    }

    public void setContext(Context context) {
        // Only the application context is kept, so a shorter-lived context passed in is not held
        // by the singleton.
        this.context = context.getApplicationContext();
    }

    public void releasePlayer(Player player) {
        // For a wrapped player this release is itself posted to the main thread.
        player.release();
    }

    public void setOptions(PlayerOptions options) {
        this.options = options;
    }

    @Override
    public void run() {
        Log.d(logTag, "Executing task on UI thread from getPlayer()");
        try {
            // Runs on the main thread through MainThreadExecutor; put on an unbounded
            // LinkedBlockingQueue does not wait for space.
            this.playerQueue.put(createPlayer(this.pendingUrl));
            this.pendingUrl = null;
        } catch (InterruptedException e) {
            Log.e(logTag, "Interrupted while putting the player instance into the queue: " + e.getMessage());
        }
    }
}
