/*
 * Picks one of two resolver kinds from the config value "NXPAL"/"BPKClientType": exactly "BPK"
 * selects the BPK resolver, and any other value selects the redirect resolver. initialize,
 * uninitialize and create each read the value again. If it changes between calls, the created
 * resolver's worker thread may not exist and its getUrl only logs.
 */
package com.zenlarix.android.tv.cview.playback.cdn;

import android.util.Log;

import com.google.android.exoplayer2.af;
import com.zenlarix.android.tv.cview.storage.AppConfig;

public class CdnResolverFactory {

    private static final String TAG = CdnResolverFactory.class.toString();

    public static void initialize() {
        Log.d(TAG, "initialize");
        if (getClientType().equals("BPK")) {
            BpkCdnResolver.initialize();
        } else {
            RedirectCdnResolver.initialize();
        }
    }

    public static void uninitialize() {
        Log.d(TAG, "uninitialize");
        if (getClientType().equals("BPK")) {
            BpkCdnResolver.uninitialize();
        } else {
            RedirectCdnResolver.uninitialize();
        }
    }

    public static CdnResolver create(af exoPlayer, String cdnPrefix) {

        if (getClientType().equals("BPK")) {
            return new BpkCdnResolver(exoPlayer, cdnPrefix);
        } else {
            return new RedirectCdnResolver(cdnPrefix);
        }
    }

    private static String getClientType() {
        // The comparison is exact and case-sensitive, so "bpk" selects the redirect resolver.
        return AppConfig.getInstance().getConfig("NXPAL", "BPKClientType");
    }
}
