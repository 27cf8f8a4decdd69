/*
 * Drawing tool that sends canvas touches to a gesture handler driving a brush, and view touches to
 * an overlay or touch widget. getBrush creates brushes lazily, caches them by type in brushCache
 * and initialises them from savedState, so values saved for a brush type still apply when that
 * brush is first built later. On each ACTION_DOWN, onCanvasTouch picks the brush for the stroke
 * and hands it to strokeHandler. Finished strokes come back through strokeListener as history
 * events. A widget change sets suppressInput, which keeps canvas touches from drawing until that
 * gesture ends.
 */
package com.video.animation.maker.canvas.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.video.animation.maker.canvas.CanvasTransform;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.layers.GenericHistoryEvent;
import com.video.animation.maker.canvas.layers.HistoryEvent;
import com.video.animation.maker.canvas.brush.BaseBrush;
import com.video.animation.maker.canvas.brush.CircleBrush;
import com.video.animation.maker.canvas.brush.EraserBrush;
import com.video.animation.maker.canvas.brush.HighlighterBrush;
import com.video.animation.maker.canvas.brush.PenBrush;
import com.video.animation.maker.canvas.brush.PencilBrush;
import com.video.animation.maker.canvas.brush.PressureBrush;
import com.video.animation.maker.canvas.tool.ruler.EmptyWidget;
import com.video.animation.maker.canvas.tool.ruler.LineHandle;
import com.video.animation.maker.canvas.tool.ruler.RotatableRectHandle;
import com.video.animation.maker.canvas.tool.ruler.RulerHandle;
import com.video.animation.maker.canvas.tool.ruler.TouchHandle;
import com.video.animation.maker.canvas.tool.ruler.Widget;
import com.video.animation.maker.canvas.tool.gesture.GestureTool;
import com.video.animation.maker.canvas.tool.gesture.IdleTool;
import com.video.animation.maker.canvas.tool.gesture.NoopTool;
import com.video.animation.maker.canvas.tool.gesture.PathDrawTool;
import com.video.animation.maker.canvas.tool.gesture.ScaleTool;
import com.video.animation.maker.canvas.touch.TouchData;

import java.util.HashSet;
import java.util.Set;

public class DrawTool extends Tool implements ColorHolder {
    public interface BrushChangeListener {
        void onBrushChanged(int newType);
    }

    /**
     * Each history event a stroke produces is pushed onto the tool's undo history.
     */
    private GestureTool.ToolListener strokeListener = new GestureTool.ToolListener() {
        @Override public void onResult(HistoryEvent event) {
            pushHistory(event);
        }
    };
    private Widget.Listener widgetListener = new Widget.Listener() {
        @Override public void onChanged() {
            // Once an overlay widget changes during a gesture, that gesture must not also draw;
            // onCanvasTouch clears the flag on ACTION_UP or ACTION_CANCEL.
            suppressInput = true;
            requestRedraw();
        }
    };
    private final Set<BrushChangeListener> listeners = new HashSet<>();
    /**
     * Color, opacity, size and blur settings act on brush, while selectedBrush is whatever
     * applyBrushIndex last gave strokeHandler; the two differ, for example, while the eraser is
     * drawing.
     */
    private BaseBrush brush;
    boolean suppressInput;
    private BaseBrush selectedBrush;
    /**
     * -1 means "not set yet", so the first setter call with any real value always takes effect.
     */
    private int toolMode = -1;
    private int brushIndex = -1;
    /**
     * Brush type last handed to strokeHandler; applyBrushIndex compares against it to skip a
     * redundant swap.
     */
    private int stylusBrushIndex = -1;
    private int buttonBrushIndex = -1;
    private int overlayType = -1;
    private boolean eraserMode;
    private boolean previewEnabled;
    private EmptyWidget touchTool;
    private GestureTool strokeHandler;
    private TouchHandle overlayTool;
    /**
     * Holds every value passed to onLoadState; it initialises brushes built later and carries
     * their values through onSaveState.
     */
    private final Bundle savedState = new Bundle();
    private final SparseArray<BaseBrush> brushCache = new SparseArray<>();
    private final SparseArray<TouchHandle> overlayCache = new SparseArray<>();

    public DrawTool(Context context, RenderHandler canvas, ToolListener listener) {
        super(context, canvas, listener, 9, "Draw");
        // The mode must be set before any touch, because onCanvasTouch uses strokeHandler without a
        // null check.
        setToolMode(0);
        setOverlayType(1);
        setBrushIndex(1);
        setButtonBrushIndex(0);
    }

