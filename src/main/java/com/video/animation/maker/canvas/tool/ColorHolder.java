/*
 * Contract for objects whose current color can be read and replaced.
 */
package com.video.animation.maker.canvas.tool;

public interface ColorHolder {
    int getColor();

    void setColor(int color);
}
