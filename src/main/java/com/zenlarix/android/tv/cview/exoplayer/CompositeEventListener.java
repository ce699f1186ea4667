/*
 * Fans each media-source event out to a list of listeners: every callback forwards its arguments
 * unchanged to each registered listener, in the order they were added. Any thread can change the
 * list through addListener and clearListeners, even while events are being delivered.
 */
package com.zenlarix.android.tv.cview.exoplayer;

import com.google.android.exoplayer2.h.n;
import com.google.android.exoplayer2.h.o;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used to send multiple listeners to ExoPlayer instance.
 */
class CompositeEventListener implements o {

    /**
     * CopyOnWriteArrayList lets each loop walk a snapshot, so adding or clearing during a dispatch
     * never throws ConcurrentModificationException; the change only shows from the next event.
     */
    private List<o> listeners = new CopyOnWriteArrayList<>();

    void clearListeners() {
        listeners.clear();
    }

    /**
     * There is no duplicate check, so adding the same listener twice makes it receive each event
     * twice.
     */
    void addListener(o listener) {
        listeners.add(listener);
    }

    @Override
    public void a(int windowIndex, n.a_2 mediaPeriodId) {
        // A listener that throws ends the loop, so the listeners after it miss that event; the
        // same holds in every forwarding method below.
        for (o listener : listeners) {
            listener.a(windowIndex, mediaPeriodId);
        }
    }

    @Override
    public void b(int windowIndex, n.a_2 mediaPeriodId) {
        for (o listener : listeners) {
            listener.b(windowIndex, mediaPeriodId);
        }
    }

    @Override
    public void b(int windowIndex, n.a_2 mediaPeriodId, b_2 loadEventInfo,
                  c_2 mediaLoadData) {
        for (o listener : listeners) {
            listener.b(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }
    }

    @Override
    public void c(int windowIndex, n.a_2 mediaPeriodId, b_2 loadEventInfo,
                  c_2 mediaLoadData) {
        for (o listener : listeners) {
            listener.c(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }
    }

    @Override
    public void c(int windowIndex, n.a_2 mediaPeriodId) {
        for (o listener : listeners) {
            listener.c(windowIndex, mediaPeriodId);
        }
    }

    @Override
    public void a(int windowIndex, n.a_2 mediaPeriodId, b_2 loadEventInfo,
                  c_2 mediaLoadData) {
        for (o listener : listeners) {
            listener.a(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }
    }

    @Override
    public void a(int windowIndex, n.a_2 mediaPeriodId, b_2 loadEventInfo,
                  c_2 mediaLoadData, IOException error, boolean wasCanceled) {
        for (o listener : listeners) {
            listener.a(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error,
                    wasCanceled);
        }
    }

    @Override
    public void a(int windowIndex, n.a_2 mediaPeriodId, c_2 mediaLoadData) {
        for (o listener : listeners) {
            listener.a(windowIndex, mediaPeriodId, mediaLoadData);
        }
    }

    @Override
    public void b(int windowIndex, n.a_2 mediaPeriodId, c_2 mediaLoadData) {
        for (o listener : listeners) {
            listener.b(windowIndex, mediaPeriodId, mediaLoadData);
        }
    }

}
