/*
 * Stores the user's color presets and the active preset as one JSON string in UserSettings, and
 * reads them back. save writes an object with an "active_preset" object and a "presets" array,
 * each preset holding type, name and colors; load expects the same shape. load returns null both
 * when nothing is stored and when parsing fails, so callers cannot tell those cases apart.
 */
package com.video.animation.maker.canvas.presets;

import android.text.TextUtils;
import android.util.Log;

import com.video.animation.maker.prefs.UserSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserPresets {
    private ArrayList<ColorPreset> presets = new ArrayList<>();
    private ColorPreset activePreset = null;

    public static UserPresets load() {
        final String state = UserSettings.getUserColorPresetsState();
        UserPresets presets;
        if (!TextUtils.isEmpty(state)) {
            presets = new UserPresets();
            try {
                final JSONObject groot = new JSONObject(state);
                // A missing active_preset makes getJSONObject throw, which discards the whole
                // state, including the preset list.
                presets.activePreset = presetFromJson(groot.getJSONObject("active_preset"));
                final JSONArray gpresets = groot.getJSONArray("presets");
                for (int i = 0; i < gpresets.length(); ++i) {
                    presets.presets.add(presetFromJson(gpresets.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e("UserPresets", "load()", e);
                // A partly filled object is dropped, so callers never get a half-loaded list.
                presets = null;
            }
        } else {
            presets = null;
        }
        return presets;
    }

    public static boolean save(ArrayList<ColorPreset> presets, ColorPreset activePreset) {
        boolean status = true;
        try {
            final JSONObject groot = new JSONObject();
            final JSONArray gpresets = new JSONArray();
            // activePreset must be non-null, because presetToJson reads its fields directly.
            groot.put("active_preset", presetToJson(activePreset));
            for (ColorPreset preset : presets) {
                gpresets.put(presetToJson(preset));
            }
            groot.put("presets", gpresets);
            // Storage is written only after every preset has converted; on a JSONException the
            // stored state is left as it was and false is returned.
            UserSettings.setUserColorPresetsState(groot.toString());
        } catch (JSONException e) {
            Log.e("UserPresets", "save()", e);
            status = false;
        }
        return status;
    }

    private static JSONObject presetToJson(ColorPreset preset) throws JSONException {
        JSONObject gpreset = new JSONObject();
        gpreset.put("type", preset.type);
        gpreset.put("name", preset.name);
        final JSONArray gcolors = new JSONArray();
        for (Integer c : preset.colors) {
            gcolors.put(c);
        }
        gpreset.put("colors", gcolors);
        return gpreset;
    }

    private static ColorPreset presetFromJson(JSONObject gpreset) throws JSONException {
        ColorPreset preset = new ColorPreset();
        // A missing type falls back to 0, but a missing name or colors array throws and fails the
        // whole load.
        preset.type = gpreset.optInt("type", 0);
        preset.name = gpreset.getString("name");
        final JSONArray gcolors = gpreset.getJSONArray("colors");
        for (int j = 0; j < gcolors.length(); ++j) {
            preset.colors.add(gcolors.getInt(j));
        }
        return preset;
    }

    public ColorPreset getActivePreset() {
        return activePreset;
    }

    public ArrayList<ColorPreset> getPresets() {
        return presets;
    }
}
