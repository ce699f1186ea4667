// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: DefaultDrmSessionManager.EventListener.
package com.google.android.exoplayer2.d;

public interface c_2 {
    void d();

    void a(Exception e);

    void e();

    void f();
}
