// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: DrmSessionManager.
package com.google.android.exoplayer2.d;

public interface g<T extends k> {
}
