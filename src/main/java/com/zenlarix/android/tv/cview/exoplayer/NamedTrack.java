package com.zenlarix.android.tv.cview.exoplayer;

import com.zenlarix.android.tv.cview.player.Selectable;

import java.util.Objects;

class NamedTrack extends TrackSize implements Selectable {

    private String name;

    NamedTrack(int width, int height, String name) {
        super(width, height);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Two tracks are the same when their names match, both null included; size is ignored.
     */
    @Override
    public boolean isSameAs(Selectable obj) {
        return this == obj ||
                obj != null && Objects.equals(name, obj.getName());
    }
}
