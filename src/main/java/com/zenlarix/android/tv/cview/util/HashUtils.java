package com.zenlarix.android.tv.cview.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Very base hash utilities.
 */
public class HashUtils {

  private final static String tag = HashUtils.class.toString();

  /**
   * Calculate the MD5 hash of a string and return the result as hex string.
   *
   * @param str String to calculate the hash for.
   * @return 32 char hex string. On failure this function will return null.
   */
  public static String md5Hex(String str) {
    byte[] digest;

    try {
      MessageDigest m = MessageDigest.getInstance("MD5");
      // Each byte becomes two hex digits, so the result always has 32 characters; a null input
      // throws.
      digest = m.digest(str.getBytes("UTF-8"));
    } catch (NoSuchAlgorithmException e) {
      Log.e(tag, "MD5 not supported");
      return null;
    } catch (UnsupportedEncodingException e) {
      Log.e(tag, "UTF-8 not supported");
      return null;
    }

    StringBuilder hexString = new StringBuilder(digest.length * 2);
    for (byte aDigest : digest) {
      int val = aDigest & 0xFF;
      // Pads values below 16, so a byte of 5 gives "05" and not "5".
      if (val < 16) hexString.append('0');
      hexString.append(Integer.toHexString(val));
    }

    return hexString.toString();
  }

}