    public void addBrushChangeListener(BrushChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * A mode change builds a new gesture handler and gives it the stroke listener and
     * selectedBrush. Mode 1 also creates touchTool once and reuses it afterwards. A mode outside 0
     * to 4 keeps the previous handler but is still recorded. At construction selectedBrush is
     * still null, so the handler has no brush until the first ACTION_DOWN.
     */
    public void setToolMode(int mode) {
        if (toolMode != mode) {
            switch (mode) {
                case 0:
                    strokeHandler = new ScaleTool(canvas);
                    break;
                case 1:
                    if (touchTool == null) {
                        touchTool = new EmptyWidget(canvas, widgetListener);
                    }
                    strokeHandler = new ScaleTool(canvas);
                    break;
                case 2:
                    strokeHandler = new NoopTool(canvas);
                    break;
                case 3:
                    strokeHandler = new IdleTool(canvas);
                    break;
                case 4:
                    strokeHandler = new PathDrawTool(canvas);
            }
            strokeHandler.setListener(strokeListener);
            strokeHandler.setEngine(selectedBrush);
            toolMode = mode;
        }
    }

    /**
     * Only a brush type that getBrush can build updates brushIndex and notifies listeners. The
     * change reaches strokes at the next ACTION_DOWN, not during a stroke already in progress.
     */
    public void setBrushIndex(final int index) {
        if (brushIndex != index) {
            brush = getBrush(index);
            if (brush != null) {
                brushIndex = index;
                for (BrushChangeListener listener : listeners) {
                    listener.onBrushChanged(index);
                }
            }
        }
    }

    /**
     * Brush type for strokes made with the stylus secondary button held; it is picked up at the
     * next ACTION_DOWN.
     */
    public void setButtonBrushIndex(int index) {
        if (buttonBrushIndex != index) {
            buttonBrushIndex = index;
        }
    }

    /**
     * Listeners see type 0 (the eraser) while eraser mode is on and the normal brushIndex once it
     * is off. The brush that draws changes only at the next ACTION_DOWN.
     */
    public void setEraserMode(final boolean mode) {
        if (eraserMode != mode) {
            eraserMode = mode;
            for (BrushChangeListener listener : listeners) {
                listener.onBrushChanged(mode ? 0 : brushIndex);
            }
        }
    }

    /**
     * Each overlay type's handle is built once and then reused from overlayCache, so switching
     * back returns the same widget with its state. The canvas is refreshed so the newly chosen
     * overlay is drawn.
     */
    public void setOverlayType(int type) {
        if (overlayType != type) {
            overlayTool = overlayCache.get(type);
            if (overlayTool == null) {
                switch (type) {
                    case 1:
                        overlayTool = new LineHandle(context, canvas, widgetListener);
                        break;
                    case 2:
                        overlayTool = new RulerHandle(context, canvas, widgetListener);
                        break;
                    case 3:
                        overlayTool = new RotatableRectHandle(context, canvas, widgetListener);
                        break;
                }
                overlayCache.put(type, overlayTool);
            }
            canvas.syncRefresh(null);
            overlayType = type;
        }
    }

    public int getBrushIndex() {
        return brushIndex;
    }

    public boolean isEraserMode() {
        return eraserMode;
    }

    /**
     * Shows or hides the overlay; the canvas is redrawn on change.
     *
     * @param enabled {@code true} to show the overlay, {@code false} to hide it
     */
    public void setPreviewEnabled(boolean enabled) {
        if (previewEnabled != enabled) {
            previewEnabled = enabled;
            canvas.syncRefresh(null);
        }
    }

    /**
     * Query whether the overlay is shown
     *
     * @return {@code true} if the overlay is shown
     */
    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public int getOverlayType() {
        return overlayType;
    }

    /**
     * Opacity, color and stroke size always go to brush, even in eraser mode; blur is the one
     * setting redirected to the eraser.
     */
    public void setOpacity(float level) {
        brush.setAlpha(level);
    }

    /**
     * While eraser mode is on, blur is applied to the eraser (type 0) instead of the current
     * brush.
     */
    public void setBlurLevel(float level) {
        if (eraserMode) {
            BaseBrush brush = getBrush(0);
            brush.setBlur(level);
        } else {
            brush.setBlur(level);
        }
    }

    @Override
    public void setColor(int color) {
        brush.setColor(color);
    }

    public void setStrokeSize(float size) {
        brush.setWidth(size);
    }

    /**
     * The base stroke size is the eraser's width (brush type 0), separate from the current brush's
     * width.
     */
    public void setBaseStrokeSize(float size) {
        BaseBrush base = getBrush(0);
        base.setWidth(size);
    }

    public boolean isBrushActive() {
        return brush.drawsPoint();
    }

    public float getOpacity() {
        return brush.getAlpha();
    }

    public float getBlurLevel() {
        return (eraserMode) ? getBrush(0).getBlur() : brush.getBlur();
    }

    @Override
    public int getColor() {
        return brush.getColor();
    }

    public float getStrokeSize() {
        return brush.getWidth();
    }

    public float getBaseStrokeSize() {
        BaseBrush base = getBrush(0);
        return base.getWidth();
    }

    /**
     * Under the draw lock, copies layer 2 before clearing it so the history event holds the
     * content the clear removed and the clear can be undone.
     */
    public void clearAll() {
        RenderHandler canvas = this.canvas;
        try {
            canvas.acquireDrawLock();
            // Keep a copy of the layer for the undo history
            Bitmap snapshot = canvas.copyLayer(2, null);
            if (snapshot != null) {
                canvas.clearLayer(2, null, true);
                GenericHistoryEvent.Builder event = createHistoryRecord();
                event.setBitmap(snapshot);
                pushHistory(event.build());
                // The snapshot is recycled right after the event is built and pushed, and is not
                // used again here.
                snapshot.recycle();
            } else {
                // If no snapshot can be made, the layer is left uncleared, so nothing is lost
                // without an undo record.
                Log.w("DrawTool",
                        "clearAll() -> Failed to create undo history event!");
            }
        } catch (InterruptedException ignore) {
        } finally {
            canvas.releaseDrawLock();
        }
    }

    /**
     * The path is drawn with the eraser while eraser mode is on, otherwise with the current brush.
     */
    public void drawPath(Canvas c, Path path) {
        if (eraserMode) {
            BaseBrush brush = getBrush(0);
            brush.drawPath(c, path);
        } else {
            brush.drawPath(c, path);
        }
    }

    /**
     * Brushes not built yet read these values from savedState later in getBrush; brushes already
     * in the cache are updated now.
     */
    @Override protected void onLoadState(Bundle state) {
        savedState.putAll(state);
        for (int i = 0, count = brushCache.size(); i < count; ++i) {
            int type = brushCache.keyAt(i);
            BaseBrush brush = brushCache.get(type);
            restoreBrush(state, type, brush);
        }
    }

    @Override protected void onSaveState(Bundle state) {
        // Retain state for brushes we haven't used yet.
        state.putAll(savedState);
        // Save state for any brush we have created.
        for (int i = 0, e = brushCache.size(); i < e; ++i) {
            int type = brushCache.keyAt(i);
            BaseBrush brush = brushCache.get(type);
            // The "draw_<type>_<field>" keys must match the ones restoreBrush reads; for example
            // type 3's color is stored under "draw_3_color".
            state.putFloat("draw_" + type + "_opacity_level", brush.getAlpha());
            state.putInt("draw_" + type + "_color", brush.getColor());
            state.putFloat("draw_" + type + "_stroke_size", brush.getWidth());
            state.putFloat("draw_" + type + "_blur_level", brush.getBlur());
        }
    }

    /**
     * A refresh is only needed when the overlay is shown, because draw paints it only while the
     * tool is active.
     */
    @Override protected void onActivate() {
        if (previewEnabled) {
            canvas.syncRefresh(null);
        }
    }

    @Override protected void onDeactivate() {
        if (previewEnabled) {
            canvas.syncRefresh(null);
        }
    }

    /**
     * The overlay, the gesture handler and every brush already cached follow the new canvas
     * transform.
     */
    @Override public void onCanvasAttached(CanvasTransform transform) {
        overlayTool.update(transform);
        strokeHandler.onConfigChanged(transform);
        for (int i = 0, count = brushCache.size(); i < count; ++i) {
            BaseBrush brush = brushCache.valueAt(i);
            brush.updateScale(transform);
        }
    }

    /**
     * In mode 0 the overlay gets the event only while it is shown, and once a widget change has
     * set suppressInput the event counts as consumed. In mode 1 touchTool gets the event, but the
     * event is never reported as consumed. Other modes ignore view touches.
     */
    @Override public boolean onViewTouch(TouchData event) {
        boolean consumed = false;
        switch (toolMode) {
            case 0: {
                if (previewEnabled) {
                    consumed |= overlayTool.onTouchEvent(event);
                    if (suppressInput) {
                        consumed = true;
                    }
                }
                break;
            }
            case 1:
                touchTool.onTouchEvent(event);
                break;
        }
        return consumed;
    }

    @SuppressLint("NewApi")
    @Override public boolean onCanvasTouch(TouchData event) {
        int action = event.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            // Eraser end of a stylus erases, secondary button uses its own brush
            int brushIndex = this.brushIndex;
            // MotionEvent tool type and button state exist only from API 14, so on older releases
            // eraser mode is the only thing that overrides brushIndex.
            if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > Build.VERSION.SDK_INT) {
                if (eraserMode) {
                    brushIndex = 0;
                }
            } else if (MotionEvent.TOOL_TYPE_ERASER == event.event.getToolType(0)) {
                brushIndex = 0;
            } else if (MotionEvent.BUTTON_SECONDARY == event.event.getButtonState()) {
                brushIndex = this.buttonBrushIndex;
            } else if (eraserMode) {
                brushIndex = 0;
            }
            applyBrushIndex(brushIndex);
        }
        // While suppressInput is set, strokeHandler sees none of the gesture's events, including
        // its ACTION_UP, and false is returned.
        boolean result = suppressInput ? false : strokeHandler.onTouch(event);
        // The flag is cleared only after the end event has been skipped, so the next gesture draws
        // normally.
        if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            suppressInput = false;
        }
        return result;
    }

    @Override public void draw(Canvas canvas, Rect dirty) {
        // The overlay is drawn only in mode 0, the same mode in which onViewTouch sends touches to
        // it.
        if (isActive() && previewEnabled && toolMode == 0) {
            overlayTool.draw(canvas, dirty);
        }
    }

    /**
     * Any key missing from state falls back to a per-type default. For example, type 4 with
     * nothing saved gets width 5.0, opacity 0.5 and color 0xFFFFFF00; types above 5 get width 1.0,
     * opacity 1.0 and 0xFF000000; only type 0 has a non-zero default blur of 0.2.
     */
    private void restoreBrush(
            Bundle state, int type, BaseBrush brush) {
        float defaultOpacity = 1.0f, defaultStroke, defaultBlur = 0.0f;
        int defaultColor = 0xFF000000;
        switch (type) {
            case 0:
                defaultStroke = 7.0f;
                defaultBlur = 0.2f;
                break;
            case 1:
                defaultStroke = 0.7f;
                break;
            case 2:
                defaultStroke = 0.6f;
                break;
            case 3:
                defaultStroke = 4.5f;
                defaultOpacity = 0.12f;
                break;
            case 4:
                defaultStroke = 5.0f;
                defaultOpacity = 0.5f;
                defaultColor = 0xFFFFFF00;
                break;
            case 5:
                defaultStroke = 1.5f;
                break;
            default:
                defaultStroke = 1.0f;
                break;
        }
        float opacity = state.getFloat(
                "draw_" + type + "_opacity_level", defaultOpacity);
        int color = state.getInt(
                "draw_" + type + "_color", defaultColor);
        float stroke = state.getFloat(
                "draw_" + type + "_stroke_size", defaultStroke);
        float blur = state.getFloat(
                "draw_" + type + "_blur_level", defaultBlur);
        brush.setAlpha(opacity);
        brush.setColor(color);
        brush.setWidth(stroke);
        brush.setBlur(blur);
    }

    /**
     * An index already on the handler is skipped. An index getBrush cannot build leaves the
     * previous brush and stylusBrushIndex in place.
     */
    private void applyBrushIndex(final int index) {
        if (stylusBrushIndex != index) {
            final BaseBrush brush = getBrush(index);
            if (brush != null) {
                strokeHandler.setEngine(brush);
                stylusBrushIndex = index;
                selectedBrush = brush;
            }
        }
    }

    /**
     * Returns the cached brush for a type, or builds it, caches it and restores its settings from
     * savedState. An unknown type is logged, not cached, and gives null.
     */
    private BaseBrush getBrush(int type) {
        BaseBrush brush = brushCache.get(type);
        if (brush == null) {
            switch (type) {
                case 0:
                    brush = new EraserBrush(context, canvas);
                    break;
                case 1:
                    brush = new CircleBrush(context, canvas);
                    break;
                case 2:
                    brush = new PencilBrush(context, canvas);
                    break;
                case 3:
                    brush = new PenBrush(context, canvas);
                    break;
                case 4:
                    brush = new HighlighterBrush(context, canvas);
                    break;
                case 5:
                    brush = new PressureBrush(context, canvas);
                    break;
                default:
                    Log.e("DrawTool",
                            "getBrushType() -> Brush type " + type + " invalid!");
            }
            if (brush != null) {
                brushCache.put(type, brush);
                restoreBrush(savedState, type, brush);
            }
        }
        return brush;
    }
}
