/*
 * Color picker tool that samples a flattened copy of the canvas layers under a cursor drawn above
 * the finger. onActivate composites the layers into sampleBitmap once. Touches call sampleAt,
 * which maps view coordinates into content coordinates under the draw lock, updates the color and
 * cursor position and refreshes the canvas. Color changes and completion reach the listener
 * through ColorReporter on the main thread. onDeactivate releases the bitmap, after which
 * getPixelAt returns 0.
 */
package com.video.animation.maker.canvas.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import com.video.animation.maker.canvas.CanvasTransform;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;
import com.video.animation.maker.drawable.EyeDropperCursor;

public class EyeDropper extends Tool {
    private static final String LOG_TAG = EyeDropper.class.getName();

    public interface EyeDropperListener {
        void onColorChanged(int color);

        void onComplete(boolean colorChanged);
    }

    private EyeDropperListener eyeDropperListener;
    private int currentColor = Color.WHITE;
    private Bitmap sampleBitmap;
    /**
     * View-space top-left corner of the cursor drawable. savedOffset and previousColor keep the
     * ACTION_DOWN values so ACTION_CANCEL can restore them.
     */
    private final PointF cursorOffset = new PointF();
    private final PointF savedOffset = new PointF();
    private int previousColor;
    private boolean dragging;
    private boolean finished;
    private EyeDropperCursor cursor;
    private Rect cursorBounds;
    /**
     * sampleRect is the content-space area under the cursor and prevRect its last position. Their
     * union goes into dirtyRect, which sampleAt refreshes so the area the cursor left is redrawn
     * too.
     */
    private final Rect sampleRect;
    private final Rect dirtyRect;
    private final Rect prevRect;
    private float lastX, lastY;
    private ColorReporter reporter = new ColorReporter();

    public EyeDropper(Context context, RenderHandler canvas, ToolListener listener) {
        super(context, canvas, listener, 6, "Eye dropper");
        cursor = new EyeDropperCursor(context);
        cursorBounds = new Rect();
        sampleRect = new Rect();
        dirtyRect = new Rect();
        prevRect = new Rect();
        // The bounds stay at the origin; draw positions the cursor by translating the canvas by
        // cursorOffset.
        cursorBounds.set(0, 0, cursor.getIntrinsicWidth(), cursor.getIntrinsicHeight());
        cursor.setBounds(cursorBounds);
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public void setListener(EyeDropperListener eyeDropperListener) {
        this.eyeDropperListener = eyeDropperListener;
    }

    @Override protected void onActivate() {
        CanvasTransform transform = canvas.getTransform();
        try {
            // createBitmap throws for a zero or negative content size; the error is logged, and
            // without a bitmap getPixelAt returns 0.
            sampleBitmap = Bitmap.createBitmap(
                    transform.getContentWidth(), transform.getContentHeight(), Bitmap.Config.ARGB_8888
            );
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "onActive()", e);
        }
        if (sampleBitmap != null) {
            Canvas c = new Canvas(sampleBitmap);
            // Each draw checks its own layer; drawing order sets which layer ends up on top.
            if (canvas.bitmapLayer0 != null) c.drawBitmap(canvas.bitmapLayer0, 0, 0, null);
            if (canvas.bitmapLayer2 != null) c.drawBitmap(canvas.bitmapLayer2, 0, 0, null);
            if (canvas.bitmapLayer1 != null) c.drawBitmap(canvas.bitmapLayer1, 0, 0, null);
        }
        // sampleAt puts the cursor's bottom edge at y, so adding half the cursor height centres
        // it. For a 1000 px tall view and a 100 px cursor, y is 550 and the cursor spans 450 to
        // 550. The listener is not notified of this first sample.
        sampleAt(
                transform.getViewWidth() / 2.0f,
                transform.getViewHeight() / 2.0f + cursorBounds.height() / 2.0f, true, false
        );
    }

    /**
     * Clears the color to 0, posts completion with true and asks to be dismissed.
     */
    @Override protected void onReset() {
        currentColor = 0;
        reporter.reportComplete(true);
        requestDismiss();
    }

    @Override protected void onDeactivate() {
        if (sampleBitmap != null) {
            sampleBitmap.recycle();
            sampleBitmap = null;
        }
        canvas.syncRefresh(null);
    }

