// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: Player.
package com.google.android.exoplayer2;

public interface y {
    /** Player.EventListener. */
    interface b_2 {
        void a(ag timeline, Object manifest, int reason);
        void a(com.google.android.exoplayer2.h.v trackGroups, com.google.android.exoplayer2.j.g selections);
        void a(boolean isLoading);
        void a(boolean playWhenReady, int playbackState);
        void b_(int reason);
        void b(int repeatMode);
        void b(boolean shuffle);
        void a(h_2 error);
        void a(w parameters);
        void a();
    }
}
