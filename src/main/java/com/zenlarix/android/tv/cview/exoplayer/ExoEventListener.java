/*
 * Adapts ExoPlayer library callbacks to the owning ExoTvPlayer. The class implements three library
 * interfaces, and the library calls into it. Eight of the callbacks pass a narrowed set of their
 * arguments to a matching owner method, and every other callback has an empty body. No state is
 * kept besides the owner, so events reach the owner in the order and on the thread the library
 * delivers them.
 */
package com.zenlarix.android.tv.cview.exoplayer;

import android.view.Surface;

import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.h.o;
import com.google.android.exoplayer2.h.v;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.w;
import com.google.android.exoplayer2.y;

import java.io.IOException;

public class ExoEventListener implements o, com.google.android.exoplayer2.m.h, y.b_2 {

    /**
     * Set only by the package-private constructor, so listeners are created from within this
     * package.
     */
    final ExoTvPlayer owner;

    ExoEventListener(ExoTvPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(int width, int height, int rotationDegrees, float pixelRatio) {
        owner.onVideoSizeChanged(width, height);
    }

    @Override
    public void a(w playbackParameters) {

    }

    @Override
    public void a(Surface surface) {
        owner.onRenderedFirstFrame();
    }

    @Override
    public void a(ag timeline, Object manifest, int reason) {
        owner.onTimelineChanged(timeline, manifest);
    }

    @Override
    public void a(v trackGroups, com.google.android.exoplayer2.j.g trackSelections) {
        owner.onTracksChanged(trackSelections);
    }

    @Override
    public void a(boolean isLoading) {

    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        owner.onPlayerStateChanged(playbackState);
    }

    @Override
    public void b_(int reason) {

    }

    @Override
    public void a(h_2 error) {
        owner.onPlayerError(error);
    }

    @Override
    public void b(int repeatMode) {

    }

    @Override
    public void b(boolean enabled) {

    }

    @Override
    public void a(int windowIndex, com.google.android.exoplayer2.h.n.a_2 mediaPeriodId,
                  o.b_2 loadEventInfo, o.c_2 mediaLoadData) {
    }

    @Override
    public void a(int windowIndex, com.google.android.exoplayer2.h.n.a_2 mediaPeriodId,
                  o.c_2 mediaLoadData) {
    }

    @Override
    public void c(int windowIndex, com.google.android.exoplayer2.h.n.a_2 mediaPeriodId,
                  o.b_2 loadEventInfo, o.c_2 mediaLoadData) {
    }

    /**
     * Of the callbacks that take a window index and a media period id, this is the one that
     * reaches the owner, and only with the media load data.
     */
    @Override
    public void b(int windowIndex,
                  com.google.android.exoplayer2.h.n.a_2 mediaPeriodId, o.b_2 loadEventInfo,
                  o.c_2 mediaLoadData) {
        owner.onLoadCompleted(mediaLoadData);
    }

    @Override
    public void a(int windowIndex,
                  com.google.android.exoplayer2.h.n.a_2 mediaPeriodId, o.b_2 loadEventInfo,
                  o.c_2 mediaLoadData, IOException error,
                  boolean wasCanceled) {
    }

    @Override
    public void b(int windowIndex,
                  com.google.android.exoplayer2.h.n.a_2 mediaPeriodId, o.c_2 mediaLoadData) {

    }

    @Override
    public void a(int windowIndex,
                  com.google.android.exoplayer2.h.n.a_2 mediaPeriodId) {

    }

    @Override
    public void b(int windowIndex,
                  com.google.android.exoplayer2.h.n.a_2 mediaPeriodId) {

    }

    @Override
    public void c(int windowIndex,
                  com.google.android.exoplayer2.h.n.a_2 mediaPeriodId) {

    }

    @Override
    public void a(int droppedFrames, long elapsedMs) {

    }

    @Override
    public void a(com.google.android.exoplayer2.n format) {
    }

    @Override
    public void a(String decoderName, long initializedTimestampMs,
                  long initializationDurationMs) {

    }

    /**
     * The decoder counters are ignored; the call reaches the owner as onVideoEnabled with no
     * arguments.
     */
    @Override
    public void a(com.google.android.exoplayer2.c.d_2 decoderCounters) {
        owner.onVideoEnabled();
    }

    @Override
    public void b(com.google.android.exoplayer2.c.d_2 decoderCounters) {

    }
}
