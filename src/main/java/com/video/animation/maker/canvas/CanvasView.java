/*
 * A SurfaceView that hosts the drawing canvas and decides, for each touch, whether it drives pinch
 * zoom and two-finger pan or goes to the active tool in ToolManager. All rendering goes through a
 * RenderHandler on its own HandlerThread. The constructor wires that handler to a HistoryManager
 * and a ToolManager, and both report back to this view through listener callbacks. onTouchEvent
 * and the two gesture listeners share the zooming, zoom, touchPending and cancelled fields: a
 * pinch or a two-finger scroll sets zooming and the tool's stroke is cancelled, and ACTION_UP or
 * ACTION_CANCEL resets all of them. Copy and paste turn the active tool's content into clipboard
 * items and back.
 */
package com.video.animation.maker.canvas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.video.animation.maker.DeviceCacheConfig;
import com.video.animation.maker.R;
import com.video.animation.maker.canvas.history.HistoryManager;
import com.video.animation.maker.canvas.layers.HistoryEvent;
import com.video.animation.maker.canvas.helper.BitmapHolder;
import com.video.animation.maker.canvas.tool.TextTool;
import com.video.animation.maker.canvas.tool.Tool;
import com.video.animation.maker.canvas.tool.TransformTool;
import com.video.animation.maker.canvas.layer.BaseLayer;
import com.video.animation.maker.canvas.layer.BitmapLayer;
import com.video.animation.maker.clipboard.ClipboardItem;
import com.video.animation.maker.clipboard.ImageItem;
import com.video.animation.maker.clipboard.TextItem;

import java.io.IOException;

