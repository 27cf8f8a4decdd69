package com.video.animation.maker.canvas.touch;

import android.graphics.Path;
import android.graphics.PointF;

public class TransformState {
    /**
     * The path and pivot are final and reused; reset clears them in place instead of making new
     * objects.
     */
    public final Path path;
    public final PointF pivot;
    public float translateX;
    public float translateY;
    public float rotation;

    public TransformState() {
        path = new Path();
        pivot = new PointF();
    }

    /**
     * This sets every field back to identity: an empty path, a pivot at the origin, no translation
     * and no rotation.
     */
    public void reset() {
        path.reset();
        pivot.set(0.0f, 0.0f);
        translateX = 0.0f;
        translateY = 0.0f;
        rotation = 0.0f;
    }
}
