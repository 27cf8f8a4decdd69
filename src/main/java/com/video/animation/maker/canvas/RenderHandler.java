/*
 * Owns four full-canvas layer bitmaps and composites their dirty part onto a SurfaceHolder on this
 * Handler's looper. Drawing, clearing, zooming and panning record a dirty content-space area
 * through markDirty, which can post one refresh message. handleMessage maps that area to view
 * pixels through the CanvasTransform, draws background, layers and the tool overlay, then clears
 * the region. A single-permit semaphore serializes layer changes against compositing. It has no
 * reentrancy, so a thread holding it through acquireDrawLock must not call methods that acquire it
 * again.
 */
package com.video.animation.maker.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.Semaphore;

public class RenderHandler extends Handler {
    private static final String TAG = RenderHandler.class.getSimpleName();

    /**
     * Only message type; its obj carries the refreshToken of the request that posted it.
     */
    private static final int MSG_REFRESH = 1;

    private Canvas canvasLayer0;
    private Canvas canvasLayer1;
    private Canvas canvasLayer2;
    private Canvas canvasLayer3;

    /**
     * Composited bottom to top as 0, 2, 3, 1; hideBaseLayers leaves only layer 3 visible.
     */
    public Bitmap bitmapLayer0;
    public Bitmap bitmapLayer1;
    public Bitmap bitmapLayer2;
    public Bitmap bitmapLayer3;

    public Drawable background;
    private ToolManager overlay;
    /**
     * Used when background is null; drawn with SRC so it replaces the surface pixels, alpha
     * included.
     */
    public int backgroundColor = 0x0;

    private SurfaceHolder surfaceHolder;
    private RenderListener listener;
    /**
     * False while a batch is open, so refreshes draw layers with a null paint and no bitmap
     * filtering.
     */
    private boolean bitmapPaintEnabled = true;
    private int batchDepth;
    private boolean hideBaseLayers;
    private boolean ready;

    /**
     * Forwards transform changes to the render listener, which is dereferenced unchecked, so
     * setListener must come before any size call.
     */
    private final CanvasTransform.TransformListener transformListener = new CanvasTransform.TransformListener() {
        @Override
        public void onTransformChanged(float zoom, float offsetX, float offsetY) {
            listener.onTransformChanged(zoom, offsetX, offsetY);
        }
    };

    private final CanvasTransform transform = new CanvasTransform(transformListener);
    /**
     * Pending area in content coordinates, accumulated by markDirty and cleared by handleMessage
     * after a frame is posted.
     */
    final DirtyRegion dirty = new DirtyRegion();
    final Rect refreshRect = new Rect();
    private final Paint bitmapPaint;
    private final Paint strokePaint;
    /**
     * Time stamp of the latest posted refresh; a message carrying any other value is dropped in
     * handleMessage.
     */
    private long refreshToken;
    private final Semaphore drawLock;

    public interface RenderListener {
        void onCanvasCreated(CanvasTransform transform);

        void onViewportChanged(CanvasTransform transform);

        void onTransformChanged(float zoom, float offsetX, float offsetY);
    }

    /**
     * With refreshAll set, dirtyRect equals the content rect and the whole view is redrawn;
     * otherwise dirtyRect is the union of marked areas and may be empty.
     */
    final class DirtyRegion {
        boolean refreshAll;
        final Rect dirtyRect = new Rect();

        public void reset() {
            refreshAll = false;
            dirtyRect.setEmpty();
        }

        @Override
        public String toString() {
            return "refreshAll=" + refreshAll + " rect=" + dirtyRect.toShortString();
        }
    }

    public RenderHandler(Looper myLooper) {
        super(myLooper);
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        drawLock = new Semaphore(1);
    }

    public void quit() {
        getLooper().quit();
    }