public class CanvasView extends SurfaceView
        implements SurfaceHolder.Callback, SurfaceHolder.Callback2, HistoryManager.HistoryListener,
        ToolManager.ToolManagerCallback {
    /**
     * The render handler bound to the background looper; canvas drawing, transforms and locking
     * all go through it.
     */
    private final RenderHandler canvasSync;
    private final HistoryManager history;
    private final ToolManager toolManager;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetectorCompat gestureDetector;

    /**
     * surfaceReady makes onReady fire at most once. touchPending is true while the active tool
     * still accepts the current gesture; it starts true and is set back to true on every up or
     * cancel.
     */
    private boolean surfaceReady, touchPending;
    private CanvasListener listener;
    /**
     * zooming is true from the first pinch or two-finger scroll until the gesture ends. zoom is
     * the running zoom factor, multiplied by each scale step.
     */
    private boolean zooming;
    private float zoom;
    /**
     * historyPending is set by non-switch history changes and read through consumeHistoryPending.
     * drawInputDisabled keeps touches away from tools, but zoom and pan still work.
     */
    private boolean historyPending, drawInputDisabled;
    /**
     * cancelled is set by onRedrawRequested so that later touch events skip the gesture detectors
     * until an up or cancel. busy makes onTouchEvent ignore all input.
     */
    private boolean cancelled, busy;

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources resources = getResources();
        // Starts true so that the first gesture reaches the tool.
        touchPending = true;
        cancelled = false;
        zooming = false;
        final SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);
        holder.addCallback(this);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        // With long press and quick scale (double-tap then drag) turned off, only a real
        // two-finger pinch starts a zoom.
        gestureDetector.setIsLongpressEnabled(false);
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector,false);

        // Urgent display priority keeps rendering responsive. The thread is stopped only through
        // release() -> quit().
        final HandlerThread thread = new HandlerThread("CanvasDrawView", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        thread.setDaemon(false);
        thread.start();
        canvasSync = new RenderHandler(thread.getLooper());
        // History and tools share the one render handler and use this view as their listener and
        // callback.
        history = new HistoryManager(canvasSync,this);
        toolManager = new ToolManager(getContext(),canvasSync,this);

        // The border size from resources becomes the handler's stroke width.
        final int borderSize = resources.getDimensionPixelSize(R.dimen.canvas_border_size);
        canvasSync.setStrokeWidth(borderSize);
        canvasSync.setOverlay(toolManager);
        canvasSync.setSurfaceHolder(holder);
        canvasSync.setListener(canvasCallback);

        history.setMaxEvents(50);   // How much used for History Undo Redo
        // History is capped both by event count and by the device-dependent byte budget from
        // DeviceCacheConfig.
        history.setMaxBytes(DeviceCacheConfig.getHistoryCacheSize());
    }

    /**
     * Tools and history storage are cleared while the render handler is still running, and only
     * then is the handler quit.
     */
    public void release() {
        toolManager.clear();
        history.clearStorage();
        canvasSync.quit();
    }

    public void setInputMask(int mask, int range) {
        toolManager.setInputMask(mask, range);
    }

    /**
     * Only stores the flag. onTouchEvent reads it and then drops tool input for the current
     * gesture.
     */
    public void setDrawInputDisabled(boolean flag) {
        if(drawInputDisabled != flag) {
            drawInputDisabled = flag;
        }
    }

    public void setOverPanDisabled(boolean flag) {
        canvasSync.getTransform().setFill(flag);
    }

    public int setCanvasSize(int width, int height) {
        return canvasSync.setCanvasSize(width, height);
    }

    public String saveToolStates() {
        return toolManager.saveState();
    }

    public void restoreToolStates(String toolStates) {
        toolManager.restoreState(toolStates);
    }

    /**
     * Going busy pauses the active tool first and then hides the base layers. Leaving busy shows
     * them again and redraws layer 3 with no bitmap, passing animate through. While busy,
     * onTouchEvent returns false for every event.
     */
    public void setBusy(boolean flag, boolean animate) {
        if(busy != flag) {
            busy = flag;
            if(flag) {
                toolManager.pauseActiveTool();
                canvasSync.setHideBaseLayers(flag);
            }
            else {
                canvasSync.setHideBaseLayers(flag);
                canvasSync.drawToLayer(3, null, null,0,animate);
            }
        }
    }

    public void setCanvasHistoryId(String historyId) {
        // When setActiveHistory returns true, the active tool is paused and historyPending is
        // cleared. onHistoryChanged does not mark a switch as pending, so nothing stale is left
        // over from the previous history.
        if(history.setActiveHistory(historyId))
        {
            toolManager.pauseActiveTool();
            historyPending = false;
        }
    }

    public void setOnCanvasListener(CanvasListener listener) {
        this.listener = listener;
    }

    public void setCanvasBackgroundColor(int color) {
        canvasSync.setBackgroundColor(color);
    }

    public void setCanvasBackground(Drawable drawable) {
        canvasSync.setBackground(drawable);
    }

    public void setCanvasBackgroundBitmap(Bitmap bitmap) {
        // The background bitmap goes to layer 0 and the foreground bitmap (next method) to layer
        // 1.
        canvasSync.drawBitmap(0, bitmap, null,0);
    }

    public void setCanvasForegroundBitmap(Bitmap bitmap) {
        canvasSync.drawBitmap(1, bitmap, null,0);
    }

    public RenderHandler getCanvasSync() {
        return canvasSync;
    }

    public ToolManager getToolManager() {
        return toolManager;
    }

    /**
     * Set by onHistoryChanged for changes other than a switch of history. Pass true to read the
     * flag and clear it in one step.
     */
    public boolean consumeHistoryPending(boolean markAsConsumed) {
        boolean pending = historyPending;
        if(markAsConsumed) {
            historyPending = false;
        }
        return pending;
    }

    /**
     * The undo runs only when no tool is busy. Either way the method returns true. redo below
     * follows the same rule.
     */
    public boolean undo() {
        if(!toolManager.isToolBusy()) {
            history.undo();
        }
        else {
            Log.w("CanvasDrawView", "Failed to undo! Can't undo while a tool is busy!");
        }
        return true;
    }

    public boolean redo() {
        if(!toolManager.isToolBusy()) {
            history.redo();
        }
        else {
            Log.w("CanvasDrawView", "Failed to redo! Can't redo while a tool is busy!");
        }
        return true;
    }

    public void resetCanvas() {
        canvasSync.relayoutAndRefresh();
    }

    // Copies the transformed selection, the active text or the whole canvas into a clipboard item
    public ClipboardItem copyToBundle(Bundle data) {
        // error ends up as 0 on success or as a negative code, and the bundle receives it under
        // "error" with the source tag under "copy_from". clip stays null on every failure.
        int error;
        String fromTag = null;

        ClipboardItem clip = null;
        BitmapHolder dupe;
        Bitmap bitmap;
        Tool tool = toolManager.getActiveTool();
        // Tool id 8 is handled as the TransformTool and id 10 as the TextTool. Any other tool
        // copies the whole layer-2 bitmap.
        switch(tool.getToolId()) {
            default: {
                fromTag = "canvas";
                try {
                    // The draw lock is held while layer 2 is read and copied, and the finally
                    // block releases it. If the wait is interrupted, -27 is reported and the lock
                    // is never taken.
                    canvasSync.acquireDrawLock();
                }
                catch(InterruptedException ex) {
                    Log.e("CanvasDrawView",
                            "getCanvasBitmap() -> acquire lock interrupted!");
                    error = -27;
                    break;
                }

                try {
                    bitmap = canvasSync.getLayer2Bitmap();
                    // The copy keeps the source config. If memory runs out, the catch below
                    // reports -7.
                    bitmap = bitmap.copy(bitmap.getConfig(),true);  // mutable copy
                    if(bitmap != null) {
                        dupe = BitmapHolder.wrap(bitmap);
                        ImageItem.ImageItemBuilder builder = new ImageItem.ImageItemBuilder();
                        try {
                            // build takes its own share of the holder, so the local dupe is
                            // released right after. That leaves the item as the holder of the
                            // bitmap.
                            clip = builder.build(dupe,null,null,false);
                            error = 0;
                        }
                        catch(IllegalArgumentException ex) {
                            Log.e("CanvasDrawView", ex.getMessage());
                            error = -45;
                        }
                        catch(IOException ex) {
                            Log.e("CanvasDrawView", ex.getMessage());
                            error = -45;
                        }
                        dupe.release();
                    }
                    else {
                        Log.e("CanvasDrawView",
                                "copy() -> No draw image on the canvas!");
                        error = -207;
                    }
                }
                catch(OutOfMemoryError ex) {
                    Log.e("CanvasDrawView",
                            "getCanvasBitmap() -> Failed to copy bitmap!",ex);
                    error = -7;
                }
                finally {
                    canvasSync.releaseDrawLock();
                }
                break;
            }

            case 8: {
                fromTag = "selection";
                TransformTool transform = (TransformTool)tool;
                BaseLayer layer = transform.getTransformObject();
                if(layer != null && layer instanceof BitmapLayer) {
                    dupe = ((BitmapLayer)layer).copyFrame();
                    if(dupe != null) {
                        ImageItem.ImageItemBuilder builder = new ImageItem.ImageItemBuilder();

                        try {
                            // The matrix is copied so that later changes to the tool's matrix do
                            // not reach the clipboard item. The flag is true for selections and
                            // false for whole-canvas copies.
                            clip = builder.build(dupe,new Matrix(transform.getMatrix()),
                                    layer.getBounds(),true);
                            error = 0;
                        }
                        catch(IllegalArgumentException ex) {
                            Log.e("CanvasDrawView", ex.getMessage());
                            error = -45;
                        }
                        catch(IOException ex) {
                            Log.e("CanvasDrawView", ex.getMessage());
                            error = -45;
                        }
                        dupe.release();
                    }
                    else {
                        Log.e("CanvasDrawView",
                                "copy() -> No image on the transform object!");
                        error = -207;
                    }
                }
                else {
                    Log.e("CanvasDrawView",
                            "copy() -> There is no content to copy from transform tool!");
                    error = -207;
                }
                break;
            }
            case 10: {
                fromTag = "text";
                TextTool text = (TextTool)tool;
                // A text copy does not fail at this point, so error is always 0 here.
                clip = new TextItem.TextItemBuilder().build(text);
                error = 0;
                break;
            }
        }

        data.putString("copy_from",fromTag);
        data.putInt("error",error);
        return clip;
    }

    /**
     * Returns 0 on success, -218 when the image cannot be inserted or there is no text tool, and
     * -227 for any other kind of item, null included, since instanceof is false for null.
     */
    public int pasteFromClipboard(ClipboardItem item) {
        if(item instanceof ImageItem) {
            ImageItem image = (ImageItem)item;
            // getBitmap gives a new holder reference. insertImage takes its own, so this one is
            // released here.
            BitmapHolder frame = image.getBitmap();
            boolean inserted = insertImage(frame, image.getBounds(),image.getMatrix(),
                    image.isFlagged());
            frame.release();

            return inserted ? 0 : -218;

        }
        else if(item instanceof TextItem) {
            TextItem text = (TextItem)item;
            // The text tool is fetched by id 10 even when it is not the active tool.
            TextTool textTool = (TextTool)toolManager.getTool(10);
            if(textTool != null) {
                text.applyTo(textTool);
                textTool.setTextWithTransform(text.getText(),text.getMatrix(),text.getBounds());
                return 0;
            }
            else {
                return -218;
            }
        }
        else {
            return -227;
        }
    }

    /**
     * Needs a non-null frame and a ready canvas, and otherwise returns false. The frame is wrapped
     * in a new BitmapLayer, bounds are applied only if given, and the layer goes to the transform
     * tool (id 8) with the matrix and flag.
     */
    public boolean insertImage(BitmapHolder frame, RectF bounds, Matrix matrix, boolean flagged) {
        boolean inserted = false;

        if(frame != null) {
            if(canvasSync.isReady()) {
                TransformTool transform = (TransformTool)toolManager.getTool(8);

                BitmapLayer image = new BitmapLayer();
                image.setFrame(frame);
                if(bounds != null) {
                    image.setBounds(bounds);
                }

                transform.setTransformObject(image,matrix,flagged);
                inserted = true;
            }
            else {
                Log.w("CanvasDrawView","insertImage() -> Canvas not ready!");
            }
        }
        else{
            Log.w("CanvasDrawView","insertImage() -> Invalid params!");
        }
        return inserted;
    }

    /**
     * Returns false when the canvas is not ready or there is no text tool with id 10.
     */
    public boolean insertText(String text, float x, float y) {
        if(canvasSync.isReady()) {
            TextTool textTool = (TextTool)toolManager.getTool(10);
            if(textTool != null) {
                textTool.setTextPosition(text, x, y);
                return true;
            }
        }
        else {
            Log.w("CanvasDrawView","insertText() -> Canvas not ready!");
        }
        return false;
    }

    /**
     * Returns null unless the transform tool is active, holds a BitmapLayer, and that layer yields
     * a frame copy. The state gets its own matrix copy plus the layer bounds.
     */
    public TransformTool.TransformState getSelectedImage() {
        if(8 == toolManager.getActiveToolId()) {
            TransformTool transform = (TransformTool)toolManager.getActiveTool();
            BaseLayer layer  = transform.getTransformObject();
            if(layer != null && layer instanceof BitmapLayer) {
                BitmapHolder frame = ((BitmapLayer) layer).copyFrame();
                if(frame != null) {
                    TransformTool.TransformState state = new TransformTool.TransformState(
                            frame,new Matrix(transform.getMatrix()),layer.getBounds());
                    frame.release();
                    return state;
                }
            }
        }
        return null;
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        canvasSync.syncRefresh(null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If no listener is set yet, surfaceReady stays false, so a later surfaceCreated can still
        // report onReady once.
        if(listener != null && !surfaceReady) {
            surfaceReady = true;
            listener.onReady();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The new size reaches the handler before the refresh, so that redraw uses it.
        canvasSync.setSurfaceSize(width, height);
        canvasSync.syncRefresh(null);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    @Override
    public void onHistoryEvent(HistoryEvent event) {
        history.addHistoryEvent(event);
    }

    @Override
    public void onHistoryChanged(boolean isSwitch, boolean canUndo, boolean canRedo) {
        // A history switch does not count as a pending change, but the listener still hears the
        // current undo and redo availability.
        if(!isSwitch) {
            historyPending = true;
        }
        if(listener != null) {
            listener.onStateChanged(canUndo,canRedo);
        }
    }

    @Override
    public boolean tryUndoOnCanvas(RenderHandler canvas, HistoryEvent event) {
        return toolManager.undoOnActiveTool(canvas,event);
    }

    @Override
    public boolean tryRedoOnCanvas(RenderHandler canvas, HistoryEvent event) {
        return toolManager.redoOnActiveTool(canvas,event);
    }

    @SuppressLint({ "NewApi", "ClickableViewAccessibility" })
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The local zoom is separate from the zoom field and only records whether the scale
        // detector used the event.
        boolean hit = false, zoom = false;

        int action = event.getActionMasked();
        RenderHandler syncTo = canvasSync;
        // Touches are ignored while busy or before the handler is ready. The method then returns
        // false and no gesture flags change.
        if(!busy && syncTo.isReady()) {
            if(!cancelled) {
                try {
                    syncTo.acquireDrawLock();
                }
                catch(InterruptedException ex) {
                    Log.e("CanvasDrawView","onTouchEvent() -> acquire lock interrupted!");
                    // If the lock wait is interrupted, the event is dropped without reaching the
                    // tool.
                    return hit;  // false
                }

                // The detectors run under the draw lock. Their listeners can set zooming while the
                // lock is held, and during zoom or pan the canvas is refreshed on every event
                // before the lock is released.
                zoom = scaleDetector.onTouchEvent(event);
                hit |= zoom;
                hit |= gestureDetector.onTouchEvent(event);
                if(this.zooming) {
                    syncTo.refresh(null);
                }
                syncTo.releaseDrawLock();
            }

            // The tool is cancelled once per gesture. The first event after zooming starts sends a
            // synthetic ACTION_CANCEL and sets touchPending to false, so the tool gets nothing
            // more until the next gesture. For example, if a one-finger stroke becomes a
            // two-finger scroll, the stroke is dropped and the remaining events only pan.
            if(this.zooming) {
                if(touchPending) {
                    touchPending = false;
                    if(!drawInputDisabled) {
                        // send a fake cancel event so the tool drops the current stroke
                        event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_CANCEL,
                                0.f,
                                0.f,
                                0);
                        toolManager.onTouchEvent(event);
                        event.recycle();
                    }
                }
            }
            else if(touchPending) {
                if(!drawInputDisabled) {
                    // The tool's return value decides whether it keeps receiving this gesture. If
                    // it returns false, later events skip the tool until an up or cancel.
                    touchPending = toolManager.onTouchEvent(event);
                    hit |= touchPending;
                }
                else {
                    touchPending = false;
                }
            }

            // An up or cancel ends the gesture. Both flags are reset so that the next gesture
            // reaches the tool and the detectors again. endBatch pairs with the beginBatch from
            // whichever listener started zooming.
            switch(action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    touchPending = true;
                    cancelled = false;
                    // end the zoom/pan batch and redraw the canvas
                    if(zooming) {
                        zooming = false;
                        canvasSync.endBatch();
                        canvasSync.syncRefresh(null);
                    }
                    break;
                }
            }
        }
        return hit;
    }

    @Override
    public void onRedrawRequested() {
        // Sets cancelled so that onTouchEvent stops feeding the detectors, and sends a synthetic
        // cancel to both detectors to end any gesture in progress. zooming stays set until
        // onTouchEvent sees the next up or cancel.
        cancelled = true;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0.f,0.f,0);

        scaleDetector.onTouchEvent(event);   // call scaleListener
        gestureDetector.onTouchEvent(event);    // call gestureListener

        event.recycle();
    }

    private final RenderHandler.RenderListener canvasCallback = new RenderHandler.RenderListener() {
        @Override
        public void onCanvasCreated(CanvasTransform canvasTransform) {
            Log.i("TEST", "onCanvasReady()");
        }

        @Override
        public void onViewportChanged(CanvasTransform transform) {
            // Every tool receives the new viewport transform.
            toolManager.applyToAllTools(transform);
        }

        @Override
        public void onTransformChanged(float zoom, float panX, float panY) {
            if(listener != null) {
                listener.onZoomChanged(zoom, panX, panY);
            }
        }
    };

    // Two-finger pan of the canvas
    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // Panning needs two or more pointers. A one-finger scroll returns true without
                    // effect, which leaves that input to the tool.
                    boolean panStarted = 1 < e2.getPointerCount();
                    if (!zooming) {
                        // The current zoom is read when the batch begins, so a pinch later in the
                        // same gesture continues from it. The zooming check makes beginBatch run
                        // once per gesture.
                        if (panStarted) {
                            zooming = true;
                            zoom = canvasSync.getTransform().getZoom();
                            canvasSync.beginBatch();
                        }
                    }
                    if (panStarted) {
                        // Scroll distances are previous minus current, so they are negated.
                        // Fingers moving 10px right give dx = -10, and the canvas pans by +10.
                        canvasSync.panBy(-dx, -dy, false);
                    }
                    return true;
                }
            };
    // Pinch zoom of the canvas
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Like onScroll, this starts the batch only if zooming is not already set. A
                    // gesture that both scrolls and pinches therefore begins exactly one batch.
                    if (!zooming) {
                        zooming = true;
                        zoom = canvasSync.getTransform().getZoom();
                        canvasSync.beginBatch();
                    }
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Scale factors multiply together. A start of 2.0 with factors 1.1 and then
                    // 1.05 gives 2.2 and then 2.31, each applied around the current focus point.
                    zoom *= detector.getScaleFactor();
                    canvasSync.zoomAt(zoom, detector.getFocusX(), detector.getFocusY(), false);
                    return true;
                }
            };



    /**
     * Calls happen only after a listener is set with setOnCanvasListener; otherwise the events are
     * dropped.
     */
    public interface CanvasListener {
        /**
         * Invoked once when the drawing surface has been created for the first time.
         */
        void onReady();

        /**
         * Invoked when {@link RenderHandler.RenderListener#onTransformChanged(float, float, float)} has been invoked.
         *
         * @param zoom Current zoom factor.
         * @param panX Current x-translation value.
         * @param panY Current y-translation value.
         */
        void onZoomChanged(float zoom, float panX, float panY);

        /**
         * Invoked when undo and/or redo is available for activity.
         *
         * @param undo True when undo is available.
         * @param redo True when redo is available.
         */
        void onStateChanged(boolean undo, boolean redo);
    }
}
