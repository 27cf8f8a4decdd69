/*
 * Builds the user and built-in color preset lists off the main thread and hands them to a
 * listener. doInBackground runs buildPresets, which reads saved presets and the active preset
 * through UserPresets.load and then creates the built-in presets from the parallel name and color
 * tables. onPostExecute runs on the main thread and calls notifyListener, so the listener only
 * sees the three fields after buildPresets has filled them.
 */
package com.video.animation.maker.canvas.presets;

import android.os.AsyncTask;

import java.util.ArrayList;

public class PresetLoadTask extends AsyncTask<Void, Void, Void> {
    private ArrayList<ColorPreset> userPresets;
    private ColorPreset currentPreset;
    private ArrayList<ColorPreset> defaultPresets;
    private final int[] presetTypes = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Row i holds the colors for presetNames[i]; buildPresets reads indices 0 to 4, so every row
     * needs at least five entries.
     */
    private final int[][] presetColors = {
            {-9841945, -5776424, -2038580, -817616, -366336},
            {-334693, -922416, -1115971, -12895691, -2163977},
            {-45747, -1179695, -8477037, -11183010, -13619136},
            {-3684681, -2629925, -855315, -13619164, -12895699},
            {-10005925, -9669781, -2338498, -1801126, -1265802},
            {-15869442, -11119018, -21205, -33749, -61145},
            {-5570816, -22016, -65366, -5635841, -16733441},
            {-65390, -13797, -4784384, -14512641, -4587009}
    };
    /**
     * Its length sets how many built-in presets are made, and it must not be longer than
     * presetColors.
     */
    private final String[] presetNames = {
            "Basic", "Sketch", "Retro Animation", "Sketches",
            "Old Japan sketches", "Fun sketch", "Pop Is Everything", "Neon"
    };
    private PresetLoadListener listener;

    public interface PresetLoadListener {
        void onPresetsLoaded(ArrayList<ColorPreset> userPresets,
                             ArrayList<ColorPreset> defaultPresets,
                             ColorPreset activePreset);
    }

    public PresetLoadTask(PresetLoadListener listener) {
        this.listener = listener;
    }

    /**
     * An AsyncTask can be executed only once, so loading again needs a new PresetLoadTask.
     */
    public void startLoading() {
        execute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return buildPresets(params);
    }

    protected void notifyListener(Void result) {
        listener.onPresetsLoaded(userPresets, defaultPresets, currentPreset);
    }

    protected Void buildPresets(Void... args) {
        final ArrayList<ColorPreset> presets = new ArrayList<>();
        final UserPresets loaded = UserPresets.load();
        // load returns null both when nothing is stored and when the stored JSON fails to parse;
        // either way the user list starts empty and currentPreset stays null.
        if (loaded != null) {
            currentPreset = loaded.getActivePreset();
            userPresets = loaded.getPresets();
        } else {
            userPresets = new ArrayList<>();
        }
        for (int i = 0; i < presetNames.length; ++i) {
            ColorPreset preset = new ColorPreset();
            // Built-in presets are type 1, while the ColorPreset(String) constructor and copy give
            // type 0.
            preset.type = 1;
            preset.name = presetNames[i];
            for (int j = 0; j < 5; ++j) {
                preset.colors.add(presetColors[i][j]);
            }
            presets.add(preset);
        }
        // With no stored active preset, the first built-in preset ("Basic") becomes active, so the
        // listener always gets a non-null active preset.
        if (currentPreset == null) {
            currentPreset = presets.get(0);
        }
        defaultPresets = presets;
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        notifyListener(aVoid);
    }
}