    public void setStrokeWidth(int width) {
        strokePaint.setStrokeWidth(width);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setOverlay(ToolManager overlay) {
        this.overlay = overlay;
    }

    public void beginBatch() {
        // Nesting counter: filtering comes back only when every beginBatch has a matching
        // endBatch; extra endBatch calls are ignored.
        batchDepth++;
        if (batchDepth > 0)
            bitmapPaintEnabled = false;
    }

    public void endBatch() {
        if (batchDepth > 0) {
            batchDepth--;
            if (batchDepth == 0)
                bitmapPaintEnabled = true;
        }
    }

    public void setHideBaseLayers(boolean hide) {
        hideBaseLayers = hide;
    }

    public void transformEvent(MotionEvent event) {
        transform.transformEvent(event);
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setSurfaceSize(int width, int height) {
        Log.i(TAG, "setSurfaceSize() -> width=" + width + " height=" + height);
        // setViewSize returns false for an unchanged size, so repeated surface callbacks neither
        // reset zoom nor notify.
        if (transform.setViewSize(width, height)) {
            if (background != null) {
                background.setBounds(0, 0, width, height);
            }
            listener.onViewportChanged(transform);
        }
    }

    /**
     * Recreates the layer bitmaps for the given canvas size.
     *
     * @return 0 on success or a negative error code.
     */
    public int setCanvasSize(int width, int height) {
        // Zero or odd sizes are rejected with -226 before the lock is taken; a size equal to the
        // current content is a no-op returning 0.
        if (width == 0 || height == 0) {
            Log.e(TAG, "setCanvasSize() -> Invalid canvas size! w=" + width + " h=" + height);
            return -226;
        } else if (width % 2 != 0 || height % 2 != 0) {
            Log.e(TAG, "setCanvasSize() -> Canvas size must be multiple of 2! w=" + width + " h=" + height);
            return -226;
        } else if (transform.getContentWidth() == width && transform.getContentHeight() == height) {
            Log.w(TAG, "Canvas already initialized with the given size.");
            return 0;
        }

        try {
            // Blocks until no refresh or draw holds the layers, so none of them sees half-replaced
            // bitmaps.
            drawLock.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "setCanvasSize() -> Unable to lock mutex!");
            return -27;
        }

        int ret = 0;
        // This local flag is true only on the call that first makes the handler ready, so
        // onCanvasCreated fires once while onViewportChanged fires on every successful resize.
        boolean ready = false;

        try {
            try {
                if (bitmapLayer2 != null)
                    bitmapLayer2.recycle();
                // Each old bitmap is recycled just before its replacement is allocated; an
                // OutOfMemoryError part way through leaves a mix of new and recycled layers, and
                // the failure path below marks the handler not ready.
                bitmapLayer2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                if (bitmapLayer1 != null)
                    bitmapLayer1.recycle();
                bitmapLayer1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                if (bitmapLayer3 != null)
                    bitmapLayer3.recycle();
                bitmapLayer3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                if (bitmapLayer0 != null)
                    bitmapLayer0.recycle();
                bitmapLayer0 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvasLayer0 = new Canvas(bitmapLayer0);

                canvasLayer1 = new Canvas(bitmapLayer1);

                canvasLayer2 = new Canvas(bitmapLayer2);

                canvasLayer3 = new Canvas(bitmapLayer3);

                if (!this.ready) {
                    ready = true;
                    this.ready = true;
                }

                // Relays out the transform, with zoom back to 1, and notifies the transform
                // listener while the lock is still held.
                transform.setContentSize(width, height);

                // Marks the whole new content dirty and posts a refresh, which waits for the lock
                // before drawing.
                refresh(null);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "setCanvasSize()", e);
                ret = -7;
            }
        } finally {
            drawLock.release();
        }

        // Listener callbacks run after the lock is released, so they may call methods that take
        // it.
        if (ret == 0) {
            if (ready)
                listener.onCanvasCreated(transform);
            listener.onViewportChanged(transform);
        } else {
            // An empty content size makes markDirty ignore every later request until a resize
            // succeeds.
            transform.setContentSize(0, 0);
            this.ready = false;
        }
        return ret;
    }

