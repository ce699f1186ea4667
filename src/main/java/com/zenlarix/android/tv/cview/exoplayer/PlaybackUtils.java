/*
 * Static helpers for playback setup: choosing a content type for a source URI, mapping a DRM
 * scheme to a UUID and reading the clock in whole seconds. A URI with an _SR_ or _RB_ marker has
 * the Base64 part after the marker decoded before aa.b is called. The original URI is used instead
 * when no marker is found or decoding fails.
 */
package com.zenlarix.android.tv.cview.exoplayer;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.l.aa;
import com.zenlarix.android.tv.cview.drm.license.DrmScheme;

import java.util.UUID;

public class PlaybackUtils {

    private static final String TAG = PlaybackUtils.class.toString();

    private static int inferContentType(Uri uri) {

        Uri path = decodeBpkUri(uri);
        if (null == path) {
            path = uri; // BPK not used, decode using original.
        }
        return aa.b(path);
    }
    
    /**
     * Only sourceUri is checked for null or empty, but the result is computed from originalUri.
     * originalUri must be non-null, because decodeBpkUri calls toString on it.
     */
    public static int determinePlaybackType(Uri sourceUri, Uri originalUri) {

        if (null == sourceUri || TextUtils.isEmpty(sourceUri.toString())) {
            Log.e(TAG, "determinePlaybackType(): sourceUri is empty!");
            // 3 = unknown content type
            return 3;
        }
        return inferContentType(originalUri);
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000l;
    }

    /**
     * Any scheme other than the three listed leaves typeString null, and that null is passed to
     * aa.j as it is.
     */
    public static UUID getDrmUuid(DrmScheme drmScheme) {
        String typeString = null;
        switch (drmScheme) {
            case WIDEVINE:
                typeString = "widevine";
                break;
            case PLAYREADY:
                typeString = "playready";
                break;
            case FAIRPLAY:
                typeString = "fairplay";
                break;
        }
        return aa.j(typeString);
    }

    /**
     * Returns the URI unchanged for an _NPVR350_ marker, and null when no marker is found or
     * decoding fails. Otherwise it returns the prefix up to and including the marker, plus the
     * decoded text up to any '#'. The last occurrence of a marker is the one used.
     */
    private static Uri decodeBpkUri(Uri uri) {
        String uriString = uri.toString();

        Log.d(TAG, "tryToDecodeBpkUri(): trying to decode URI: " + uriString);

        Uri result = uri;

        int index = uriString.lastIndexOf("_NPVR350_");
        boolean doDecode = true;
        if (index == -1) {
            index = uriString.lastIndexOf("_SR_");
            if (index == -1) {
                index = uriString.lastIndexOf("_RB_");
                if (index == -1) {
                    doDecode = false;
                    Log.d(TAG, "tryToDecodeBpkUri(): BPK markers not found, not decoding & returning null");
                    result = null;
                }
            }
        } else {
            // NPVR350 URIs are returned unchanged
            doDecode = false;
        }

        if (doDecode) {
            // Moving past the four characters of _SR_ or _RB_ keeps the marker in the prefix. Only
            // the text after it, cut at the first '?', is decoded.
            index = index + 4;
            String uriStart = uriString.substring(0, index);
            String uriEnd = uriString.substring(index).split("\\?")[0];

            try {
                byte[] plain = Base64.decode(uriEnd, Base64.DEFAULT);
                // The bytes become text in the platform's default charset.
                String decodedUri = new String(plain);
                Log.d(TAG, "tryToDecodeBpkUri(): returning decoded URI: " + decodedUri);
                result = Uri.parse(uriStart + decodedUri.split("#")[0]);
            }
            catch (IllegalArgumentException | IllegalStateException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "tryToDecodeBpkUri(): unable to decode URI, returning null");
                result = null;
            }
        }
        return result;
    }

}
