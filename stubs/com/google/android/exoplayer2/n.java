// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: Format (one track of the stream).
package com.google.android.exoplayer2;

public final class n {
    /**
     * Settable here; ExoPlayer's are final.
     */
    public String a;
    public int b = -1;
    public String c;
    public String f;
    public int k = -1;
    public int l = -1;
    public float m = -1;
    public int t = -1;
    public String y;
    public int z = -1;

    @Override
    public String toString() {
        return "Format(" + a + ", " + f + ", " + c + ", " + b + ", " + k + "x" + l + ", " + y + ")";
    }
}
