/*
 * Kinds of content a player is told it plays, through setContentType or loadUrl.
 */
package com.zenlarix.android.tv.cview.player;

public enum ContentType {
    UNKNOWN,
    LIVE,
    PLTV,
    NPLTV,
    VOD,
    TRAILER,
    TSTV,
    RESTART,
    PVR,
    NPVR,
    AUDIO
}
