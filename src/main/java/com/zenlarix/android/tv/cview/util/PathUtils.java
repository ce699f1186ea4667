/*
 * Joins path parts with the platform file separator, so ("a", "b") gives "a/b", and the trailing
 * variant gives "a/b/".
 */
package com.zenlarix.android.tv.cview.util;

import java.io.File;

public class PathUtils {

  public static String join(String... items) {
    return org.apache.commons.lang3.StringUtils.join(items, File.separator);
  }

  public static String joinWithTrailingSeparator(String... items) {
    return join(items) + File.separator;
  }
}
