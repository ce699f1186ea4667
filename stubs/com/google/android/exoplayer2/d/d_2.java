// Stand-in for ExoPlayer 2.8's DefaultDrmSessionManager (obfuscated "d.d_2"), not served by any
// registry: asks the app's MediaDrmCallback for a licence and reports the outcome to its listener.
package com.google.android.exoplayer2.d;

import android.os.Handler;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.HashMap;
import java.util.UUID;

public class d_2<T extends k> implements g<T> {
    private final UUID uuid;
    private final MediaDrmCallback callback;
    private Handler eventHandler;
    private c_2 eventListener;

    /**
     * mediaDrm and parameters are ignored here; ExoPlayer's manager uses them for its sessions and
     * key requests.
     */
    public d_2(UUID uuid, l mediaDrm, MediaDrmCallback callback, HashMap<String, String> parameters) {
        this.uuid = uuid;
        this.callback = callback;
    }

    public void a(Handler handler, c_2 listener) {
        eventHandler = handler;
        eventListener = listener;
    }

    /** Runs a key request for the stream's init data; called by the player off the main thread. */
    public byte[] requestKeys(byte[] initData, String licenseUrl) throws Exception {
        try {
            byte[] keys = callback.executeKeyRequest(uuid, new ExoMediaDrm.KeyRequest(initData, licenseUrl), licenseUrl);
            notifyListener(null);
            return keys;
        } catch (Exception e) {
            notifyListener(e);
            throw e;
        }
    }

    private void notifyListener(final Exception error) {
        if (eventHandler == null || eventListener == null) {
            return;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    eventListener.d();
                } else {
                    eventListener.a(error);
                }
            }
        });
    }
}
