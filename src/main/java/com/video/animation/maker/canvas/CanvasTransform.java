/*
 * Maps a content bitmap into a view: it first fits the content centered with its aspect ratio
 * kept, then tracks zoom about a focus point and pan, with the offset clamped to pan bounds.
 * setContentSize, relayout and a setViewSize call with a new size rerun the layout, which resets
 * zoom to 1. pan and zoomTo change offset and scale step by step. clampOffset rebuilds the
 * scale-then-translate matrix, and each change is reported to the listener. transformEvent uses
 * the same matrix to turn view touch coordinates into content coordinates.
 */
package com.video.animation.maker.canvas;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public final class CanvasTransform {
    private final Rect padding;
    /**
     * View-space position of content pixel (0,0); together with scale it fully defines the matrix.
     */
    private final PointF offset;
    public final Matrix matrix;
    /**
     * Limits read by clampOffset: offset.x stays between right minus the displayed width and left,
     * likewise for y; here left and top may be larger than right and bottom.
     */
    private RectF panBounds;
    /**
     * fitScale * zoom after zoomTo; equal to fitScale right after a layout.
     */
    private float scale;
    private float zoom;
    /**
     * Last zoom focus, kept only so zoomTo can skip calls whose zoom and focus are unchanged.
     */
    private float focusX;
    private float focusY;
    /**
     * When true, updateLayout raises the minimum zoom to 1 and uses pan bounds anchored at the
     * view origin.
     */
    private boolean fill;
    private float minZoom = 0.5f;
    private float maxZoom = 10.0f;
    public final Rect viewRect;
    public final Rect contentRect;
    /**
     * Content bounds in view coordinates: moved by clampOffset and resized by zoomTo;
     * getDisplayRect returns this instance itself.
     */
    private final RectF displayRect;
    private final float[] matrixValues;
    private float fitScale;

    private final TransformListener listener;

    public interface TransformListener {
        void onTransformChanged(float zoom, float offsetX, float offsetY);
    }

    public CanvasTransform(TransformListener listener) {
        this.listener = listener;
        padding = new Rect();
        offset = new PointF();
        matrix = new Matrix();
        panBounds = new RectF();
        viewRect = new Rect();
        contentRect = new Rect();
        displayRect = new RectF();
        matrixValues = new float[9];
    }

    public int getViewWidth() {
        return viewRect.width();
    }

    public int getViewHeight() {
        return viewRect.height();
    }

    public int getContentWidth() {
        return contentRect.width();
    }

    public int getContentHeight() {
        return contentRect.height();
    }

    public RectF getDisplayRect() {
        return displayRect;
    }

    void setFill(boolean fill) {
        this.fill = fill;
    }

    public float getZoom() {
        return zoom;
    }

    public PointF getOffset() {
        return offset;
    }

    public float getScale() {
        return scale;
    }

    public void setMinZoom(float minZoom) {
        // The lower zoom limit never falls below 0.5, so fill mode's 1 takes effect but smaller
        // requests are floored.
        this.minZoom = Math.max(0.5f, minZoom);
    }

    public float getFitScale() {
        return fitScale;
    }

    public boolean setViewSize(int w, int h) {
        if (viewRect.width() != w || viewRect.height() != h) {
            viewRect.set(0, 0, w, h);
            // A RectF whose left is at or above its right reports empty, so this inverted
            // placeholder stays empty until updateLayout sets real bounds.
            if (panBounds.isEmpty()) {
                panBounds.set(viewRect.width(), viewRect.height(), 0, 0);
            }
            updateLayout();
            return true;
        }
        return false;
    }

    public void setContentSize(int w, int h) throws IllegalArgumentException {
        contentRect.set(0, 0, w, h);
        updateLayout();
    }

    private void updateLayout() {
        if (!viewRect.isEmpty() && !contentRect.isEmpty()) {
            int viewWidth = viewRect.width() - padding.left - padding.right;
            int viewHeight = viewRect.height() - padding.top - padding.bottom;
            // Largest scale that fits the content inside the padded view. Example with no padding:
            // view 1080x1920 and content 1280x720 give min(0.84375, 2.667) = 0.84375.
            fitScale = Math.min((float) viewWidth / contentRect.width(), (float) viewHeight / contentRect.height());

            // Scaled size in pixels
            float scaledW = Math.round(fitScale * contentRect.width());
            float scaledH = Math.round(fitScale * contentRect.height());

            // Calculate initial offset to center image in view.
            // This also takes padding into account.
            offset.x = padding.left + (viewWidth - scaledW) / 2;
            // Continuing the example, scaledW = 1080 and scaledH = round(607.5) = 608, so the
            // offset is (0, 656) and the content sits vertically centered.
            offset.y = padding.top + (viewHeight - scaledH) / 2;

            // Default scale and translation.
            scale = fitScale;
            zoom = 1.0f;
            focusX = viewWidth / 2.0f;
            focusY = viewHeight / 2.0f;
            displayRect.set(offset.x, offset.y, offset.x + scaledW, offset.y + scaledH);

            matrix.reset();
            matrix.preScale(scale, scale, 0, 0);
            matrix.postTranslate(offset.x, offset.y);

            // Restrict pan to max image borders from view borders.
            if (fill) {
                // Fill bounds keep offset.x between scaledW minus the displayed width and 0,
                // likewise for y. At zoom 1 the first pan or zoom therefore pins the content to
                // the view's top-left.
                setMinZoom(1);
                panBounds.set(0, 0, scaledW, scaledH);
            } else {
                setMinZoom(0.5f);
                // Non-fill bounds let offset.x run from minus the displayed width up to scaledW,
                // likewise for y.
                panBounds.set(scaledW, scaledH, 0, 0);
            }

            // Only this branch notifies; the empty case zeroes the numbers but leaves matrix and
            // displayRect as they were.
            listener.onTransformChanged(zoom, offset.x, offset.y);
        } else {
            offset.x = offset.y = 0;
            fitScale = scale = zoom = 0;
            focusX = focusY = 0;
        }
    }

    public void relayout() {
        updateLayout();
    }

    public void pan(float distX, float distY) {
        // Distances are added in view pixels and then clamped; the listener receives the clamped
        // values.
        offset.x += distX;
        offset.y += distY;
        clampOffset();
        listener.onTransformChanged(zoom, offset.x, offset.y);
    }

    public boolean zoomTo(float newZoom, float focusX, float focusY) {
        // Clamp zoom.
        newZoom = Math.max(minZoom, Math.min(newZoom, maxZoom));
        // Returns false, with no listener call, when the clamped zoom and the focus both match the
        // last call.
        if (zoom != newZoom || this.focusX != focusX || this.focusY != focusY) {
            zoom = newZoom;
            this.focusX = focusX;
            this.focusY = focusY;

            // Zoom point relation to current image offset.
            float currentZoomPointX = focusX - offset.x;
            float currentZoomPointY = focusY - offset.y;

            // Scale zoom point entering image perspective.
            currentZoomPointX /= scale;
            currentZoomPointY /= scale;

            // Apply new scale.
            scale = fitScale * zoom;
            // displayRect keeps its left and top here; clampOffset then shifts it to the new
            // offset.
            displayRect.right = displayRect.left + Math.round(scale * contentRect.width());
            displayRect.bottom = displayRect.top + Math.round(scale * contentRect.height());

            // Scale zoom point
            currentZoomPointX *= scale;
            currentZoomPointY *= scale;

            // Adjust offset with respect to new zoom point.
            offset.x = (focusX - offset.x) - currentZoomPointX + offset.x;
            // Both lines reduce to focus minus the rescaled content point, so the content pixel
            // under the focus stays under it. Example: fitScale 1, zoom 1 to 2, offset 0, focus
            // 100: the point 100 becomes 200 and the offset becomes -100, and 100*2 - 100 = 100.
            offset.y = (focusY - offset.y) - currentZoomPointY + offset.y;
            clampOffset();
            listener.onTransformChanged(zoom, offset.x, offset.y);
            return true;
        }
        return false;
    }

    public void transformEvent(MotionEvent event) {
        // The matrix holds only scale and translation, so subtracting MTRANS_X/Y and dividing by
        // scale inverts it; the event is changed in place.
        matrix.getValues(matrixValues);
        float offsetX = matrixValues[Matrix.MTRANS_X];
        float offsetY = matrixValues[Matrix.MTRANS_Y];
        event.setLocation((event.getX() - offsetX) / this.scale, (event.getY() - offsetY) / this.scale);
    }

    private void clampOffset() {
        final PointF os = offset;
        // Example in non-fill mode with scaledW 1080 and a displayed width of 2160: offset.x is
        // held within [-2160, 1080].
        if (os.x < panBounds.right - displayRect.width())
            os.x = panBounds.right - displayRect.width();
        else if (os.x > panBounds.left)
            os.x = panBounds.left;
        if (os.y < panBounds.bottom - displayRect.height())
            os.y = panBounds.bottom - displayRect.height();
        else if (os.y > panBounds.top)
            os.y = panBounds.top;
        // Rebuilt from scale and the clamped offset, so every pan and zoom leaves matrix, offset
        // and displayRect in agreement.
        matrix.reset();
        matrix.preScale(scale, scale, 0, 0);
        matrix.postTranslate(os.x, os.y);
        displayRect.offset(os.x - displayRect.left, os.y - displayRect.top);
    }
}
