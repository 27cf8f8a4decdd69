/*
 * A named, typed list of integer colors; copy builds a new preset of type 0 whose name gets a
 * "(Copy)" suffix.
 */
package com.video.animation.maker.canvas.presets;

import java.util.ArrayList;
import java.util.List;

public class ColorPreset {
    public String name;
    public int type;
    public final List<Integer> colors = new ArrayList<>();

    public ColorPreset(String name) {
        this.type = 0;
        this.name = name;
    }

    public ColorPreset() {
    }

    public ColorPreset copy() {
        final ColorPreset clone = new ColorPreset();
        clone.type = 0;
        clone.name = this.name + "(Copy)";
        // The values go into the clone's own list, so adding or removing colors on the copy leaves
        // the original's list unchanged.
        clone.colors.addAll(this.colors);
        return clone;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
}
