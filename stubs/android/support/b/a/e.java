/*
 * Stand-in for the support library's PreviewProgram (under the name the app uses; the library is not
 * served by any registry): a preview-channel program row.
 */
package android.support.b.a;

import android.content.ContentValues;
import android.media.tv.TvContract;

public final class e {
    private final ContentValues values;

    e(ContentValues values) {
        this.values = values;
    }

    /** toContentValues */
    public ContentValues a() {
        return new ContentValues(values);
    }

    /** PreviewProgram.Builder */
    public static final class a_2 extends ProgramBuilder<a_2> {
        /** channel id */
        public a_2 a(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        /** build */
        public e a() {
            return new e(values);
        }
    }
}
