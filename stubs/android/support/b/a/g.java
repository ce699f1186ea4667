/*
 * Stand-in for the support library's WatchNextProgram (under the name the app uses; the library is
 * not served by any registry): a Watch Next row.
 */
package android.support.b.a;

import android.content.ContentValues;
import android.media.tv.TvContract;

public final class g {
    private final ContentValues values;

    g(ContentValues values) {
        this.values = values;
    }

    /** toContentValues */
    public ContentValues a() {
        return new ContentValues(values);
    }

    /** WatchNextProgram.Builder */
    public static final class a_2 extends ProgramBuilder<a_2> {
        /** watch next type */
        public a_2 g(int watchNextType) {
            values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
            return this;
        }

        /** last engagement time */
        public a_2 a(long lastEngagementMillis) {
            values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, lastEngagementMillis);
            return this;
        }

        /** last playback position */
        public a_2 a(int lastPlaybackPositionMillis) {
            values.put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, lastPlaybackPositionMillis);
            return this;
        }

        /** build */
        public g a() {
            return new g(values);
        }
    }
}
