/*
 * Wraps a player so that each call except prepare reaches the delegate from the main thread
 * through MainThreadExecutor. Commands without a result are posted with execute and return at
 * once. This covers start, seek, load, the listener calls, release and the void setters. Calls
 * that return a value use runOnMainAndWait, so the caller blocks until the main thread has run
 * them. The answer comes back through a one-element array or a fresh list, because an anonymous
 * Runnable can only capture effectively final locals and cannot assign to them.
 */
package com.zenlarix.android.tv.cview.player;

import android.graphics.Rect;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.core.MainThreadExecutor;
import com.zenlarix.android.tv.cview.drm.license.LicenseCallback;

import java.util.ArrayList;
import java.util.List;

public class ThreadSafePlayer implements Player {
    /**
     * The wrapped player; every access to it happens inside a Runnable handed to the executor.
     */
    private final Player delegate;
    private final MainThreadExecutor executor;

    public ThreadSafePlayer(Player delegate) {
        this.delegate = delegate;
        this.executor = MainThreadExecutor.getInstance();
    }

    @Override
    public void prepare() {
        // Nothing to do here; the wrapped player is prepared before it is wrapped
    }

    @Override
    public void start(final float speed, final long position) {
        // Posted rather than run inline, so this returns before the start takes effect.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.start(speed, position);
            }
        });

    }

    @Override
    public void setSpeed(Float speed) {
        // speed is captured without being declared final; Java allows this because it is
        // effectively final.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.setSpeed(speed);
            }
        });
    }

    public void setPlaybackBoundaries(final long start, final long end) {
        // The boundaries reach the delegate only when the posted task runs, not when this method
        // returns.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.setPlaybackBoundaries(start, end);
            }
        });

    }

    public void setVideoBounds(final Rect bounds) {
        // The Rect is captured by reference, so changes the caller makes to it before the task
        // runs are what the delegate receives.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.setVideoBounds(bounds);
            }
        });
    }

    // Playback commands
    public void seekTo(final long millis) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.seekTo(millis);
            }
        });

    }

    @Override
    public void reportError(final ErrorCode errorCode) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.reportError(errorCode);
            }
        });
    }

    @Override
    public void setDrmSystem(final LicenseCallback callback) {
        // PlayerFactory already set the DRM system on the raw player before wrapping; a call here
        // replaces it later, on the main thread.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.setDrmSystem(callback);
            }
        });

    }

    @Override
    public void setContentType(final ContentType contentType) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.setContentType(contentType);
            }
        });

    }

    @Override
    public void loadUrl(final String url, final ContentType type) {
        // Returns as soon as the load is posted; the delegate starts loading only when the main
        // thread runs the task.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.loadUrl(url, type);
            }
        });

    }

    @Override
    public void setAudioMuted(final boolean muted) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.setAudioMuted(muted);
            }
        });

    }

    @Override
    public void addListener(final PlaybackObserver listener) {
        // The listener is registered only when the posted task runs, not at the moment this method
        // returns.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.addListener(listener);
            }
        });

    }

    @Override
    public void setOptions(final PlayerOptions options) {
        // Options set by PlayerFactory at creation went straight to the raw player; this call
        // changes them afterwards, on the main thread.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.setOptions(options);
            }
        });

    }

    @Override
    public void setCaptionSettings(final CaptionSettings settings) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.setCaptionSettings(settings);
            }
        });
    }

    public boolean setAudioTrack(final AudioTrack track) {
        // A boolean answer is returned through result[0], which the Runnable writes on the main
        // thread before runOnMainAndWait lets this thread continue.
        final boolean[] result = new boolean[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.setAudioTrack(track);
            }
        });
        return result[0];
    }

    public boolean setClosedCaptionsTrack(final Selectable track) {
        final boolean[] result = new boolean[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.setClosedCaptionsTrack(track);
            }
        });
        return result[0];
    }

    public boolean setSubtitleTrack(final NamedItem track) {
        final boolean[] result = new boolean[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.setSubtitleTrack(track);
            }
        });
        return result[0];
    }


    public boolean setResolution(final Dimensions resolution) {
        final boolean[] result = new boolean[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.setResolution(resolution);
            }
        });
        return result[0];
    }

    public String getSourceUrl() {
        // Even plain getters go through the main thread, so a background caller waits until the
        // main thread is free to answer.
        final String[] result = new String[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.getSourceUrl();
            }
        });
        return result[0];
    }

    @Override
    public void removeListener(final PlaybackObserver listener) {
        // Removal takes effect only when the posted task runs on the main thread.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.removeListener(listener);
            }
        });
    }

    @Override
    public void start() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.start();
            }
        });
    }

    @Override
    public void release() {
        // Posted like the other commands, so the delegate may still be active when this returns;
        // PlayerFactory.releasePlayer reaches here for the players it hands out.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadSafePlayer.this.delegate.release();
            }
        });
    }

    @Override
    public long getPosition() {
        // A long array starts at 0; the delegate's position replaces that value before it is
        // returned.
        final long[] result = new long[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.getPosition();

            }
        });
        return result[0];
    }

    @Override
    public long getDuration() {
        final long[] result = new long[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.getDuration();

            }
        });
        return result[0];    }

    @Override
    public boolean isLive() {
        final boolean[] result = new boolean[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.isLive();

            }
        });
        return result[0];
    }

    @Override
    public CaptionSettings getCaptionSettings() {
        // The settings object is passed back exactly as the delegate returns it, with no copy made
        // here.
        final CaptionSettings[] result = new CaptionSettings[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.getCaptionSettings();

            }
        });
        return result[0];
    }

    @Override
    public List<AudioTrack> getAudioTracks() {
        // The tracks are copied into a new ArrayList, so the caller's list is separate from the
        // delegate's while the track objects stay shared. The delegate must return a non-null
        // list, because addAll rejects null.
        final List<AudioTrack> result = new ArrayList<AudioTrack>();
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result.addAll(ThreadSafePlayer.this.delegate.getAudioTracks());

            }
        });
        return result;
    }

    @Override
    public List<NamedItem> getSubtitleTracks() {
        // Same copy as for audio tracks: a separate list holding the delegate's track objects,
        // which requires the delegate's list to be non-null.
        final List<NamedItem> result = new ArrayList<NamedItem>();
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result.addAll(ThreadSafePlayer.this.delegate.getSubtitleTracks());

            }
        });
        return result;
    }

    @Override
    public List<Selectable> getClosedCaptionsTracks() {
        final List<Selectable> result = new ArrayList<Selectable>();
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result.addAll(ThreadSafePlayer.this.delegate.getClosedCaptionsTracks());

            }
        });
        return result;
    }

    @Override
    public List<Dimensions> getResolutions() {
        final List<Dimensions> result = new ArrayList<Dimensions>();
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result.addAll(ThreadSafePlayer.this.delegate.getResolutions());

            }
        });
        return result;
    }

    @Override
    public LicenseCallback getDrmSystem() {
        // The callback is returned as the delegate holds it; it is null when createDrm found no
        // matching DRM type.
        final LicenseCallback[] result = new LicenseCallback[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.getDrmSystem();

            }
        });
        return result[0];
    }

    @Override
    public long getLiveStartPosition() {
        final long[] result = new long[1];
        this.executor.runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                result[0] = ThreadSafePlayer.this.delegate.getLiveStartPosition();

            }
        });
        return result[0];
    }

}
