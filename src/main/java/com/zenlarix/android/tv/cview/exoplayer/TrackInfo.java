package com.zenlarix.android.tv.cview.exoplayer;

import com.zenlarix.android.tv.cview.player.AudioTrack;

/**
 * Holds values lower-cased so equals matches regardless of case. The type is the label and the
 * codec the kind.
 */
public class TrackInfo extends TrackIndex implements AudioTrack {

    private String language;
    private String label;
    private String kind;

    /**
     * -1 group and track indexes mark an unknown track.
     */
    public TrackInfo() {
        this(-1, -1, "", "", "");
    }

    /**
     * Null language, label or kind throws from toLowerCase.
     */
    public TrackInfo(int groupIndex, int trackIndex, String language, String label, String kind) {
        super(groupIndex, trackIndex);
        this.language = language.toLowerCase();
        this.label = label.toLowerCase();
        this.kind = kind.toLowerCase();
    }

    @Override
    public String getLanguage() {
        return language;
    }

    /**
     * Stores the label as given, without lower-casing, so a mixed-case label set here no longer
     * matches one built by the constructor.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getType() {
        return label;
    }

    @Override
    public String getCodec() {
        return kind;
    }

    /**
     * Compares only language, label and kind, not indexes, against any AudioTrack. hashCode is
     * not overridden, so hash-based collections do not follow this equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (!(obj instanceof AudioTrack)) {
            return false;
        }
        AudioTrack that = (AudioTrack) obj;
        return language.equals(that.getLanguage()) && label.equals(that.getType()) && kind.equals(that.getCodec());
    }

    @Override
    public String toString() {
        return "{" + super.toString() + " - " + language + ", " + label + ", " + kind + "}";
    }
}
