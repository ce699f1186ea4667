// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: PlaybackParameters.
package com.google.android.exoplayer2;

public final class w {
    public final float b;
    public final float c;

    /**
     * Accepts zero or negative values; ExoPlayer rejects them.
     */
    public w(float speed, float pitch) {
        b = speed;
        c = pitch;
    }
}
