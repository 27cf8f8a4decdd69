/*
 * Erases by painting transparent pixels into layer 2 along a smoothed finger path while showing a
 * live preview on layer 3. It replaces handleTouch entirely and keeps its own path, lastPoint,
 * clipRect and dirtyRect rather than the base class's. Each preview redraws the whole path through
 * a shader over the host's bitmapLayer0 and adds a black ring at the brush position. On ACTION_UP
 * the path is stroked with a CLEAR paint into layer 2 inside dirtyRect, and a copy taken
 * beforehand becomes the undo event. Colour and alpha are ignored, and blur sets a mask filter on
 * the stroke, outline and clear paints.
 */
package com.video.animation.maker.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;
import com.video.animation.maker.canvas.layers.GenericHistoryEvent;

public class EraserBrush extends BaseBrush {

    private final PointF lastPoint;
    /**
     * Preview paint; its shader is replaced on each ACTION_DOWN and its style switches to FILL
     * only for the first dot.
     */
    private final Paint strokePaint;
    /**
     * CLEAR transfer mode makes every pixel it covers in layer 2 fully transparent; it is used
     * only on ACTION_UP.
     */
    private final Paint clearPaint;
    /**
     * Keeps Paint's default zero stroke width, so the ring is a hairline at any zoom.
     */
    private final Paint borderPaint;
    /**
     * Solid black stroke, used only when a finished path is replayed through paintPath.
     */
    private final Paint outlinePaint;
    private final Rect clipRect = new Rect();
    private final Rect dirtyRect = new Rect();
    private final Path eraserPath = new Path();
    /**
     * Reused on ACTION_UP to tell a tap, whose path has zero length, from a drag.
     */
    private final PathMeasure pathMeasure = new PathMeasure();
    private BlurMaskFilter blurFilter;

    public EraserBrush(Context context, RenderHandler host) {
        super(context, host);
        lastPoint = new PointF();

        Paint strokePaint = new Paint();

        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        this.strokePaint = strokePaint;

        Paint clearPaint = new Paint();

        clearPaint.setAntiAlias(true);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeJoin(Paint.Join.ROUND);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clearPaint = clearPaint;

        Paint strokeBuilder = new Paint();

        strokeBuilder.setAntiAlias(true);
        strokeBuilder.setStyle(Paint.Style.STROKE);
        strokeBuilder.setStrokeJoin(Paint.Join.ROUND);
        strokeBuilder.setStrokeCap(Paint.Cap.ROUND);
        strokeBuilder.setColor(0xFF000000);
        this.outlinePaint = strokeBuilder;

        Paint border = new Paint();
        border.setAntiAlias(true);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(0xFF000000);
        borderPaint = border;

        // Width is set after all four paints exist, because it triggers onWidthChanged on them.
        setWidth(7.0f);
    }

    @Override
    protected void onAlphaChanged(int alpha) {
    }

    @Override
    protected void onColorChanged(int color) {
    }

