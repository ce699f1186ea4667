// Stand-in for ExoPlayer 2.8's SimpleExoPlayer (obfuscated "af"), not served by any registry. It
// decodes and renders nothing, but runs as a player: prepare buffers while the manifest is read
// from the stream's URI, reports the timeline and the manifest's tracks, asks the DRM session
// manager for a licence when the stream is protected, then turns ready and reports a first frame
// and the selected video and audio tracks' formats.
// The position moves on the looper clock while playing; seeks, stop and release act on it. A URI
// that cannot be read ends in a source error.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.h.u;
import com.google.android.exoplayer2.h.v;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class af implements i_2 {
    static final long TIME_UNSET = -9223372036854775807L;
    /** Renderer types by index: video, audio, text. */
    private static final int[] RENDERERS = {2, 1, 3};

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final com.google.android.exoplayer2.j.c_2 trackSelector;
    private final com.google.android.exoplayer2.d.d_2<?> drmSessionManager;
    private final List<y.b_2> listeners = new CopyOnWriteArrayList<>();
    private final List<com.google.android.exoplayer2.m.h> videoListeners = new CopyOnWriteArrayList<>();
    private final w parameters = new w(1f, 1f);

    private com.google.android.exoplayer2.h.n source;
    private ManifestReader stream;
    private com.google.android.exoplayer2.j.g selections;
    private int state = 1;
    private boolean playWhenReady;
    private long positionMs;
    private long clockMs;
    private boolean positionSet;
    private int loadId;

    private final Runnable endOfStream = new Runnable() {
        @Override
        public void run() {
            positionMs = o();
            clockMs = SystemClock.elapsedRealtime();
            setState(4);
        }
    };

    af(com.google.android.exoplayer2.j.c_2 trackSelector, com.google.android.exoplayer2.d.d_2<?> drmSessionManager) {
        this.trackSelector = trackSelector;
        this.drmSessionManager = drmSessionManager;
    }

    public void a(y.b_2 listener) {
        listeners.add(listener);
    }

    public void b(y.b_2 listener) {
        listeners.remove(listener);
    }

    public void a(com.google.android.exoplayer2.m.h listener) {
        videoListeners.add(listener);
    }

    public void b(com.google.android.exoplayer2.m.h listener) {
        videoListeners.remove(listener);
    }

    /** Prepares the media source: the manifest is read on a worker thread. */
    public void a(final com.google.android.exoplayer2.h.n mediaSource) {
        final int id = ++loadId;
        source = mediaSource;
        stream = null;
        selections = null;
        positionMs = 0;
        positionSet = false;
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long start = SystemClock.elapsedRealtime();
                try {
                    final ManifestReader manifest = ManifestReader.read(mediaSource.uri, mediaSource.type, mediaSource.dataSourceFactory);
                    post(id, new Runnable() {
                        @Override
                        public void run() {
                            onManifest(manifest, start);
                        }
                    });
                } catch (final IOException e) {
                    post(id, new Runnable() {
                        @Override
                        public void run() {
                            fail(new h_2(0, e));
                        }
                    });
                }
            }
        }, "ExoPlayer:Loader").start();
    }

    private void post(final int id, final Runnable task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id == loadId) {
                    task.run();
                }
            }
        });
    }

    private void onManifest(final ManifestReader manifest, long loadStartMs) {
        stream = manifest;
        if (manifest.dynamic && !positionSet && manifest.durationMs != TIME_UNSET) {
            positionMs = manifest.durationMs;
        }
        long now = SystemClock.elapsedRealtime();
        if (source.eventListener != null) {
            source.eventListener.b(0, null, new com.google.android.exoplayer2.h.o.b_2(source.uri, now, now - loadStartMs, manifest.bytesLoaded),
                    new com.google.android.exoplayer2.h.o.c_2(4, -1, null, 0, null, TIME_UNSET, TIME_UNSET));
        }
        ag timeline = new ag(manifest.durationMs, manifest.windowStartMs, manifest.dynamic);
        for (y.b_2 listener : listeners) {
            listener.a(timeline, manifest.manifest, 0);
        }
        selectTracks();
        if (!manifest.isProtected || drmSessionManager == null) {
            onReady();
            return;
        }
        final int id = loadId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    drmSessionManager.requestKeys(manifest.drmInitData, null);
                    post(id, new Runnable() {
                        @Override
                        public void run() {
                            onReady();
                        }
                    });
                } catch (final Exception e) {
                    post(id, new Runnable() {
                        @Override
                        public void run() {
                            fail(new h_2(1, new com.google.android.exoplayer2.d.f.a_2(e)));
                        }
                    });
                }
            }
        }, "ExoPlayer:Drm").start();
    }

    private void selectTracks() {
        if (stream == null) {
            return;
        }
        v[] rendererGroups = new v[RENDERERS.length];
        for (int renderer = 0; renderer < RENDERERS.length; renderer++) {
            List<u> groups = new ArrayList<>();
            for (u group : stream.groups) {
                if (group.trackType == RENDERERS[renderer]) {
                    groups.add(group);
                }
            }
            rendererGroups[renderer] = new v(groups);
        }
        com.google.android.exoplayer2.j.g newSelections = trackSelector.select(rendererGroups, new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTracks();
                    }
                });
            }
        });
        if (newSelections.equals(selections)) {
            return;
        }
        selections = newSelections;
        v all = new v(stream.groups);
        for (y.b_2 listener : listeners) {
            listener.a(all, newSelections);
        }
        com.google.android.exoplayer2.j.f video = newSelections.a(0);
        if (state == 3 && video != null) {
            reportVideoFormat(video.f().a(0));
        }
    }

    private void reportVideoFormat(n format) {
        for (com.google.android.exoplayer2.m.h listener : videoListeners) {
            listener.a(format);
            listener.a(format.k, format.l, 0, 1f);
        }
        if (source.eventListener != null) {
            source.eventListener.b(0, null, new com.google.android.exoplayer2.h.o.c_2(1, 2, format, 1, null, o(), TIME_UNSET));
        }
    }

    private void onReady() {
        clockMs = SystemClock.elapsedRealtime();
        setState(3);
        com.google.android.exoplayer2.j.f video = selections == null ? null : selections.a(0);
        if (video != null) {
            for (com.google.android.exoplayer2.m.h listener : videoListeners) {
                listener.a(new com.google.android.exoplayer2.c.d_2());
            }
            reportVideoFormat(video.f().a(0));
            for (com.google.android.exoplayer2.m.h listener : videoListeners) {
                listener.a((Surface) null);
            }
        }
        // The media source's listener hears the audio track's format too, as it hears each track's.
        com.google.android.exoplayer2.j.f audio = selections == null ? null : selections.a(1);
        if (audio != null && source.eventListener != null) {
            source.eventListener.b(0, null, new com.google.android.exoplayer2.h.o.c_2(1, 1, audio.f().a(0), 1, null, o(), TIME_UNSET));
        }
    }

    private void fail(h_2 error) {
        positionMs = o();
        loadId++;
        handler.removeCallbacks(endOfStream);
        for (y.b_2 listener : listeners) {
            listener.a(error);
        }
        setState(1);
    }

    private void setState(int newState) {
        handler.removeCallbacks(endOfStream);
        boolean changed = state != newState;
        state = newState;
        scheduleEnd();
        if (changed) {
            for (y.b_2 listener : listeners) {
                listener.a(playWhenReady, state);
            }
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfStream);
        long duration = n();
        if (state == 3 && playWhenReady && stream != null && !stream.dynamic && duration != TIME_UNSET) {
            handler.postDelayed(endOfStream, (long) (Math.max(0, duration - o()) / parameters.b));
        }
    }

    /** Sets play-when-ready: the position runs only while playing in the ready state. */
    public void a(boolean play) {
        if (play == playWhenReady) {
            return;
        }
        positionMs = o();
        clockMs = SystemClock.elapsedRealtime();
        playWhenReady = play;
        scheduleEnd();
        for (y.b_2 listener : listeners) {
            listener.a(playWhenReady, state);
        }
    }

    /** Seeks to a position in milliseconds, within the window when its duration is known. */
    public void a(long position) {
        long duration = n();
        positionMs = Math.max(0, duration != TIME_UNSET && stream != null && !stream.dynamic ? Math.min(position, duration) : position);
        clockMs = SystemClock.elapsedRealtime();
        positionSet = true;
        if (state == 4) {
            setState(3);
        }
        scheduleEnd();
        for (y.b_2 listener : listeners) {
            listener.b_(1);
            listener.a();
        }
    }

    public int b(int rendererIndex) {
        // Only three renderer indices exist here, so index 3 or above throws
        // ArrayIndexOutOfBoundsException. A SimpleExoPlayer built with the default renderers
        // factory also has a metadata renderer.
        return RENDERERS[rendererIndex];
    }

    public int c() {
        return state;
    }

    /** Stops; with reset the timeline and tracks are dropped too. */
    public void c(boolean reset) {
        positionMs = o();
        loadId++;
        if (reset) {
            stream = null;
            selections = null;
            positionMs = 0;
        }
        setState(1);
    }

    public boolean e() {
        return playWhenReady;
    }

    public long n() {
        return stream == null ? TIME_UNSET : stream.durationMs;
    }

    public long o() {
        if (state == 3 && playWhenReady) {
            long position = positionMs + (long) ((SystemClock.elapsedRealtime() - clockMs) * parameters.b);
            long duration = n();
            return stream != null && !stream.dynamic && duration != TIME_UNSET ? Math.min(position, duration) : position;
        }
        return positionMs;
    }

    /** Buffered position: the stand-in holds the whole window once it is ready. */
    public long p() {
        return state >= 3 && n() != TIME_UNSET ? n() : o();
    }

    public int q() {
        long duration = n();
        return duration == TIME_UNSET || duration == 0 ? 0 : (int) (p() * 100 / duration);
    }

    public boolean r() {
        return stream != null && stream.dynamic;
    }

    public void A() {
        c(false);
    }

    public void i() {
        // Release here only stops the player and drops its listeners, so it can still be prepared
        // again afterwards. ExoPlayer's released player must not be used.
        A();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        videoListeners.clear();
    }
}
