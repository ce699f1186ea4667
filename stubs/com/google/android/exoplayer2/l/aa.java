// Stand-in for ExoPlayer 2.8's Util (obfuscated "l.aa"), not served by any registry.
package com.google.android.exoplayer2.l;

import android.net.Uri;

import java.util.UUID;

public final class aa {
    /** Content type from the path: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other. */
    public static int b(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        if (path.endsWith(".mpd")) {
            return 0;
        } else if (path.endsWith(".m3u8")) {
            return 2;
        } else if (path.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
            return 1;
        }
        return 3;
    }

    /** DRM scheme UUID for "widevine", "playready", "clearkey" or a UUID string; else null. */
    public static UUID j(String drmScheme) {
        if (drmScheme == null) {
            return null;
        }
        // Lower-cases in the default locale, where ExoPlayer uses Locale.US, so results can differ
        // under a Turkish locale.
        switch (drmScheme.toLowerCase()) {
            case "widevine":
                return new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            case "playready":
                return new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);
            case "clearkey":
                return new UUID(0xE2719D58A985B3C9L, 0x781AB030AF78D30EL);
            default:
                try {
                    return UUID.fromString(drmScheme);
                } catch (IllegalArgumentException e) {
                    return null;
                }
        }
    }
}