    @Override
    protected void onBlurChanged(float blur) {
        // The blur radius follows half the stroke width, e.g. scaledWidth 20 and blur 0.5 give 5.
        // A zero or negative result removes the filter from all three paints.
        float radius = (scaledWidth / 2.0f) * blur;

        if (radius > 0.0f) {
            blurFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);

            strokePaint.setMaskFilter(blurFilter);
            outlinePaint.setMaskFilter(blurFilter);
            clearPaint.setMaskFilter(blurFilter);

        } else {
            strokePaint.setMaskFilter(null);
            outlinePaint.setMaskFilter(null);
            clearPaint.setMaskFilter(null);
        }
    }

    @Override
    protected void onWidthChanged(float width) {
        strokePaint.setStrokeWidth(width);
        clearPaint.setStrokeWidth(width);
        outlinePaint.setStrokeWidth(width);

        // The blur radius depends on width, so an active blur is rebuilt at the new width.
        if (blur > 0.0f) {
            onBlurChanged(blur);
        }
    }

    @Override
    public void paintPath(Canvas canvas, Path path) {
        canvas.drawPath(path, outlinePaint);
    }

    @Override
    public boolean handleTouch(TouchData input) {
        // Returns false only when waiting for the draw lock is interrupted; the lock is released
        // in each finally block.
        RenderHandler host = this.host;
        Canvas canvas = host.getLayer3Canvas();
        PointF lastPoint = this.lastPoint;
        Rect clipRect = this.clipRect;
        Rect dirtyRect = this.dirtyRect;


        float scaledWidth = this.scaledWidth;
        float x = input.event.getX(0);
        float y = input.event.getY(0);
        int action = input.getAction();

        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                // A fresh shader over bitmapLayer0 is made for each stroke, so the preview shows
                // that bitmap's pixels wherever the eraser passes, tiled by REPEAT outside its
                // bounds.
                BitmapShader bitmapShader = new BitmapShader(
                        host.bitmapLayer0,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                strokePaint.setShader(bitmapShader);
                host.unionRectAround(clipRect, x, y, scaledWidth, true);
                dirtyRect.set(clipRect);

                eraserPath.reset();
                eraserPath.moveTo(x, y);
                lastPoint.set(x, y);

                try {
                    host.acquireDrawLock();
                } catch (InterruptedException e) {
                    Log.w("EraserDrawPaint", "onMoveTouch() -> acquire lock failed");
                    return false;
                }
                try {
                    canvas.save();
                    canvas.clipRect(clipRect);
                    // Each preview first clears layer 3 inside the clip so earlier frames and
                    // rings there do not pile up. The first dot is filled, and the style goes back
                    // to STROKE for later path drawing.
                    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                    strokePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, scaledWidth / 2.0f, strokePaint);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(x, y, scaledWidth / 2.0f, borderPaint);
                    canvas.restore();
                    host.refresh(clipRect);
                } finally {
                    host.releaseDrawLock();
                }
                break;

            case (MotionEvent.ACTION_MOVE):
                float mx = (lastPoint.x + x) / 2.0f;
                float my = (lastPoint.y + y) / 2.0f;

                if (lastPoint.equals(x, y)) {
                    break;
                }
                host.unionRectAround(clipRect, mx, my, scaledWidth, false);
                host.unionRectAround(dirtyRect, mx, my, scaledWidth, false);
                host.unionRectAround(clipRect, lastPoint.x, lastPoint.y, scaledWidth, false);
                host.unionRectAround(dirtyRect, lastPoint.x, lastPoint.y, scaledWidth, false);


                // Points under 2 units apart get a straight line to the midpoint instead of a
                // curve; both forms end at the midpoint, so the path stays continuous.
                if (distance(x, y, lastPoint.x, lastPoint.y) < 2.0f) {
                    eraserPath.lineTo(mx, my);
                } else {
                    eraserPath.quadTo(lastPoint.x, lastPoint.y, mx, my);
                }
                lastPoint.set(x, y);

                try {
                    host.acquireDrawLock();
                } catch (InterruptedException e) {
                    Log.w("EraserDrawPaint", "onMoveTouch() -> acquire lock failed");
                    return false;
                }
                try {
                    canvas.save();
                    canvas.clipRect(clipRect);
                    // The whole eraserPath is redrawn after clearing the clip, and the ring sits
                    // at the new midpoint, half a segment behind the finger.
                    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                    canvas.drawPath(eraserPath, strokePaint);
                    canvas.drawCircle(mx, my, scaledWidth / 2.0f, borderPaint);
                    canvas.restore();
                    host.refresh(clipRect);
                } finally {
                    host.releaseDrawLock();
                }
                // The true-flag call around the midpoint sets clipRect up for the next event, so
                // the next clear covers where this ring was drawn.
                host.unionRectAround(clipRect, mx, my, scaledWidth, true);
                break;

            case (MotionEvent.ACTION_UP):
                float midX = (lastPoint.x + x) / 2.0f;
                float midY = (lastPoint.y + y) / 2.0f;
                Canvas layer2Canvas = host.getLayer2Canvas();

                // A lift at a new spot closes the path with a quad ending at the midpoint, not at
                // the lift point; a lift at the last point adds nothing.
                if (!lastPoint.equals(x, y)) {
                    host.unionRectAround(clipRect, midX, midY, scaledWidth, false);
                    host.unionRectAround(dirtyRect, midX, midY, scaledWidth, false);
                    host.unionRectAround(clipRect, lastPoint.x, lastPoint.y, scaledWidth, false);
                    host.unionRectAround(dirtyRect, lastPoint.x, lastPoint.y, scaledWidth, false);
                    eraserPath.quadTo(lastPoint.x, lastPoint.y, midX, midY);
                }
                try {
                    host.acquireDrawLock();
                } catch (InterruptedException e) {
                    Log.w("EraserDrawPaint", "onUpTouch() -> acquire lock failed");
                    return false;
                }
                try {
                    // The copy is taken before erasing, so the undo event holds the pixels that
                    // are about to be cleared.
                    Bitmap bitmap = host.copyLayer(2, dirtyRect);
                    if (bitmap != null) {
                        PathMeasure measure = this.pathMeasure;
                        measure.setPath(eraserPath, false);
                        layer2Canvas.save();
                        layer2Canvas.clipRect(dirtyRect);
                        // A zero-length path, as from a tap, clears a filled circle of the brush
                        // width at the lift point instead; the style is then set back for later
                        // strokes.
                        if (measure.getLength() > 0.0f) {
                            layer2Canvas.drawPath(eraserPath, clearPaint);
                        } else {
                            clearPaint.setStyle(Paint.Style.FILL);
                            layer2Canvas.drawCircle(x, y, scaledWidth / 2.0f, clearPaint);
                            clearPaint.setStyle(Paint.Style.STROKE);
                        }
                        layer2Canvas.restore();
                        // Only after layer 2 is erased is the preview cleared and the event sent;
                        // the refresh and the recycle of the copy come last.
                        host.clearLayer(3, dirtyRect, false);

                        GenericHistoryEvent.Builder builder = new GenericHistoryEvent.Builder();
                        builder.setBitmapWithBounds(bitmap, dirtyRect);
                        notifyHistory(builder.build());
                        host.refresh(dirtyRect);

                        bitmap.recycle();
                    } else {
                        Log.e("EraserDrawPaint", "onUpTouch() -> Failed to create undo "
                                + "history event!");
                    }
                } finally {
                    host.releaseDrawLock();
                }
                break;

            case (MotionEvent.ACTION_CANCEL):
                // Cancel drops the path and clears the preview over dirtyRect; layer 2 is
                // untouched and no history is recorded.
                eraserPath.reset();

                try {
                    host.acquireDrawLock();
                } catch (InterruptedException e) {
                    Log.w("EraserDrawPaint", "onCancelTouch() -> acquire " +
                            "lock failed");
                    return false;
                }
                try {
                    host.clearLayer(3, dirtyRect, true);
                } finally {
                    host.releaseDrawLock();
                }
                break;
        }
        return (true);
    }

    /**
     * Plain straight-line distance; swapping the two points gives the same value.
     */
    private float distance(float x, float y, float X, float Y) {
        float dx = X - x;
        float dy = Y - y;

        return ((float) Math.sqrt(dx * dx + dy * dy));
    }
}
