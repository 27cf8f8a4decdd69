/*
 * Base for drawing tools that turn a one-finger touch sequence into a smoothed Path. Each event is
 * painted into the host's layer-3 canvas under the host's draw lock, and a finished stroke ends as
 * an undo event. handleTouch routes ACTION_DOWN, MOVE, UP and CANCEL to the beginStroke,
 * drawStroke and endStroke hooks, which subclasses override to paint the path held in one reused
 * StrokeState. The setters store alpha, blur, colour and width and call the abstract on*Changed
 * hooks only when the value differs. Width is turned into scaledWidth from the host's transform.
 * The stroke state, lastPoint and dirtyRect persist between calls and are re-seeded only on
 * ACTION_DOWN.
 */
package com.video.animation.maker.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.video.animation.maker.canvas.CanvasTransform;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;
import com.video.animation.maker.canvas.touch.StrokeState;
import com.video.animation.maker.canvas.layers.GenericHistoryEvent;
import com.video.animation.maker.canvas.layers.HistoryEvent;

public abstract class BaseBrush {

    private String tag = "AbstractBrush";

    /**
     * Receives the undo event built on each successful ACTION_UP; only one listener is held, and
     * setListener replaces it.
     */
    public static interface HistoryListener {
        void onHistory(HistoryEvent event);
    }
    private HistoryListener listener;
    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }
    /**
     * Area drawn and refreshed for the current event; after each move it gets a true-flag call
     * around the newest midpoint for the next event.
     */
    private final Rect clipRect;
    /**
     * Starts equal to the first clip, then receives the same false-flag unions as clipRect but no
     * true-flag call, so it bounds everything the stroke touched; it is the area copied for undo
     * and cleared on cancel.
     */
    private final Rect dirtyRect;
    private final PointF lastPoint;
    /**
     * One reused stroke state: pressure and speed copy the input's, and stampedLength is the
     * distance already stamped along the path.
     */
    private final StrokeState stroke;
    private DisplayMetrics metrics;
    protected RenderHandler host;
    protected Context context;

    /**
     * widthDp is passed to TypedValue as millimetres, widthPx is that in device pixels, and
     * scaledWidth is widthPx divided by the transform's fit scale, which is the width paints use
     * while drawing live.
     */
    protected float blur;
    protected float alpha;
    protected int color;
    protected int alphaInt;
    protected float widthDp;
    protected float widthPx;
    protected float scaledWidth;

    public BaseBrush(Context context, RenderHandler host) {
        this.context = context;
        this.host = host;
        metrics = context.getResources().getDisplayMetrics();
        stroke = new StrokeState();
        clipRect = new Rect();
        dirtyRect = new Rect();
        lastPoint = new PointF();
    }

    public boolean drawsPoint() {
        return false;
    }
    /**
     * Alpha is expected in 0..1 and truncated to 0..255, e.g. 0.5 gives 127. Setting the stored
     * value again, including 0 on a new brush, fires no callback.
     */
    public void setAlpha(float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            alphaInt = (int) (255 * alpha);
            onAlphaChanged(alphaInt);
        }
    }
    public void setBlur(float blur) {
        if (this.blur != blur) {
            this.blur = blur;
            onBlurChanged(blur);
        }
    }
    protected abstract void onBlurChanged(float blur);
    protected abstract void onAlphaChanged(int alpha);

    public void setColor(int color) {
        if (this.color != color) {
            this.color = color;
            onColorChanged(color);
        }
    }
    /**
     * Recomputes widthPx and scaledWidth from the host's current transform; onWidthChanged fires
     * only if scaledWidth changes.
     */
    public void setWidth(float width) {
        if (this.widthDp != width) {
            this.widthDp = width;
            computeScale(host.getTransform());
        }
    }
    public float getAlpha() {
        return alpha;
    }
    public float getBlur() {
        return blur;
    }
    public int getColor() {
        return color;
    }
    public float getWidth() {
        return widthDp;
    }
    /**
     * Switches the paints to the unscaled widthPx for paintPath, then back to scaledWidth, so live
     * drawing is unaffected; the scaledWidth field itself is not changed.
     */
    public void drawPath(Canvas canvas, Path path) {
        onWidthChanged(widthPx);
        paintPath(canvas, path);
        onWidthChanged(scaledWidth);
    }
    /**
     * By default starting and ending a stroke draw it like a move, while drawStroke and paintPath
     * draw nothing until a subclass overrides them.
     */
    protected void beginStroke(Canvas canvas, StrokeState stroke) {
        drawStroke(canvas, stroke);
    }
    protected void endStroke(Canvas canvas, StrokeState stroke) {
        drawStroke(canvas, stroke);
    }
    protected void drawStroke(Canvas canvas, StrokeState stroke) {
    }
    public void paintPath(Canvas canvas, Path path) {
    }
    /**
     * Call when the canvas transform changes so scaledWidth follows the new fit scale.
     */
    public void updateScale(CanvasTransform transform) {
        computeScale(transform);
    }

    // Draw and History Notify
    public boolean handleTouch(TouchData input) {
        // Fields are copied to locals once per event, and only pointer 0 is read. Returns false
        // only when waiting for the draw lock is interrupted, in which case nothing is drawn;
        // other actions fall through and return true.
        float scaledWidth = this.scaledWidth;
        float x = input.event.getX(0);
        float y = input.event.getY(0);

        Rect clipRect = this.clipRect;
        Rect dirtyRect = this.dirtyRect;
        RenderHandler host = this.host;
        Canvas canvas = host.getLayer3Canvas();
        StrokeState stroke = this.stroke;
        PointF lastPoint = this.lastPoint;

        switch (input.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                // A new stroke clears the reused state; lastPoint keeps the raw previous touch,
                // which becomes the next curve's control point.
                stroke.reset();
                stroke.startPoint.set(x, y);
                stroke.path.moveTo(x,y);
                stroke.pressure = input.pressure;
                stroke.speed = input.speed;
                lastPoint.set(x,y);

                // The clipping region around the last point
                host.unionRectAround(clipRect, x, y, scaledWidth, true);
                dirtyRect.set(clipRect);
                try {
                    host.acquireDrawLock();
                } catch (InterruptedException e) {
                    Log.w(tag, "onInputEvent() :: ACTION_DOWN -> acquire lock failed");
                    return false;
                }
                try {
                    // Drawing is clipped to clipRect and only that rectangle is refreshed, so the
                    // work per event follows the size of the new segment.
                    canvas.save();
                    canvas.clipRect(clipRect);
                    beginStroke(canvas, stroke);
                    canvas.restore();
                    host.refresh(clipRect);
                } finally {
                    host.releaseDrawLock();
                }
                break;

            case (MotionEvent.ACTION_MOVE):
                // compute the midpoint between the current
                // and previous touch coordinates.
                float mx = (lastPoint.x + x) / 2.0f;
                float my = (lastPoint.y + y) / 2.0f;

                // A repeated coordinate adds no segment and draws nothing; the midpoint computed
                // above is simply dropped.
                if (lastPoint.equals(x, y)) {
                    break;
                }
                // The clipping region around the last point
                host.unionRectAround(clipRect, mx, my, scaledWidth, false);
                host.unionRectAround(dirtyRect, mx, my, scaledWidth, false);
                host.unionRectAround(clipRect, lastPoint.x, lastPoint.y, scaledWidth, false);
                host.unionRectAround(dirtyRect, lastPoint.x, lastPoint.y, scaledWidth, false);

                stroke.pressure = input.pressure;
                stroke.speed = input.speed;
                // The raw previous point is the control point and the midpoint is the end, so the
                // curve runs through successive midpoints. Example: lastPoint (0,0) and touch
                // (10,4) add a quad ending at (5,2) with control (0,0).
                stroke.path.quadTo(lastPoint.x, lastPoint.y, mx, my);
                lastPoint.set(x, y);
                try {
                    host.acquireDrawLock();
                } catch (InterruptedException e) {
                    Log.w(tag, "onInputEvent() :: ACTION_MOVE -> acquire lock failed");
                    return false;
                }
                try {
                    canvas.save();
                    canvas.clipRect(clipRect);
                    drawStroke(canvas, stroke);
                    canvas.restore();
                    host.refresh(clipRect);
                } finally {
                    host.releaseDrawLock();
                }
                // Grab the clip region around the center of
                // the current stroke for the next iteration.
                host.unionRectAround(clipRect, mx, my, scaledWidth, true);
                break;

            case (MotionEvent.ACTION_UP):
                // Unlike a move, the final quad ends exactly at the lifted point, and everything
                // through the history event runs under one lock hold.
                try {
                    host.acquireDrawLock();
                } catch (InterruptedException e) {
                    Log.w(tag, "onInputEvent() :: ACTION_UP -> acquire lock failed");
                    return false;
                }
                try {
                    host.unionRectAround(clipRect, x, y, scaledWidth, false);
                    host.unionRectAround(dirtyRect, x, y, scaledWidth, false);
                    host.unionRectAround(clipRect, lastPoint.x, lastPoint.y, scaledWidth, false);
                    host.unionRectAround(dirtyRect, lastPoint.x, lastPoint.y, scaledWidth, false);

                    stroke.pressure = input.pressure;
                    stroke.speed = input.speed;
                    stroke.path.quadTo(lastPoint.x, lastPoint.y, x, y);
                    lastPoint.set(x, y);//x, y position as last point
                    canvas.save();
                    canvas.clipRect(clipRect);
                    endStroke(canvas, stroke);
                    canvas.restore();

                    // Creates an undo event using the
                    // dirty rectangle as the undo area.
                    Bitmap bitmap = host.copyLayer(2, dirtyRect);

                    // The layer-2 copy is taken before restoreLayer and clearLayer run, and is
                    // recycled only after the event is built, dispatched and the area refreshed.
                    // On a null copy no undo entry is made and layer 3 is left as drawn.
                    if (bitmap != null) {
                        GenericHistoryEvent.Builder builder = new GenericHistoryEvent.Builder();
                        builder.setBitmapWithBounds(bitmap, dirtyRect);
                        host.restoreLayer(dirtyRect);
                        host.clearLayer(3, dirtyRect, false);

                        this.notifyHistory(builder.build());
                        host.refresh(dirtyRect);
                        bitmap.recycle();

                    } else {
                        Log.e(tag, "onInputEvent() -> Failed to create undo history event!");
                    }
                } finally {
                    host.releaseDrawLock();
                }
                break;

            case (MotionEvent.ACTION_CANCEL):
                try {
                    host.acquireDrawLock();
                } catch (InterruptedException e) {
                    Log.w(tag, "onInputEvent() :: ACTION_CANCEL -> acquire lock failed");
                    return false;
                }
                try {
                    // Cancel clears layer 3 over the whole dirty area; no history event is made,
                    // and the path stays until the next ACTION_DOWN resets it.
                    host.clearLayer(3, dirtyRect, true);
                } finally {
                    host.releaseDrawLock();
                }
                break;
        }
        return (true);
    }
    /**
     * Forwards straight to the listener from setListener, so one must be set before any stroke
     * ends.
     */
    public void notifyHistory(HistoryEvent event) {
        this.listener.onHistory(event);
    }
    protected abstract void onColorChanged(int color);
    /**
     * Converts widthDp as millimetres to pixels, then divides by the fit scale. For example,
     * widthPx 20 with fit scale 2 gives 10. A fit scale of 0, or any non-positive result, falls
     * back to 1. The callback runs before scaledWidth is stored, so during onWidthChanged the
     * field still holds the old value.
     */
    private void computeScale(CanvasTransform transform) {
        widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, widthDp, metrics);
        float scale = 0.0f != transform.getFitScale()
                ? widthPx / transform.getFitScale() : 1.0f;

        if (0.0 >= scale) {
            scale = 1.0f;
        }
        if (scaledWidth != scale) {
            onWidthChanged(scale);
            scaledWidth = scale;
        }
    }
    protected abstract void onWidthChanged(float scaledWidth);
}
