// Stand-in for TvContractCompat of com.android.support:support-tv-provider (obfuscated
// "android.support.b.a.f"), not served by any registry: delegates to android.media.tv.TvContract.
package android.support.b.a;

import android.media.tv.TvContract;
import android.net.Uri;

public final class f {
    public static Uri a(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    /** Channels. */
    public static final class b_2 {
        public static final Uri a = TvContract.Channels.CONTENT_URI;
    }
}
