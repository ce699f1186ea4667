// Stand-in for ExoPlayer 2.8's BehindLiveWindowException (obfuscated "h.b_2"), not served by any registry.
package com.google.android.exoplayer2.h;

import java.io.IOException;

public final class b_2 extends IOException {
}
