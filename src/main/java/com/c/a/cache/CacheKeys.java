package com.c.a.cache;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CacheKeys {

  /**
   * For example, prefix "thumb" with a 320 by 240 spec gives "thumb_320x240". The comparator below
   * strips everything from the last underscore onward.
   */
  public static String buildKey(String prefix, ImageSize cacheSpec) {
    return new StringBuilder(prefix).append("_").append(cacheSpec.getWidth()).append("x")
        .append(cacheSpec.getHeight()).toString();
  }

  /** Orders keys by the part before their last underscore, ignoring the size suffix. */
  public static Comparator<String> keyComparator() {
    return new Comparator<String>() {
      @Override public int compare(String lhs, String rhs) {
        return comparePrefixes(lhs, rhs);
      }

      // Keys that differ only in size compare equal, so a TreeSet or TreeMap using this comparator
      // keeps one entry per prefix.
      public int comparePrefixes(String lhs, String rhs) {
        // Throws when a key has no underscore, because lastIndexOf returns -1.
        String prefixL = lhs.substring(0, lhs.lastIndexOf("_"));
        String prefixR = rhs.substring(0, rhs.lastIndexOf("_"));
        return prefixL.compareTo(prefixR);
      }
    };
  }

  public static void removeKeysWithPrefix(String keyPrefix, MemoryCache keyStore) {
    List<String> keysToRemove = new ArrayList<String>();
    for (String key : keyStore.keys()) {
      if (key.startsWith(keyPrefix)) {
        keysToRemove.add(key);
      }
    }

    // Removal runs after the scan, so the store is not changed while its keys are iterated.
    for (String key : keysToRemove) {
      keyStore.remove(key);
    }
  }
}
