package com.zenlarix.android.tv.cview.exoplayer;

import com.zenlarix.android.tv.cview.player.NamedItem;

/**
 * A name match is case-insensitive, because the constructor stores category and name in lower
 * case. getName returns the category and getCode returns the name.
 */
class SubtitleTrackInfo extends TrackIndex implements NamedItem {

  /**
   * Category and name are always stored in lower case; setName keeps that rule.
   */
  private String category;
  private String name;

  SubtitleTrackInfo(int groupIndex, int trackIndex, String category, String name) {
    super(groupIndex, trackIndex);
    // toLowerCase uses the default locale, and a null category or name throws here.
    this.category = category.toLowerCase();
    this.name = name.toLowerCase();
  }

  SubtitleTrackInfo(String category, String name) {
    // Group and track indexes of -1 mark a key that has no track.
    this(-1, -1, category, name);
  }

  @Override
  public String getName() {
    return category;
  }

  /**
   * This stores the name in lower case, as the constructor does.
   */
  public void setName(String name) {
    this.name = name.toLowerCase();
  }

  @Override
  public String getCode() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {

    if (null == obj) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Equality compares against any NamedItem, not just SubtitleTrackInfo, and the indexes are
    // ignored; hashCode matches it.
    if (!(obj instanceof NamedItem)) {
      return false;
    }

    NamedItem namedItem = (NamedItem) obj;

    // The other item's name and code are compared as given, so they must already be lower case to
    // match.
    return (this.category.equals(namedItem.getName())
            && this.name.equals(namedItem.getCode()));
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals. For example, a category hash of 10 and a name hash
    // of 5 give 31 * 10 + 5 = 315.
    return 31 * category.hashCode() + name.hashCode();
  }

  @Override
  public String toString() {
    // The key constructor prints "{media track: -1/-1 - category, name}".
    return "{" + super.toString()
            + " - " + category
            + ", " + name
            + "}";
  }
}
