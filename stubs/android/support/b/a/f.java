/*
 * Stand-in for the support library's TV provider contract (TvContractCompat, under the name the app
 * uses; the library is not served by any registry). It hands on to android.media.tv.TvContract.
 */
package android.support.b.a;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class f {

    /** buildChannelUri */
    public static Uri a(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    /** requestChannelBrowsable */
    public static void a(Context context, long channelId) {
        TvContract.requestChannelBrowsable(context, channelId);
    }

    /** buildPreviewProgramUri */
    public static Uri b(long programId) {
        return TvContract.buildPreviewProgramUri(programId);
    }

    /** buildWatchNextProgramUri */
    public static Uri c(long programId) {
        return TvContract.buildWatchNextProgramUri(programId);
    }

    /** Channels */
    public static final class b_2 {
        public static final Uri a = TvContract.Channels.CONTENT_URI;
    }

    /** PreviewPrograms */
    public static final class c_2 {
        public static final Uri a = TvContract.PreviewPrograms.CONTENT_URI;
    }

    /** WatchNextPrograms */
    public static final class d_2 {
        public static final Uri a = TvContract.WatchNextPrograms.CONTENT_URI;
    }
}
