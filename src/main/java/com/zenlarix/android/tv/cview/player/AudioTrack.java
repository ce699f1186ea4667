package com.zenlarix.android.tv.cview.player;

/**
 * Audio track of the stream, as the player lists it and the web UI selects it.
 */
public interface AudioTrack {
    String getLanguage();

    String getType();

    String getCodec();
}
