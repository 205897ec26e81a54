/*
 * Converts strings to bytes and back, both in UTF-8, so the two conversions always use the same
 * encoding.
 */
package edu.bellalia.dblab.itcomp.base;

import java.nio.charset.StandardCharsets;

public class Utils {

  public static byte[] getBytesFromString(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static String getStringFromBytes(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

}
