/*
 * Builds the list of resolution choices for the current screen once, when the class loads, and
 * turns a choice id into a width and height. presetIds and presetNames are parallel arrays: a list
 * position maps to an id for getPreset. Ids 4 to 6 always come first, followed by whichever
 * height-based ids the screen size allows.
 */
package com.video.animation.maker.canvas;

import com.video.animation.maker.App;

public class ResolutionPreset {
    public static int[] presetIds;
    public static String[] presetNames;

    static {
        initPresets();
    }

    private static void initPresets() {
        final int w = App.getScreenWidth();
        final int h = App.getScreenHeight();
        // Width of the largest 16:9 box that fits the screen, using integer division. Example:
        // 1080x1920 gives min(67, 213) * 16 = 1072, so only the five-entry list applies; 1920x1080
        // gives 1920 and all seven entries.
        final int minSize = Math.min(w / 16, h / 9) * 16;

        // The thresholds equal the widths that getPreset returns for id 0 (1920) and id 1 (1280).
        if (1920 <= minSize) {
            presetIds = new int[7];
            presetNames = new String[7];
            presetIds[0] = 4;
            presetNames[0] = "Instagram (640x640)";
            presetIds[1] = 5;
            presetNames[1] = "Tumblr (500x282)";
            presetIds[2] = 6;
            presetNames[2] = "Vine (480x480)";
            presetIds[3] = 0;
            presetNames[3] = "1080P (1920x1080)";
            presetIds[4] = 1;
            presetNames[4] = "720P (1280x720)";
            presetIds[5] = 2;
            presetNames[5] = "480P (854x480)";
            presetIds[6] = 3;
            presetNames[6] = "240P (426x240)";
        } else if (1280 <= minSize) {
            presetIds = new int[6];
            presetNames = new String[6];
            presetIds[0] = 4;
            presetNames[0] = "Instagram (640x640)";
            presetIds[1] = 5;
            presetNames[1] = "Tumblr (500x282)";
            presetIds[2] = 6;
            presetNames[2] = "Vine (480x480)";
            presetIds[3] = 1;
            presetNames[3] = "720P (1280x720)";
            presetIds[4] = 2;
            presetNames[4] = "480P (854x480)";
            presetIds[5] = 3;
            presetNames[5] = "240P (426x240)";
        } else {
            presetIds = new int[5];
            presetNames = new String[5];
            presetIds[0] = 4;
            presetNames[0] = "Instagram (640x640)";
            presetIds[1] = 5;
            presetNames[1] = "Tumblr (500x282)";
            presetIds[2] = 6;
            presetNames[2] = "Vine (480x480)";
            presetIds[3] = 2;
            presetNames[3] = "480P (854x480)";
            presetIds[4] = 3;
            presetNames[4] = "240P (426x240)";
        }
    }

    public final int width;
    public final int height;

    private ResolutionPreset(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static int getDefaultQuality() {
        // Returns id 2 when width times height is below 786432, otherwise id 1; for example
        // 800x480 is 384000, which gives 2.
        return (786432 > App.getScreenWidth() * App.getScreenHeight()) ? 2 : 1;
    }

    public static ResolutionPreset getPreset(int quality) {
        ResolutionPreset preset = null;
        // Ids outside 0 to 6 return null; each call builds a new instance.
        switch (quality) {
            case 0:
                preset = new ResolutionPreset(1920, 1080);
                break;
            case 1:
                preset = new ResolutionPreset(1280, 720);
                break;
            case 2:
                preset = new ResolutionPreset(854, 480);
                break;
            case 3:
                preset = new ResolutionPreset(426, 240);
                break;
            case 4:
                preset = new ResolutionPreset(640, 640);
                break;
            case 5:
                preset = new ResolutionPreset(500, 282);
                break;
            case 6:
                preset = new ResolutionPreset(480, 480);
                break;
        }
        return preset;
    }

    public static ResolutionPreset getDefaultPreset() {
        return getPreset(getDefaultQuality());
    }
}