    @Override public boolean onViewTouch(TouchData event) {
        float x = event.event.getX(0);
        float y = event.event.getY(0);
        switch (event.event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(lastX - x);
                float dy = Math.abs(lastY - y);
                // Moves of less than half a pixel on both axes are ignored, which avoids
                // resampling and refreshing for jitter.
                if (0.5f <= dx || 0.5f <= dy) {
                    lastX = x;
                    lastY = y;
                    sampleAt(x, y, false, true);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                finished = false;
                lastX = x;
                lastY = y;
                previousColor = currentColor;
                savedOffset.set(cursorOffset);
                prevRect.setEmpty();
                // sampleRect is the cursor's size in content pixels: at scale 2.0 a 60x80 cursor
                // covers 30x40. It is recomputed on each press, so zoom changes between presses
                // are picked up.
                CanvasTransform transform = canvas.getTransform();
                float scale = transform.getScale();
                sampleRect.set(
                        0, 0,
                        (int) Math.ceil(cursorBounds.width() / scale),
                        (int) Math.ceil(cursorBounds.height() / scale)
                );
                sampleAt(x, y, true, true);
                break;
            case MotionEvent.ACTION_UP: {
                float dx = Math.abs(lastX - x);
                float dy = Math.abs(lastY - y);
                // The final position is sampled before completion, so the last reported color
                // matches where the finger lifted.
                if (0.5f <= dx || 0.5f <= dy) {
                    lastX = x;
                    lastY = y;
                    sampleAt(x, y, false, true);
                }
                dragging = false;
                finished = true;
                reporter.reportComplete(false);
                requestDismiss();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // Cancel restores the color and cursor position from ACTION_DOWN without notifying
                // anyone, so the listener may already have received intermediate colors.
                currentColor = previousColor;
                cursor.setColor(currentColor);
                cursorOffset.set(savedOffset);
                dragging = false;
                finished = false;
                break;
        }
        return true;
    }

    @Override public void draw(Canvas canvas, Rect dirty) {
        // While idle, draw re-reads the pixel under the cursor centre so the cursor's color
        // follows content changing beneath it; this update is not reported to the listener.
        if (!dragging && !finished) {
            CanvasTransform transform = this.canvas.getTransform();
            PointF offset = transform.getOffset();
            int color = getPixelAt(
                    (int) ((cursorOffset.x + cursorBounds.centerX() - offset.x) / transform.getScale()),
                    (int) ((cursorOffset.y + cursorBounds.centerY() - offset.y) / transform.getScale()));
            setColor(color, false);
        }
        canvas.save();
        canvas.translate(cursorOffset.x, cursorOffset.y);
        cursor.draw(canvas);
        canvas.restore();
    }

    private void sampleAt(float x, float y, boolean fullRefresh, boolean reportChange) {
        RenderHandler canvas = this.canvas;
        try {
            canvas.acquireDrawLock();
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, "onInputEvent() -> acquire lock failed");
            return;
        }
        try {
            CanvasTransform transform = canvas.getTransform();
            PointF offset = transform.getOffset();
            float sx = (x - offset.x) / transform.getScale();
            float sy = (y - offset.y) / transform.getScale();
            // The sampled point is the centre of sampleRect, which sits half its height above the
            // touch, under the cursor drawn above the finger. For a touch at content (100, 200)
            // with a 30x40 sampleRect, pixel (100, 180) is sampled and sampleRect moves to (85,
            // 160)-(115, 200).
            setColor(getPixelAt((int) sx, (int) (sy - sampleRect.height() / 2.0f)), reportChange);
            sampleRect.offsetTo((int) (sx - sampleRect.width() / 2.0f), (int) (sy - sampleRect.height()));
            dirtyRect.set(prevRect);
            dirtyRect.union(sampleRect);
            prevRect.set(sampleRect);
            cursorOffset.set(x - cursorBounds.width() / 2.0f, y - cursorBounds.height());
            // Activation and a press refresh the whole canvas; moves refresh only the union of the
            // old and new sample areas.
            canvas.refresh(fullRefresh ? null : dirtyRect);
        } finally {
            canvas.releaseDrawLock();
        }
    }

    /**
     * Setting the color it already has does nothing, so the listener only hears real changes.
     */
    private void setColor(int color, boolean report) {
        if (currentColor != color) {
            currentColor = color;
            cursor.setColor(currentColor);
            if (report) {
                reporter.reportColorChange(color);
            }
        }
    }

    private int getPixelAt(int x, int y) {
        Bitmap sample = sampleBitmap;
        // Coordinates outside the bitmap, or a missing bitmap, give 0, which is fully transparent.
        return (sample != null && 0 <= x && 0 <= y && x < sample.getWidth() && y < sample.getHeight()) ?
                sample.getPixel(x, y) : 0;
    }

    /**
     * Coalesces reports: each call cancels its own pending post and posts again, so only the
     * latest state runs on the main thread. A completion followed by a color change before the
     * post runs ends up as a color change only, because reportColorChange clears isComplete.
     */
    public class ColorReporter implements Runnable {
        private Handler handler = new Handler(Looper.getMainLooper());
        private boolean isComplete;
        private boolean completeResult;
        private int pendingColor;

        public void reportColorChange(int color) {
            Log.i(LOG_TAG, "reportColorChange() -> color=" + color);
            pendingColor = color;
            isComplete = false;
            handler.removeCallbacks(this);
            handler.post(this);
        }

        public void reportComplete(boolean colorChanged) {
            Log.i(LOG_TAG, "reportComplete()");
            isComplete = true;
            completeResult = colorChanged;
            handler.removeCallbacks(this);
            handler.post(this);
        }

        @Override public void run() {
            // The listener is read when the post runs, so one set after a report still receives
            // it.
            if (eyeDropperListener != null) {
                if (isComplete) {
                    eyeDropperListener.onComplete(completeResult);
                } else {
                    eyeDropperListener.onColorChanged(pendingColor);
                }
            }
        }
    }
}
