package com.zenlarix.android.tv.cview.exoplayer;

import android.media.tv.TvView;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.ui.c_2;
import com.zenlarix.android.tv.cview.core.MainThreadExecutor;

/**
 * Manages visibility of ExoPlayer child view. If shutter view is set via
 * {@link VideoVisibilityController#setShutterView(View shutterView)}, visibility of this
 * view is handled accordingly.
 */
public class VideoVisibilityController {

    private static final String TAG = VideoVisibilityController.class.toString();

    private static VideoVisibilityController instance = null;

    private boolean shutterActivated = false;
    private boolean videoMuted = false;

    private View shutterView;
    private TvView tvView;
    private c_2 playerView;

    // Singleton class
    private VideoVisibilityController() {
        // Private constructor, creates a singleton
    }

    /**
     * Lazy singleton created with double-checked locking.
     */
    public static VideoVisibilityController getInstance() {
        if (instance == null) {
            synchronized (VideoVisibilityController.class) {
                if (instance == null) {
                    instance = new VideoVisibilityController();
                }
            }
        }

        return instance;
    }

    /**
     * Callers hold the instance lock. Without a shutter view set, the flags are stored but nothing
     * is shown or hidden.
     */
    private void updateShutterVisibility() {
        if (shutterView != null) {
            Log.d(TAG, "mutedVideo: " + videoMuted + ", activatedShutter: " + shutterActivated);

            if (videoMuted || shutterActivated) {
                shutterView.setVisibility(View.VISIBLE);
            } else {
                shutterView.setVisibility(View.GONE);
            }
        }
    }

    public synchronized void setTvView(TvView tvView) {
        this.tvView = tvView;
    }

    public synchronized void setShutterView(View shutterView) {
        this.shutterView = shutterView;
    }

    public synchronized void setPlayerView(c_2 playerView) {
        this.playerView = playerView;
    }

    /**
     * The view change is posted to the main thread, so the new mute state takes effect later,
     * outside this method's lock; the posted task takes the lock again. Muting does not hide the
     * player view here; it only brings the shutter up. Unmuting shows the player view, if one is
     * set.
     */
    public synchronized void muteVideo(final boolean muted) {
        Log.d(TAG, "muteVideo: " + muted);
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Executing task on UI thread from muteVideo()");

                synchronized (VideoVisibilityController.this) {
                    Log.d(TAG, "muteVideo, set visibility (" + !muted + ") on view " + playerView);
                    videoMuted = muted;
                    if (!videoMuted && playerView != null) {
                        playerView.setVisibility(View.VISIBLE);
                    }
                    updateShutterVisibility();
                }
            }
        });
    }

    /**
     * Raises the shutter on the calling thread, unlike muteVideo, which posts its work to the
     * main thread.
     */
    public synchronized void activateShutter() {
        Log.d(TAG, "activateShutter");
        shutterActivated = true;
        updateShutterVisibility();
    }

    public synchronized void deactivateShutter() {
        Log.d(TAG, "deactivateShutter");
        shutterActivated = false;
        updateShutterVisibility();
    }

    public synchronized c_2 getPlayerView() {
        return playerView;
    }

    public synchronized TvView getTvView() {
        return tvView;
    }

    /**
     * After this, a pending muteVideo task that unmutes leaves the player view alone and only
     * updates the shutter.
     */
    public synchronized void clearPlayerView() {
        playerView = null;
    }
}
