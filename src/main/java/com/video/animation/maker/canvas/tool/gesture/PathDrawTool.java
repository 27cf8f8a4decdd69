/*
 * Tracks a single-pointer stroke as an android Path. Touch down restarts the path at the first
 * pointer's position, touch up moves the path's last point to the release position, and a cancel
 * asks the render handler to clear a layer.
 */
package com.video.animation.maker.canvas.tool.gesture;

import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;

public class PathDrawTool extends GestureTool {
    private final PointF lastPoint = new PointF();

    private final Path strokePath = new Path();

    public PathDrawTool(RenderHandler editorView) {
        super(editorView);
    }

    @Override
    public boolean onTouch(TouchData data) {
        float x, y;
        // Only pointer index 0 is read, so extra fingers do not affect the path.
        x = data.event.getX(0);
        y = data.event.getY(0);

        final RenderHandler view = editorView;
        switch (data.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(x, y);
                strokePath.reset();
                strokePath.moveTo(lastPoint.x, lastPoint.y);
                break;
            case MotionEvent.ACTION_UP:
                strokePath.setLastPoint(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.clearLayer(3, null, true);
                break;
        }
        // Returns false for every action, including the ones that updated the path.
        return false;
    }
}
