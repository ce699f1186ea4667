// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: DefaultRenderersFactory; this stand-in renders nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public final class g_2 {
    public g_2(Context context) {
    }
}
