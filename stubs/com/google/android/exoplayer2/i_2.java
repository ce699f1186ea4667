// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: ExoPlayer.
package com.google.android.exoplayer2;

public interface i_2 extends y {
    void a(y.b_2 listener);

    int c();

    boolean e();

    long n();

    long o();

    boolean r();
}
