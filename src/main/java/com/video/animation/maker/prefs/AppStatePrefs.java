/*
 * Reads and writes app-wide state in the shared preferences file app_state: the last stored
 * version, a first-run time stamp, coach-mark visibility and a demo-project flag. Coach-mark
 * values go through a static cache that is loaded from the file on first use and then updated
 * alongside every write. The other values are read from the file on each call. The file is opened
 * with MODE_MULTI_PROCESS, but the cache is never reloaded, so changes made to the file from
 * elsewhere after the first load are not seen.
 */
package com.video.animation.maker.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.video.animation.maker.App;

import java.util.HashSet;
import java.util.Set;

public class AppStatePrefs {

  public static SharedPreferences getPrefs() {
    return App.getAppContext().getSharedPreferences("app_state", Context.MODE_MULTI_PROCESS);
  }

  public static int getLastStoredVersion() {
    SharedPreferences prefs = getPrefs();
    // Returns 0 when no version has been stored yet.
    return prefs.getInt("app_last_stored_version", 0);
  }

  public static void setLastStoredVersion(int version) {
    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("app_last_stored_version", version);
    editor.apply();
  }

  public static void markFirstRun() {
    SharedPreferences.Editor editor = getPrefs().edit();
    // Stores wall-clock milliseconds at the time of the call; a later call overwrites the earlier
    // stamp.
    editor.putLong("app_first_run_time_stamp", System.currentTimeMillis());
    editor.apply();
  }

  /* coach marks */

  private static final class CoachMarksState {
    Set<String> shownCoachMarks;
    boolean coachMarksEnabled;
  }

  private static CoachMarksState state;

  /**
   * Loads lazily, and the first call reads both keys, with enabled defaulting to true. The stored
   * set is copied because the set returned by getStringSet must not be modified. A missing set
   * stays null, which means no mark has been shown.
   */
  private static CoachMarksState getState() {
    if (state == null) {
      state = new CoachMarksState();
      SharedPreferences prefs = getPrefs();
      state.coachMarksEnabled = prefs.getBoolean("coach_marks_show_enabled", true);
      Set<String> shownCoachMarks = prefs.getStringSet("coach_marks_shown", null);
      if (shownCoachMarks != null) {
        state.shownCoachMarks = new HashSet<>();
        state.shownCoachMarks.addAll(shownCoachMarks);
      } else {
        state.shownCoachMarks = null;
      }
    }
    return state;
  }

  public static boolean isCoachMarksEnabled() {
    return getState().coachMarksEnabled;
  }

  public static void setCoachMarksEnabled(boolean value) {
    // Writes only when the value actually changes, keeping the cache and the file in step.
    if (value != getState().coachMarksEnabled) {
      getState().coachMarksEnabled = value;
      SharedPreferences prefs = getPrefs();
      prefs.edit().putBoolean("coach_marks_show_enabled", value).apply();
    }
  }

  public static boolean shouldShowCoachMark(int coachMarkId) {
    if (!isCoachMarksEnabled()) {
      return false;
    }
    Set<String> shownCoachMarks = getState().shownCoachMarks;
    // Ids are compared as decimal strings, so id 7 matches the stored entry "7".
    return shownCoachMarks == null || !shownCoachMarks.contains("" + coachMarkId);
  }

  public static void markCoachMarkShown(int coachMarkId) {
    // A new set is handed to the editor, so the cached set, which is edited in place, is never the
    // same instance as the one stored in preferences.
    Set<String> shownCoachMarks = new HashSet<>();

    Set<String> storedCoachMarks = getState().shownCoachMarks;
    if (storedCoachMarks != null) {
      storedCoachMarks.add("" + coachMarkId);
      shownCoachMarks.addAll(storedCoachMarks);
    } else {
      shownCoachMarks.add("" + coachMarkId);
      getState().shownCoachMarks = new HashSet<>(shownCoachMarks);
    }

    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putStringSet("coach_marks_shown", shownCoachMarks);
    editor.apply();
  }

  public static void resetCoachMarks() {
    // Resets the cache to its defaults and removes both keys, so a later reload also falls back to
    // no marks shown and enabled true.
    getState().shownCoachMarks = null;
    getState().coachMarksEnabled = true;

    SharedPreferences.Editor editor = getPrefs().edit();
    editor.remove("coach_marks_shown");
    editor.remove("coach_marks_show_enabled");
    editor.apply();
  }

  /** demo project */

  public static void markDemoProjectImported() {
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putBoolean("demo_project_imported", true);
    editor.apply();
  }

  public static boolean isDemoProjectImported() {
    SharedPreferences prefs = getPrefs();
    // Stays false until markDemoProjectImported has run; no method here clears it.
    return prefs.getBoolean("demo_project_imported", false);
  }

}