    public void relayoutAndRefresh() {
        try {
            drawLock.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "syncDrawBitmap() -> acquire lock failed");
            return;
        }
        // Resets zoom and pan to the fitted layout, then requests a full redraw.
        transform.relayout();
        refresh(null);
        drawLock.release();
    }

    public void zoomAt(float newZoom, float focusX, float focusY, boolean redraw) {
        // Only a changed zoom or focus marks the whole content dirty, since a transform change
        // moves every visible pixel; redraw false records it without posting.
        if (transform.zoomTo(newZoom, focusX, focusY)) {
            markDirty(null, redraw);
        }
    }

    public void panBy(float distX, float distY, boolean redraw) {
        transform.pan(distX, distY);
        markDirty(null, redraw);
    }

    public void drawBitmap(int layer, Bitmap bitmap, Rect destination, int mode) {
        try {
            drawLock.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "syncDrawBitmap() -> acquire lock failed");
            return;
        }
        // drawToLayer takes no lock itself; this wrapper holds the lock around it and always posts
        // a refresh.
        drawToLayer(layer, bitmap, destination, mode, true);
        drawLock.release();
    }

    public void drawToLayer(int layer, Bitmap bitmap, Rect destination, int mode, boolean redraw) {
        Canvas canvas = null;
        // A layer outside 0 to 3 leaves canvas null: nothing is drawn, but the destination is
        // still marked dirty.
        switch (layer) {
            case 0:
                canvas = canvasLayer0;
                break;
            case 1:
                canvas = canvasLayer1;
                break;
            case 2:
                canvas = canvasLayer2;
                break;
            case 3:
                canvas = canvasLayer3;
                break;
        }
        if (canvas != null) {
            // A null destination covers the whole content, held in a new Rect so that marking it
            // dirty does not share contentRect.
            if (destination == null)
                destination = new Rect(transform.contentRect);
            canvas.save();
            canvas.clipRect(destination);
            // Mode 0 clears the clipped area first, so the bitmap replaces it; any other mode
            // draws over the existing pixels.
            if (mode == 0)
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (bitmap != null) {
                // The whole source bitmap is scaled into destination with no paint, and so without
                // filtering.
                canvas.drawBitmap(bitmap, null, destination, null);
            }
            canvas.restore();
        }
        markDirty(destination, redraw);
    }

    public Bitmap copyLayer(int layer, Rect cropArea) {
        Bitmap bitmap = null;

        switch (layer) {
            case 0:
                bitmap = bitmapLayer0;
                break;
            case 1:
                bitmap = bitmapLayer1;
                break;
            case 2:
                bitmap = bitmapLayer2;
                break;
            case 3:
                bitmap = bitmapLayer3;
                break;
        }

        if (bitmap == null)
            return null;

        if (cropArea == null)
            cropArea = transform.contentRect;
        // The crop is clamped to the bitmap. Example: crop (-10, 5, 700, 300) on a 640x360 layer
        // gives x 0, y 5 and a 640x295 result; a crop with no overlap returns null.
        final int x = cropArea.left < 0 ? 0 : cropArea.left;
        final int y = cropArea.top < 0 ? 0 : cropArea.top;
        final int maxx = (bitmap.getWidth() < cropArea.right) ? bitmap.getWidth() : cropArea.right;
        final int maxy = (bitmap.getHeight() < cropArea.bottom) ? bitmap.getHeight() : cropArea.bottom;
        if (x >= maxx || y >= maxy)
            return null;

        bitmap = Bitmap.createBitmap(bitmap, x, y, maxx - x, maxy - y);
        return bitmap;
    }

    public void clearLayer(int layer, Rect destination, boolean redraw) {
        Canvas canvas = null;
        // Layer must be 0 to 3 here, since the chosen canvas is used without a null check.
        switch (layer) {
            case 0:
                canvas = canvasLayer0;
                break;
            case 1:
                canvas = canvasLayer1;
                break;
            case 2:
                canvas = canvasLayer2;
                break;
            case 3:
                canvas = canvasLayer3;
                break;
        }
        // A null destination clears the whole layer and marks all content dirty.
        if (destination == null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            canvas.save();
            canvas.clipRect(destination);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.restore();
        }
        markDirty(destination, redraw);
    }

    public void restoreLayer(Rect destination) {
        if (destination == null)
            destination = transform.contentRect;
        // Copies layer 3 onto layer 2 pixel for pixel over the same rect; it neither locks nor
        // marks anything dirty, so a refresh must be requested separately to show the result.
        canvasLayer2.drawBitmap(bitmapLayer3, destination, destination, null);
    }

    public void syncRefresh(Rect rect) {
        try {
            drawLock.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "syncRefresh() -> acquire lock failed");
            return;
        }
        refresh(rect);
        drawLock.release();
    }

    public void refresh(Rect area) {
        // Null marks the entire content; this does not take the lock.
        markDirty(area, true);
    }

    /**
     * The same single-permit lock that drawing and refreshes use; every acquire needs a matching
     * releaseDrawLock, or all drawing and refreshes stall.
     */
    public void acquireDrawLock() throws InterruptedException {
        drawLock.acquire();
    }

    public void releaseDrawLock() {
        drawLock.release();
    }

    public Canvas getLayer3Canvas() {
        return canvasLayer3;
    }

    public Canvas getLayer2Canvas() {
        return canvasLayer2;
    }

    public Bitmap getLayer3Bitmap() {
        return bitmapLayer3;
    }

    public Bitmap getLayer2Bitmap() {
        return bitmapLayer2;
    }

    // helper method to calculate the invalidation rect
    public void unionRectAround(Rect rect, float x, float y, float radius, boolean replace) {
        // brush bounds
        final int left = Math.max(0, (int) (x - radius));
        // A square of side 2*radius around (x, y), clamped to the content. Example: x 5, y 50,
        // radius 10 on 640x360 content gives (0, 40, 15, 60).
        final int top = Math.max(0, (int) (y - radius));
        final int right = Math.min(transform.getContentWidth(), (int) (x + radius));
        final int bottom = Math.min(transform.getContentHeight(), (int) (y + radius));
        // With replace false the rect only grows; starting from an empty rect at the origin would
        // keep (0, 0) inside, so the first point should use replace true.
        if (replace)
            rect.set(left, top, right, bottom);
        else {
            // union with the existing rect
            if (left < rect.left)
                rect.left = left;
            if (top < rect.top)
                rect.top = top;
            if (right > rect.right)
                rect.right = right;
            if (bottom > rect.bottom)
                rect.bottom = bottom;
        }
    }

    public CanvasTransform getTransform() {
        return transform;
    }

    public void drawToSurface(Bitmap bitmap, boolean scaleNearest) {
        // Draws one bitmap directly to the surface, outside the draw lock and dirty tracking; when
        // lockCanvas returns null, nothing is drawn.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            if (background == null)
                canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
            else {
                background.draw(canvas);
            }
            canvas.save();
            canvas.setMatrix(transform.matrix);
            // A null paint, used when scaleNearest is set, gives unfiltered nearest-pixel scaling.
            canvas.drawBitmap(bitmap, transform.contentRect, transform.contentRect, scaleNearest ? null : bitmapPaint);
            canvas.restore();
            surfaceHolder.unlockCanvasAndPost(canvas);
            // Marks all content dirty without posting, so the next refresh repaints every layer
            // over this frame.
            markDirty(null, false);
        }
    }

    private void markDirty(Rect area, boolean postRefresh) {
        DirtyRegion dr = dirty;
        // With no content yet, nothing is recorded or posted.
        if (transform.contentRect.isEmpty())
            return;

        if (!dr.refreshAll) {
            if (area == null) {
                dr.refreshAll = true;
                dr.dirtyRect.set(transform.contentRect);
            } else {
                // Rect.union on an empty rect takes the area as it is. Example on 640x360 content:
                // (0,0,320,360) then (320,0,640,360) union to the full content, which switches to
                // refreshAll.
                dr.dirtyRect.union(area);
                if (dr.dirtyRect.contains(transform.contentRect)) {
                    dr.refreshAll = true;
                    dr.dirtyRect.set(transform.contentRect);
                }
            }
        }

        if (postRefresh) {
            // Collapses queued refreshes into one; the new token also lets a message that is
            // already running but waiting for the lock see that it is stale.
            removeMessages(MSG_REFRESH);
            refreshToken = System.currentTimeMillis();
            sendMessage(obtainMessage(MSG_REFRESH, refreshToken));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        DirtyRegion dr = dirty;
        Rect scissor = refreshRect;
        CanvasTransform tl = transform;
        Paint paint = bitmapPaintEnabled ? bitmapPaint : null;
        long token = ((Long) msg.obj).longValue();

        try {
            drawLock.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "MSG_REFRESH :: Aquire lock interrupted!");
            return;
        }

        try {
            // Stale request: returning inside try lets finally release the lock, and the dirty
            // region stays for the newer message.
            if (refreshToken != token) {
                Log.w(TAG, "Skipping expired refresh request...");
                return;
            }

            Canvas canvas;
            if (dr.refreshAll) {
                // Full redraw: the scissor is the whole view and the entire surface is locked.
                scissor.set(tl.viewRect);
                canvas = surfaceHolder.lockCanvas();
            } else {
                // Content maps to view as content * scale + offset, widened by half a pixel and
                // clamped to the view. Example: dirty (10, 20, 30, 40) with scale 2 and offset
                // (100, 50) gives scissor (120, 90, 161, 131).
                float scale = tl.getScale();
                PointF offset = tl.getOffset();

                // map the dirty content rect to view coordinates, clipped to the view
                scissor.set(Math.round(Math.max(dr.dirtyRect.left * scale + offset.x - 0.5f, 0)),
                            Math.round(Math.max(dr.dirtyRect.top * scale + offset.y - 0.5f, 0)),
                            Math.round(Math.min(dr.dirtyRect.right * scale + offset.x + 0.5f, tl.getViewWidth())),
                            Math.round(Math.min(dr.dirtyRect.bottom * scale + offset.y + 0.5f, tl.getViewHeight())));
                // grow the dirty rect by one pixel within the content bounds
                if (dr.dirtyRect.left > 0)
                    dr.dirtyRect.left--;
                if (dr.dirtyRect.top > 0)
                    dr.dirtyRect.top--;
                // The source rect grows by one pixel on each side that stays inside the content,
                // e.g. (10, 20, 30, 40) becomes (9, 19, 31, 41).
                if (tl.contentRect.right > dr.dirtyRect.right)
                    dr.dirtyRect.right++;
                if (tl.contentRect.bottom > dr.dirtyRect.bottom)
                    dr.dirtyRect.bottom++;

                // Only the scissor area of the surface is locked, so background and layers repaint
                // just that part.
                canvas = surfaceHolder.lockCanvas(scissor);
            }

            if (canvas != null) {
                // The background is painted in view coordinates before the matrix is set; the
                // layers then go through the transform matrix with the same content rect as source
                // and destination.
                if (background == null)
                    canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
                else {
                    background.draw(canvas);
                }

                canvas.save();
                canvas.setMatrix(tl.matrix);

                if (!hideBaseLayers) {
                    if (bitmapLayer0 != null) {
                        canvas.drawBitmap(bitmapLayer0, dr.dirtyRect, dr.dirtyRect, paint);
                    }
                    if (bitmapLayer2 != null)
                        canvas.drawBitmap(bitmapLayer2, dr.dirtyRect, dr.dirtyRect, paint);
                }

                if (bitmapLayer3 != null)
                    canvas.drawBitmap(bitmapLayer3, dr.dirtyRect, dr.dirtyRect, paint);
                // Layer 1 goes last among the layers, above layer 3, and is hidden together with
                // layers 0 and 2.
                if ( bitmapLayer1 != null && !hideBaseLayers)
                    canvas.drawBitmap(bitmapLayer1, dr.dirtyRect, dr.dirtyRect, paint);

                canvas.restore();
                // The overlay draws after restore, in view coordinates, and receives the scissor;
                // overlay must be set before the first refresh, as it is used unchecked.
                overlay.drawOverlay(canvas, scissor);
                surfaceHolder.unlockCanvasAndPost(canvas);
                // The dirty region is cleared only after a frame is posted; with no canvas it is
                // kept for the next refresh.
                dr.reset();
            } else {
                Log.w(TAG, "MSG_REFRESH :: No canvas!");
            }
        } finally {
            drawLock.release();
        }
    }
}
