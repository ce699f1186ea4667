// Stand-in for ExoPlayer 2.8's ui.SubtitleView, not served by any registry: keeps the caption text size.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

public class SubtitleView extends View {
    private float fractionalTextSize = 0.0533f;

    public SubtitleView(Context context) {
        super(context);
    }

    public void setFractionalTextSize(float size) {
        fractionalTextSize = size;
        invalidate();
    }
}
