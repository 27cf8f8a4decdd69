package com.video.animation.maker.canvas.touch;

import android.graphics.Path;
import android.graphics.PointF;

public class StrokeState {
    /**
     * The path and start point are final and reused; reset clears them in place instead of making
     * new objects.
     */
    public final Path path;
    public final PointF startPoint;
    public float stampedLength;
    public float pressure;
    public float speed;

    /**
     * A new state and a reset one hold the same values, so either can start a stroke.
     */
    public StrokeState() {
        path = new Path();
        startPoint = new PointF();
    }

    /**
     * This sets every field back to zero: an empty path, a start point at the origin, nothing
     * stamped, no pressure and no speed.
     */
    public void reset() {
        path.reset();
        startPoint.set(0.0f, 0.0f);
        stampedLength = 0.0f;
        pressure = 0.0f;
        speed = 0.0f;
    }
}
