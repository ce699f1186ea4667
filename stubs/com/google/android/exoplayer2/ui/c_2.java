// Stand-in for ExoPlayer 2.8's PlayerView (obfuscated "ui.c_2"), not served by any registry: a frame holding
// the subtitle view; it shows no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.af;

public class c_2 extends FrameLayout {
    private final SubtitleView subtitleView;
    private af player;

    public c_2(Context context) {
        this(context, null);
    }

    public c_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(af player) {
        // Only stored; ExoPlayer's view binds its surface and listeners.
        this.player = player;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }
}
