/*
 * Keeps user preferences in the private preferences file UserSettings through static getters and
 * setters. They cover launch time, the add-frame action, onion-skin options, export choices, a
 * Google account name and color presets. The preferences object is fetched once and kept in a
 * static field, and only the add-frame action also has its value cached. Setters either commit,
 * which writes before returning, or apply, which writes in the background. Each getter returns a
 * fixed default, or one passed in by the caller, when the key is absent.
 */
package com.video.animation.maker.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.video.animation.maker.App;

public class UserSettings {

    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs(){
        if (prefs == null){
            prefs = App.getAppContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static String getSettingsDump(){
        // Returns the Map toString of every stored key and value, for example {onion_step=2,
        // watermark_enabled=false}.
        return getPrefs().getAll().toString();
    }

    public static long getLaunchTime() {
        SharedPreferences prefs = getPrefs();
        return prefs.getLong("launch_time", 0);
    }

    public static void setLaunchTime(long launchTime) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("launch_time", launchTime);
        // commit writes synchronously, and its boolean result is ignored here.
        editor.commit();
    }

    public static void setAddFrameAction(int action){
        // Updates the cache before writing, so getAddFrameAction returns the new value even if the
        // commit fails.
        cachedAddFrameAction = action;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("add_frame_action", action);
        editor.commit();
    }

    /**
     * -1 marks an empty cache. Storing -1 as an action leaves it empty, so every later get rereads
     * the file.
     */
    private static int cachedAddFrameAction = -1;

    public static int getAddFrameAction(){
        if(-1 == cachedAddFrameAction) {
            SharedPreferences prefs = getPrefs();
            // Defaults to 0 when nothing is stored.
            cachedAddFrameAction = prefs.getInt("add_frame_action", 0);
        }
        return cachedAddFrameAction;
    }

    public static void setOnionEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("onion_enabled", enabled);
        editor.apply();
    }

    /**
     * Both counts go through one editor, so they are applied together.
     */
    public static void setOnionCounts(int beforeCount, int afterCount) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("onion_count_before", beforeCount);
        editor.putInt("onion_count_after", afterCount);
        editor.apply();
    }

    /**
     * Start and end alpha are stored under separate keys and read back by getOnionAlphaBefore as
     * {start, end}.
     */
    public static void setOnionAlphaBefore(float startAlpha, float endAlpha) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat("onion_alpha_before_start", startAlpha);
        editor.putFloat("onion_alpha_before_end", endAlpha);
        editor.apply();
    }

    public static void setOnionAlphaAfter(float startAlpha, float endAlpha) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat("onion_alpha_after_start", startAlpha);
        editor.putFloat("onion_alpha_after_end", endAlpha);
        editor.apply();
    }

    public static void setOnionStep(int step) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("onion_step", step);
        editor.apply();
    }

    public static boolean isOnionEnabled(boolean byDefault) {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean("onion_enabled", byDefault);
    }

    public static int getOnionStep() {
        SharedPreferences prefs = getPrefs();
        // Defaults are step 1 here, and one frame before and none after in the two count getters
        // that follow.
        return prefs.getInt("onion_step", 1);
    }

    public static int getOnionCountBefore() {
        SharedPreferences prefs = getPrefs();
        return prefs.getInt("onion_count_before", 1);
    }

    public static int getOnionCountAfter() {
        SharedPreferences prefs = getPrefs();
        return prefs.getInt("onion_count_after", 0);
    }

    public static float[] getOnionAlphaBefore() {
        SharedPreferences prefs = getPrefs();
        // Without stored values this returns {0.2, 0.6}; getOnionAlphaAfter uses the same
        // defaults.
        float startAlpha = prefs.getFloat("onion_alpha_before_start", 0.2f);
        float endAlpha = prefs.getFloat("onion_alpha_before_end", 0.6f);
        return new float[]{startAlpha, endAlpha};
    }

    public static float[] getOnionAlphaAfter() {
        SharedPreferences prefs = getPrefs();
        float startAlpha = prefs.getFloat("onion_alpha_after_start", 0.2f);
        float endAlpha = prefs.getFloat("onion_alpha_after_end", 0.6f);
        return new float[]{startAlpha, endAlpha};
    }

    public static boolean isSupportUsShown() {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean("support_us_shown", false);
    }

    public static void setSupportUsShown(boolean shown) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("support_us_shown", shown);
        editor.commit();
    }

    public static void setWatermarkEnabled(boolean enabled){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("watermark_enabled", enabled);
        editor.commit();
    }

    public static boolean isWatermarkEnabled(){
        SharedPreferences prefs = getPrefs();
        // The watermark defaults to on until a value is written.
        return prefs.getBoolean("watermark_enabled", true);
    }

    public static void setBuildTransparentBg(boolean transparent){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("build_transparent_bg_enabled", transparent);
        editor.commit();
    }

    public static boolean isBuildTransparentBg(boolean byDefault){
        SharedPreferences prefs = getPrefs();
        // The caller-supplied default is returned only while the key is absent.
        return prefs.getBoolean("build_transparent_bg_enabled", byDefault);
    }

    public static void setLastUsedBuildFormatId(int formatId){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_used_build_format_id", formatId);
        editor.commit();
    }

    public static int getLastUsedBuildFormatId(int byDefault){
        SharedPreferences prefs = getPrefs();
        return prefs.getInt("last_used_build_format_id", byDefault);
    }

    public static void setGoogleAccountName(String accountName) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("google_account_name", accountName);
        editor.commit();
    }

    public static String getGoogleAccountName() {
        SharedPreferences prefs = getPrefs();
        // null means no account has been saved; AccountSyncHelper treats that as having no
        // account.
        return prefs.getString("google_account_name", null);
    }

    public static void setUserColorPresetsState(String userColorPresetsState) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("user_color_presets_state", userColorPresetsState);
        editor.commit();
    }

    public static String getUserColorPresetsState() {
        SharedPreferences prefs = getPrefs();
        // Returns null when no presets state has been saved.
        return prefs.getString("user_color_presets_state", null);
    }

}
