/*
 * Bundles a touch MotionEvent with its speed, pressure and pointer type; getAction returns the
 * event's masked action.
 */
package com.video.animation.maker.canvas.touch;

import android.view.MotionEvent;

public final class TouchData {
    public float speed;
    public float pressure;
    public int pointerType;
    public MotionEvent event;
    public boolean hasPressure;

    public int getAction() {
        return this.event.getActionMasked();
    }
}
