/*
 * Stores a single unlock flag in the private preferences file app_features. isUnlocked reads false
 * until setUnlocked has written a value, and writes are applied asynchronously.
 */
package com.video.animation.maker.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.video.animation.maker.App;

public class UnlockerPrefs {

  public static SharedPreferences getPrefs() {
    return App.getAppContext().getSharedPreferences("app_features", Context.MODE_PRIVATE);
  }

  public static boolean isUnlocked() {
    return getPrefs().getBoolean("unlocker_enabled", false);
  }

  public static void setUnlocked(boolean enabled) {
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putBoolean("unlocker_enabled", enabled).apply();
  }

}
