// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: FrameworkMediaDrm.
package com.google.android.exoplayer2.d;

import java.util.UUID;

public final class l {
    final UUID uuid;

    private l(UUID uuid) {
        this.uuid = uuid;
    }

    public static l a(UUID uuid) throws p {
        // Only a null UUID is rejected; ExoPlayer fails on any scheme the device lacks.
        if (uuid == null) {
            throw new p("unsupported DRM scheme");
        }
        return new l(uuid);
    }
}
