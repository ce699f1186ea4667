/*
 * Stand-in for the support library's ChannelLogoUtils (under the name the app uses; the library is
 * not served by any registry): stores a channel's logo in the TV provider.
 */
package android.support.b.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.util.Log;

import java.io.OutputStream;

public final class c_2 {

    /** storeChannelLogo */
    public static boolean a(Context context, long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e("ChannelLogoUtils", "Failed to store the logo of channel " + channelId + ": " + e);
            return false;
        }
    }
}
