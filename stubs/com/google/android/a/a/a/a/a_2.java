/*
 * Stand-in for the Android TV companion library's Channel (under the name the app uses; the library
 * is not served by any registry): a preview channel row.
 */
package com.google.android.a.a.a.a;

import android.content.ContentValues;
import android.media.tv.TvContract;

public final class a_2 {
    private final ContentValues values;

    a_2(ContentValues values) {
        this.values = values;
    }

    /** toContentValues */
    public ContentValues b() {
        return new ContentValues(values);
    }

    /** Channel.Builder */
    public static final class a_3 {
        private final ContentValues values = new ContentValues();

        /** type */
        public a_3 a(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        /** display name */
        public a_3 b(String name) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name);
            return this;
        }

        /** description */
        public a_3 c(String description) {
            values.put(TvContract.Channels.COLUMN_DESCRIPTION, description);
            return this;
        }

        /** original network id */
        public a_3 a(int originalNetworkId) {
            values.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID, originalNetworkId);
            return this;
        }

        /** app link intent uri */
        public a_3 d(String appLinkIntentUri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, appLinkIntentUri);
            return this;
        }

        /** build */
        public a_2 a() {
            return new a_2(values);
        }
    }
}
