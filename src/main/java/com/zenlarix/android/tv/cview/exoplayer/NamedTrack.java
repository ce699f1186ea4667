package com.zenlarix.android.tv.cview.exoplayer;

import com.zenlarix.android.tv.cview.player.Selectable;

import java.util.Objects;

class NamedTrack extends TrackIndex implements Selectable {

    private String name;

    NamedTrack(int groupIndex, int trackIndex, String name) {
        super(groupIndex, trackIndex);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Two tracks are the same when their names match, both null included; indexes are ignored.
     */
    @Override
    public boolean isSameAs(Selectable obj) {
        return this == obj ||
                obj != null && Objects.equals(name, obj.getName());
    }
}
