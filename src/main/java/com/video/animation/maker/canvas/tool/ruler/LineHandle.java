/*
 * Keeps a draggable straight-line ruler defined by start, end and midpoint handles. hitTest picks
 * a handle, onDrag moves it under the render handler's draw lock and refreshes, and onDragStart
 * snaps touch events onto the line. Every handle move ends in updateLine, which refreshes the
 * direction, slope and drawn endpoints that onDragStart and draw read.
 */
package com.video.animation.maker.canvas.tool.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;

/**
 * Straight ruler line through two end handles and a midpoint handle, drawn across the full view
 * width, or height when vertical.
 */
public class LineHandle extends TouchHandle {
    public final PointF lineStart = new PointF();
    public final PointF lineEnd = new PointF();
    public final PointF startHandle = new PointF();
    public final PointF endHandle = new PointF();
    public final PointF midHandle = new PointF();

    /**
     * Zero until the first setSize; once both are non-zero, further setSize calls change nothing.
     */
    public int viewWidth, viewHeight;

    /**
     * Direction vector end minus start and its slope; slope is infinite or NaN when dirX is zero,
     * which updateLine handles separately.
     */
    public float slope, dirX, dirY;

    private float offsetX, offsetY;

    public LineHandle(Context context, RenderHandler editorView, Widget.Listener callback) {
        super(context, editorView, callback);
        setSize(editorView.getTransform().getViewWidth(), editorView.getTransform().getViewHeight());
    }

    @Override
    protected void setSize(int width, int height) {
        // Example: 800 by 600 gives padding 100, start (100, 300), end (700, 300) and midpoint
        // (400, 300), a horizontal line across the middle.
        if (viewWidth == 0 || viewHeight == 0) {
            final int hPadding = width / 8;
            viewWidth = width;
            viewHeight = height;
            startHandle.set(hPadding, height / 2);
            endHandle.set(width - hPadding, height / 2);
            midHandle.set((startHandle.x + endHandle.x) / 2, (startHandle.y + endHandle.y) / 2);
            updateLine();
        }
    }

    @Override
    protected int hitTest(float x, float y) {
        // Checked in this order, so overlapping hotspots favor start, then end, then midpoint; -1
        // means no handle.
        if (isNear(startHandle, x, y)) return 0;
        if (isNear(endHandle, x, y)) return 1;
        if (isNear(midHandle, x, y)) return 2;
        return -1;
    }

    @Override
    protected void onDrag(int point, float dx, float dy) {
        try {
            renderHandler.acquireDrawLock();
            switch (point) {
                case 0:
                    moveStartPoint(dx, dy);
                    break;
                case 1:
                    moveEndPoint(dx, dy);
                    break;
                case 2:
                    moveMidPoint(dx, dy);
                    break;
            }
            renderHandler.refresh(null);
            renderHandler.releaseDrawLock();
        } catch (InterruptedException ignored) {}
    }

    @Override
    protected void onDragStart(TouchData data) {
        final float x = data.event.getX(0);
        final float y = data.event.getY(0);

        // Project the touch onto the ruler line
        final float constB = (float) (((x - startHandle.x) * dirY - (y - startHandle.y) * dirX)
                / (Math.pow(dirY, 2) + Math.pow(dirX, 2)));
        // constB is the cross product of the touch offset and the direction over its squared
        // length; subtracting constB times (dirY, -dirX) moves the touch perpendicularly onto the
        // line. Example: line (100, 300) to (700, 300), touch (400, 350): constB is -1/12, giving
        // (400, 300) at distance 50.
        final float dx = x - dirY * constB;
        final float dy = y + dirX * constB;
        final float absX = Math.abs(x - dx);
        final float absY = Math.abs(y - dy);
        final float dist = (float) Math.sqrt(absX * absX + absY * absY);
        if (data.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch down outside a drag and farther than lockHotspotRadius keeps the gap between
            // downPoint and the projection; otherwise events land exactly on the line.
            if (!dragging && dist > lockHotspotRadius) {
                offsetX = downPoint.x - dx;
                offsetY = downPoint.y - dy;
            } else {
                offsetX = offsetY = 0.0f;
            }
        }
        // The event itself is rewritten, so whatever handles it next sees the snapped position.
        data.event.setLocation(offsetX + dx, offsetY + dy);
        // A positive dragFactor pulls the point back toward the raw touch by that fraction of the
        // perpendicular gap.
        if (0.f < dragFactor) {
            data.event.offsetLocation((x - dx) * dragFactor, (y - dy) * dragFactor);
        }
    }

    @Override
    public void draw(Canvas canvas, Rect paintRegion) {
        canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, paint);
        drawHandle(canvas, 2, midHandle);
        drawHandle(canvas, 0, startHandle);
        drawHandle(canvas, 1, endHandle);
    }

    private void moveStartPoint(float dx, float dy) {
        startHandle.offset(dx, dy);
        midHandle.set((startHandle.x + endHandle.x) / 2, (startHandle.y + endHandle.y) / 2);
        updateLine();
    }

    private void moveEndPoint(float dx, float dy) {
        endHandle.offset(dx, dy);
        midHandle.set((startHandle.x + endHandle.x) / 2, (startHandle.y + endHandle.y) / 2);
        updateLine();
    }

    private void moveMidPoint(float dx, float dy) {
        midHandle.offset(dx, dy);
        startHandle.offset(dx, dy);
        endHandle.offset(dx, dy);
        updateLine();
    }

    // Extends the line through both handles across the full view width, or height when vertical
    private void updateLine() {
        this.dirX = endHandle.x - startHandle.x;
        this.dirY = endHandle.y - startHandle.y;
        this.slope = dirY / dirX;
        // A vertical line (dirX zero) has no slope; it runs across the full view height instead.
        if (0 == dirX) {
            lineStart.set(startHandle.x, 0);
            lineEnd.set(startHandle.x, viewHeight);
            return;
        }
        // Intercepts at x = 0 and x = viewWidth. Example: start (100, 300), end (700, 400) give
        // slope 1/6, lineStart (0, 283.3) and lineEnd (800, 416.7).
        lineStart.set(0, startHandle.y - startHandle.x * slope);
        lineEnd.set(viewWidth, endHandle.y + (viewWidth - endHandle.x) * slope);
    }

    /**
     * Square hotspot of side twice hotspotRadius with strict bounds, so a touch exactly on its
     * edge misses.
     */
    private boolean isNear(PointF point, float x, float y) {
        return x > point.x - hotspotRadius && x < point.x + hotspotRadius &&
                y > point.y - hotspotRadius && y < point.y + hotspotRadius;
    }
}
