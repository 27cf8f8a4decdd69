package com.video.animation.maker.canvas.touch;

import android.view.MotionEvent;

public final class TouchData {
    public float x;
    public float y;
    public int pointerId;
    public MotionEvent event;
    public boolean dragging;

    public int getAction() {
        // The masked action drops the pointer index bits, so pointer-down and pointer-up match
        // their plain action constants.
        return this.event.getActionMasked();
    }
}
