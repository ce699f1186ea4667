// Stand-in for ExoPlayer 2.8's HlsManifest (obfuscated "h.d.g"), not served by any registry: b is the media
// playlist, whose k tells whether it carries EXT-X-PROGRAM-DATE-TIME.
package com.google.android.exoplayer2.h.d;

public final class g {
    public final MediaPlaylist b;

    public g(boolean hasProgramDateTime) {
        b = new MediaPlaylist(hasProgramDateTime);
    }

    public static final class MediaPlaylist {
        public final boolean k;

        MediaPlaylist(boolean hasProgramDateTime) {
            k = hasProgramDateTime;
        }
    }
}
