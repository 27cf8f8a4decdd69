package com.video.animation.maker.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.helper.BitmapHolder;
import com.video.animation.maker.canvas.helper.BitmapMask;
import com.video.animation.maker.canvas.layers.BitmapLayer;
import com.video.animation.maker.canvas.layers.HistoryEvent;
import com.video.animation.maker.canvas.layers.LayerHistoryEvent;
import com.video.animation.maker.canvas.layer.BaseLayer;
import com.video.animation.maker.canvas.touch.TouchData;

/** A transform tool that moves, resizes and rotates a transform object. A copy of the layer 2 bitmap
 * is kept and redrawn beneath the object while it is being transformed, and each change is pushed
 * into the history.
 */
public class TransformTool extends Tool {
    
    private BaseLayer transformObject;  // The object being transformed

    private BitmapHolder bitmapHelper;
    private BitmapMask maskHelper;
    
    public static class TransformState {
        public BitmapHolder helper;
        public Matrix matrix;
        public RectF bounds;
        
        public TransformState(BitmapHolder h, Matrix m, RectF b) {
            // The helper is copied, while the matrix and bounds are kept as the given references.
            helper = h.share();
            matrix = m;
            bounds = b;
        }
    }
    
    // Adjustment data
    private boolean drawBorder;
    private Path clipPath;
    
    // Constants for the various dragging states the tool can be in.
    private final int handleNone = -1;
    private final int handleTopLeft = 0;
    private final int handleTop = 1;
    private final int handleTopRight = 2;
    private final int handleRight = 3;
    private final int handleBottomRight = 4;
    private final int handleBottom = 5;
    private final int handleBottomLeft = 6;
    private final int handleLeft = 7;
    private final int handleMove = 8;
    private final int handleRotate = 9;
    private final int handleMultiRotate = 10;
    private final int handleDrag = 11;
    
    private final int handlePointerLifted = 12;
    
    private int activeHandle = handleNone;
    
    private final float[] tmpPoints = new float[2];
    private float[] touchPoints = new float[4];
    private boolean[] flipFlags = new boolean[2];
    
    // Widget dimensions (required to compute the handle regions)
    private final float innerPadding;

    private final float handleRadius;  // The radius/size of the on-screen drawn widget
    private final float rotateHandleOffset;
    private final float touchRadius; // The size of the hit-test widget when dragging
    private final float touchSlop;
    
    private Matrix transformMatrix;
    private Matrix savedMatrix;
    private Matrix inverseMatrix;
    private Handler handler;
    
    private RectF tmpRectF;
    private Rect tmpRect;
    private RectF boundsRectF;

    // State
    private Rect dirtyRect;
    private RectF startBounds;
    private PointF lastTouch;
    private PointF secondTouch;
    private Paint strokePaint;
    private Paint clearPaint;
    
    public TransformTool(Context context, RenderHandler renderHandler, ToolListener listener) {
        super(context, renderHandler, listener, 8, "Transform Tool");
        
        Resources r = context.getResources();
        final float lineWidth = r.getDimension(R.dimen.selector_line_width);
        innerPadding = r.getDimension(R.dimen.selector_inner_padding);
        handleRadius = r.getDimension(R.dimen.selector_handle_radius);
        rotateHandleOffset = r.getDimension(R.dimen.selector_rotate_handle_offset);

        touchRadius = r.getDimension(R.dimen.selector_touch_radius);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop(); 
        
        transformMatrix = new Matrix();
        savedMatrix = new Matrix();
        inverseMatrix = new Matrix();
        handler = new Handler();
        
        tmpRectF = new RectF();
        tmpRect = new Rect();
        boundsRectF = new RectF();
        
        dirtyRect = new Rect();
        startBounds = new RectF();
        lastTouch = new PointF();
        secondTouch = new PointF();
        
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(r.getColor(R.color.selector_line_color));
        strokePaint.setStrokeWidth(lineWidth);
        
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public void onActivate() {
        // Nothing to prepare
    }

    @Override
    public void onDeactivate() {
        RenderHandler h = canvas;
        Canvas c = h.getLayer3Canvas();
        
        try {
            h.acquireDrawLock();
        } catch (InterruptedException ex) {
            Log.w("TransformTool", "onInactive() -> acquire lock failed");
            return;
        }

        try {
            // Clear layer3
            c.drawColor(0, PorterDuff.Mode.CLEAR);
            
            // Release the transform object
            if (transformObject != null) {
                // The old object is released before the reference is cleared, so its resources are
                // freed only while this tool still owns it.
                transformObject.release();
                transformObject = null;
            }
            
            // Dismiss the copies we made
            if (bitmapHelper != null) {
                bitmapHelper.release();
                bitmapHelper = null;
            }
            if (maskHelper != null) {
                maskHelper.release();
                maskHelper = null;
            }
            
            h.refresh(null);
        } finally {
            h.releaseDrawLock();
        }
    }
    
    @Override
    protected void onReset() {
        RenderHandler h = canvas;
        Canvas c = h.getLayer3Canvas();
        
        try {
            h.acquireDrawLock();
        } catch (InterruptedException ex) {
            Log.w("TransformTool", "onReset() -> acquire lock failed");
            requestDismiss();
            return;
        }

        try {
            c.drawColor(0, PorterDuff.Mode.CLEAR);
            
            if (transformObject != null) {
                transformObject.release();
                transformObject = null;
            }
            
            if (bitmapHelper != null) {
                bitmapHelper.release();
                bitmapHelper = null;
            }
            if (maskHelper != null) {
                maskHelper.release();
                maskHelper = null;
            }
            h.refresh(null);
        } finally {
            h.releaseDrawLock();
        }
        
        requestDismiss();
    }
    
    public boolean translate(int xOffset, int yOffset) {
        RenderHandler h = canvas;
        if (null == transformObject) {
            return false;
        }
        try {
            h.acquireDrawLock();
        } catch (InterruptedException ex) {
            Log.w("TransformTool", "setTransformObjectOffset() -> acquire lock failed");
            return false;
        }
        
        try {
            startBounds.set(transformObject.getBounds());
            savedMatrix.set(transformMatrix);
            
            drawStaticLayers();
            transformMatrix.postTranslate(xOffset, yOffset); // Apply the transform
            
            // Create history item
            LayerHistoryEvent.LayerState layer = transformObject.createLayerState();
            // Fresh copies are stored because savedMatrix, transformMatrix and startBounds are
            // reused and keep changing.
            layer.setMatrices(new Matrix(savedMatrix), new Matrix(transformMatrix));
            layer.setBounds(new RectF(startBounds), new RectF(transformObject.getBounds()));
            layer.setBitmap(maskHelper);
            layer.setPath(clipPath);
            pushHistory(layer.createEvent());
            
            // Redraw the transformation
            drawTransformObject(h.getLayer2Canvas());
            h.refresh(computeDirtyRect());
            return true;
        } finally {
            h.releaseDrawLock();
        }
    }
    
    public void setTransformObject(BaseLayer t, Matrix m, boolean drawBorder) {
        applyTransformObject(t, null, m, drawBorder);
    }
    
    public void setTransformObjectWithPath(BaseLayer t, Path path, boolean drawBorder) {
        applyTransformObject(t, path, null, drawBorder);
    }
    
    private void applyTransformObject(BaseLayer t, Path clipPath, Matrix m, boolean drawBorder) {
        RenderHandler h = canvas;
        Canvas c = h.getLayer3Canvas();
        Bitmap l2Bitmap = h.getLayer2Bitmap();
        
        // The initial history state is created when the object is set to this tool.
        
        // Remove the existing if we're going to replace it
        if (transformObject != null && t != transformObject) {
            transformObject.release();
            transformObject = null;
        }
        
        // Release the bitmap too if it needs to be replaced
        if (bitmapHelper != null) {
            bitmapHelper.release();
            bitmapHelper = null;
        }
        
        if(maskHelper != null) {
            maskHelper.release();
            maskHelper = null;
        }
        
        // Set the state
        this.drawBorder = drawBorder;
        transformObject = t;
        // An object without bounds of its own starts with the canvas bounds; its placement comes
        // from the matrix.
        if (transformObject.getBounds().isEmpty()) {
            transformObject.setBounds(new RectF(canvas.getTransform().contentRect));
        }
        transformMatrix.set(m);
        this.clipPath = clipPath;
        
        try {
            h.acquireDrawLock();
        } catch (InterruptedException ex) {
            Log.w("TransformTool", "setTransformObject() -> acquire lock failed");
            if (!drawBorder) {
                requestDismiss();
            }
            return;
        }

        try {
            // A mutable copy of layer2 is taken under the lock. It backs both the restore bitmap
            // and the mask.
            Bitmap b = l2Bitmap.copy(l2Bitmap.getConfig(), true);
            if (b != null) {
                bitmapHelper = BitmapHolder.wrap(b);
                maskHelper = BitmapMask.wrap(b);
                
                // Refresh static layers
                drawStaticLayers();
                
                // Push the initial state into the history
                LayerHistoryEvent.LayerState layer = transformObject.createLayerState();
                // The initial history entry has no before state, so undoing it reaches the branch
                // that notifies the listener.
                layer.setMatrices(null, new Matrix(transformMatrix));
                layer.setBounds(null, new RectF(t.getBounds()));
                layer.setBitmap(maskHelper);
                layer.setPath(clipPath);
                pushHistory(layer.createEvent());
                
                // Clear layer3 and draw the object with its transform onto layer2
                c.drawColor(0, PorterDuff.Mode.CLEAR);
                drawTransformObject(h.getLayer2Canvas());
                h.refresh(computeDirtyRect());
                
            } else {
                Log.e("TransformTool", "setTransformObject() -> Unable to make a draw bitmap copy!");
            }
        } finally {
            h.releaseDrawLock();
        }
        
        // The listener is notified right away only when no border is shown.
        if (!drawBorder) {
            requestDismiss();
        }
    }
    
    public BaseLayer getTransformObject() {
        return transformObject;
    }
    
    public Matrix getMatrix() {
        return transformMatrix;
    }
    
    /** Returns the handle closest to the point within the touch radius, or -1 if there is none.
     * If no handle is hit but the point is inside the bounds, returns handleMove.
     */
    private int hitTestHandle(float x, float y) {
        final int[] values = new int[] { handleTopLeft, handleTop, handleTopRight, handleRight,
                handleBottomRight, handleBottom, handleBottomLeft, handleLeft };
        RectF tmp = boundsRectF;
        // Only handles closer than touchRadius + 1 screen pixels can win. The rotate handle below
        // must beat the closest resize handle found so far.
        float minDistance = touchRadius + 1;
        
        // Compute the RectF with the transform object bounds
        tmp.set(transformObject.getBounds());
        tmp.inset(-innerPadding, -innerPadding);
        
        // Compute all resize handle touch points
        float[] points = new float[] { 
                tmp.left, tmp.top, tmp.centerX(), tmp.top, // Top row
                tmp.right, tmp.top, tmp.right, tmp.centerY(), // Right row
                tmp.right, tmp.bottom, tmp.centerX(), tmp.bottom, // Bottom row
                tmp.left, tmp.bottom, tmp.left, tmp.centerY(), // Left row
        };
                
        // Map the handle points into screen space
        transformMatrix.mapPoints(points);
        // Handle positions go from object space, through transformMatrix, then through the view
        // transform, so that they can be compared with raw screen touch coordinates.
        canvas.getTransform().matrix.mapPoints(points);
        
        int closestHandle = handleNone;
        for (int i = 0; i < points.length; i += 2) {
            // Keep the handle closest to (x, y)
            final float distance = (float) Math.abs(Math.sqrt((points[i] - x)*(points[i] - x)
                                                    + (points[i + 1] - y)*(points[i+1] - y)));
            if (distance < minDistance) {
                closestHandle = values[i / 2];
                minDistance = distance;
            }
        }
        
        // Test the rotate handle
        float[] r = computeRotateHandlePosition();
        float distance = (float) Math.abs(Math.sqrt((r[0] - x)*(r[0] - x) + (r[1] - y)*(r[1] - y)));
        // The rotate handle is tested last and wins only when it is strictly closer than every
        // resize handle.
        if (distance < minDistance) {
            closestHandle = handleRotate;
        }
        
        // If nothing was hit within the touch radius, check if the touch is within the entire bounding
        // rectangle
        if (closestHandle == handleNone && isPointInside(x, y)) {
            closestHandle = handleMove;
        }
        return closestHandle;
    }
    
    private boolean isPointInside(float x, float y) {
        RectF tmp = boundsRectF;
        tmp.set(transformObject.getBounds());
        tmp.inset(-innerPadding, -innerPadding);
        // The corners are ordered A (top-left), B (top-right), D (bottom-left), then the fourth
        // corner. Only the first three are used by the projection test.
        float[] points = new float[] {
                tmp.left, tmp.top,
                tmp.right, tmp.top,
                tmp.left, tmp.bottom,
                tmp.right, tmp.bottom
        };
        transformMatrix.mapPoints(points);
        canvas.getTransform().matrix.mapPoints(points);
        
        // Vectors from the first corner A to the point P and to the corners B and D
        float apx = x - points[0];
        float apy = y - points[1];
        
        float abx = points[2] - points[0];
        float aby = points[3] - points[1];
        
        float adx = points[4] - points[0];
        float ady = points[5] - points[1];
        
        // Compute the dot products with AB and AD
        float abToAp = abx * apx + aby * apy;
        float adToAP = adx * apx + ady * apy;
        float magSqAb = abx * abx + aby * aby;
        float magSqAd = adx * adx + ady * ady;
        
        // P is inside when its projections onto AB and AD lie strictly within both edges
        return (0.0f < abToAp) && (abToAp < magSqAb) && (0.0f < adToAP) && (adToAP < magSqAd);
    }
    
    /** Computes the dirty region to invalidate on the draw buffer and returns it.
     */
    private Rect computeDirtyRect() {
        Rect invalidateRect = dirtyRect;
        // Copy the previous invalidate rect to account for where the canvas was drawn before
        invalidateRect.set(tmpRect);
        
        // Copy the destination rect and transform
        RectF tmp = tmpRectF;
        tmp.set(transformObject.getBounds());
        tmp.inset(-innerPadding, -innerPadding);
        transformMatrix.mapRect(tmp);
        canvas.getTransform().matrix.mapRect(tmp);
        
        // Also extend for the rotate handle
        final float[] rot = computeRotateHandlePosition();
        tmp.union(rot[0], rot[1]);
        // Grows the rect by the handle radius so that handle discs drawn at the corners and at the
        // rotate point are not clipped.
        tmp.inset(-handleRadius, -handleRadius);
        
        // Map the rect back from screen space and round it outwards to the int rect
        canvas.getTransform().matrix.invert(inverseMatrix);
        inverseMatrix.mapRect(tmp);
        tmp.roundOut(tmpRect);
        invalidateRect.union(tmpRect);
        return invalidateRect;
    }
    
    /** Compute whether the resized bounds would still overlap the canvas rect.
     */
    private boolean canResize(float dLeft, float dTop, float dRight, float dBottom) {
        RectF test = boundsRectF;
        test.set(transformObject.getBounds());
        test.left += dLeft;
        test.top += dTop;
        test.right += dRight;
        test.bottom += dBottom;
        
        transformMatrix.mapRect(test);
        Rect canvasClip = canvas.getTransform().contentRect;
        // The test is inclusive, so bounds that just touch the canvas edge still count as
        // overlapping. A resize that would push the object fully off the canvas is refused instead
        // of applied.
        return (test.right >= canvasClip.left && test.left <= canvasClip.right && 
                test.bottom >= canvasClip.top && test.top <= canvasClip.bottom);
    }
    
    private void clampToCanvas() {
        final RectF tmp = boundsRectF;
        transformMatrix.mapRect(tmp, transformObject.getBounds());
        final Rect canvasClip = canvas.getTransform().contentRect;
        
        // If the object lies fully outside on one side, it is shifted back until its far edge lies
        // on the canvas edge. Example: with canvas left at 0 and object right at -30, it is moved
        // +30 so that its right edge sits at 0. Each axis is corrected at most once per call.
        if (tmp.right < canvasClip.left) {
            transformMatrix.postTranslate(canvasClip.left - tmp.right, 0.0f);
        } else if (tmp.left > canvasClip.right) {
            transformMatrix.postTranslate(canvasClip.right - tmp.left, 0.0f);
        }
        
        if (tmp.bottom < canvasClip.top) {
            transformMatrix.postTranslate(0, canvasClip.top - tmp.bottom);
        } else if (tmp.top > canvasClip.bottom) {
            transformMatrix.postTranslate(0.0f, canvasClip.bottom - tmp.top);
        }
    }
    
    /** Compute the offset for a corner resize from (ax, ay) to (ox, oy), restricted to the diagonal
     * through the fixed opposite corner so that the aspect ratio is kept.
     */
    private float[] computeResizeScale(int handle, float ox, float oy, float ax, float ay) {
        // Determine the diagonal and the fixed corner
        float bx, by;
        float cx, cy;
        if (handle == handleTopLeft) {
            // startBounds must have been set by ACTION_DOWN or translate() before this runs; a
            // zero-size startBounds makes the divisor zero.
            bx = startBounds.width();
            by = startBounds.height();
            cx = startBounds.left;
            cy = startBounds.top;
        } else if (handle == handleTopRight) {
            // For the right-hand corners, width is negated so that the diagonal points from the
            // fixed corner towards the dragged one in the same sense as the top-left case.
            bx = -startBounds.width(); // Must negate to correct the axes
            by = startBounds.height();
            cx = startBounds.right;
            cy = startBounds.top;
        } else if (handle == handleBottomLeft) {
            bx = startBounds.width();
            by = -startBounds.height(); // Must negate to correct the axes
            cx = startBounds.left;
            cy = startBounds.bottom;
        } else if (handle == handleBottomRight) {
            bx = -startBounds.width();
            by = -startBounds.height();
            cx = startBounds.right;
            cy = startBounds.bottom;
        } else {
            // Not applicable, return no scale
            tmpPoints[0] = 0.0f;
            tmpPoints[1] = 0.0f;
            return tmpPoints;
        }
        
        // Remove the component perpendicular to the diagonal from both points and return their difference
        float factor = (float) (((ox - cx)*by - (oy - cy)*bx) / (Math.pow(by, 2) + Math.pow(bx, 2)));
        float factor2 = (float) (((ax - cx)*by - (ay - cy)*bx) / (Math.pow(by, 2) + Math.pow(bx, 2)));
        // The result is an offset in object space that moves the corner along the diagonal,
        // keeping width:height as in startBounds.
        tmpPoints[0] = ox - (factor*by) - (ax - (factor2*by));
        tmpPoints[1] = oy + (factor*bx) - (ay + (factor2*bx));
        return tmpPoints;
    }
    
    private float[] computeRotateHandlePosition() {
        RectF boundToRotate = boundsRectF;
        boundToRotate.set(transformObject.getBounds());
        boundToRotate.inset(-innerPadding, -innerPadding);
        
        float[] points = new float[] {
                boundToRotate.left, boundToRotate.top,
                boundToRotate.right, boundToRotate.top,
                boundToRotate.left, boundToRotate.bottom
        };
        transformMatrix.mapPoints(points);
        canvas.getTransform().matrix.mapPoints(points);
        
        // This is the vector from the bottom-left to the top-left corner in screen space, that is,
        // the object's "up" direction after rotation, scale and flip.
        float dx = points[0] - points[4];
        float dy = points[1] - points[5];
        float angle = (float) Math.atan2(dy, dx);
        
        float x = (points[0] + points[2]) / 2.0f; // Top midpoint
        float y = (points[1] + points[3]) / 2.0f;
        
        // The rotate handle sits rotateHandleOffset pixels beyond the top edge midpoint along that
        // up direction, so it follows the object's rotation.
        x = (float) (x + rotateHandleOffset*Math.cos(angle));
        y = (float) (y + rotateHandleOffset*Math.sin(angle));
        return new float[] { x, y };
    }

    private void drawHandle(Canvas c, float x, float y, float angle, boolean radialShape) {
        c.save();
        c.rotate(angle, x, y);
        if (radialShape) {
            c.drawCircle(x, y, handleRadius, strokePaint);
        } else {
            c.drawRect(x - handleRadius, y - handleRadius, x + handleRadius, y + handleRadius, strokePaint);
        }
        c.restore();
    }
    
    @Override
    public void draw(Canvas canvas, Rect transform) {
        // Only draw the outlines while the border is enabled
        if (drawBorder && transformObject != null) { 
            RectF tmp = boundsRectF;
            
            // Compute the destination border
            tmp.set(transformObject.getBounds());
            tmp.inset(-innerPadding, -innerPadding);
            float[] points = new float[] {
                    tmp.left, tmp.top, tmp.right, tmp.top,
                    tmp.left, tmp.bottom, tmp.right, tmp.bottom
            };
            
            transformMatrix.mapPoints(points);
            this.canvas.getTransform().matrix.mapPoints(points);
            
            // Draw the border
            canvas.drawLine(points[0], points[1], points[2], points[3], strokePaint);
            canvas.drawLine(points[4], points[5], points[6], points[7], strokePaint);
            canvas.drawLine(points[0], points[1], points[4], points[5], strokePaint);
            canvas.drawLine(points[2], points[3], points[6], points[7], strokePaint);
            
            // Draw the resize targets
            float dx = points[0] - points[4];
            float dy = points[1] - points[5];
            // Canvas.rotate takes degrees. The angle is the same up direction used for the rotate
            // handle, so square handles line up with the rotated border.
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            
            drawHandle(canvas, points[0], points[1], angle, true);
            drawHandle(canvas, points[2], points[3], angle, true);
            drawHandle(canvas, points[4], points[5], angle, true);
            drawHandle(canvas, points[6], points[7], angle, true);
            
            // The square handles sit at the four edge midpoints, in the same order as the edge
            // entries in hitTestHandle.
            drawHandle(canvas, (points[0] + points[2]) / 2.0f, (points[1] + points[3]) / 2.0f, angle, false);
            drawHandle(canvas, (points[4] + points[6]) / 2.0f, (points[5] + points[7]) / 2.0f, angle, false);
            drawHandle(canvas, (points[0] + points[4]) / 2.0f, (points[1] + points[5]) / 2.0f, angle, false);
            drawHandle(canvas, (points[2] + points[6]) / 2.0f, (points[3] + points[7]) / 2.0f, angle, false);
            
            final float cx = (points[0] + points[2]) / 2.0f;
            final float cy = (points[1] + points[3]) / 2.0f;
            
            // Draw the rotation handle and a line between it and the top-middle of the transform object
            float[] r = computeRotateHandlePosition();
            drawHandle(canvas, r[0], r[1], angle, true);
            canvas.drawLine(cx, cy, r[0], r[1], strokePaint);
        }
    }

    @Override
    public boolean onViewTouch(TouchData event) {
        if (transformObject == null) {
            return true;
        }
        RenderHandler h = canvas;
        Canvas c = h.getLayer3Canvas();
        
        final int action = event.getAction();
        boolean pushNewHistory = false;
        float x1 = event.event.getX(0);
        float y1 = event.event.getY(0);

        try {
            h.acquireDrawLock();
        } catch (InterruptedException ex) {
            Log.w("TransformTool", "onInputEvent() -> acquire lock failed");
            return false;
        }
        try {
            // Handle the new event and possibly compute the new transform
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                activeHandle = handleDrag;
                lastTouch.set(x1, y1);
                startBounds.set(transformObject.getBounds());
                savedMatrix.set(transformMatrix);
                drawStaticLayers();
                break;
            case MotionEvent.ACTION_MOVE:
                float x0 = 0.0f;
                float y0 = 0.0f;
                boolean[] flip = flipFlags;
                flip[0] = false;
                flip[1] = false;
                
                // Ignore small movements right after ACTION_DOWN
                if (activeHandle == handleDrag) {
                    x0 = x1 - lastTouch.x;
                    y0 = y1 - lastTouch.y;
                    float distance = (float) Math.abs(Math.sqrt(x0*x0 + y0*y0));
                    if (distance > touchSlop) {
                        // Moved past the touch slop: pick the handle under the initial touch point
                        activeHandle = hitTestHandle(lastTouch.x, lastTouch.y);
                        if (activeHandle != handleNone) {
                            requestRedraw();
                        }
                        // Advance the touch point by the slop distance along the drag direction
                        float angle = (float) Math.atan2(y0, x0);
                        lastTouch.offset((float) (touchSlop*Math.cos(angle)), (float) (touchSlop*Math.sin(angle)));
                        // The deltas are cleared so that the transform is not applied twice on the
                        // move that left the drag state.
                        x0 = 0;
                        y0 = 0;
                    }
                }
                
                if (activeHandle != handleDrag && activeHandle != handleNone) {
                    // Convert the screen points to canvas space
                    touchPoints[0] = x1;
                    touchPoints[1] = y1;
                    touchPoints[2] = lastTouch.x;
                    touchPoints[3] = lastTouch.y;
                    canvas.getTransform().matrix.invert(inverseMatrix);
                    inverseMatrix.mapPoints(touchPoints);
                    
                    // Convert to the transform object space, unless the object is being moved
                    if (activeHandle != handleMove) {
                        transformMatrix.invert(inverseMatrix);
                        inverseMatrix.mapPoints(touchPoints);
                    }
                    
                    // The aspect-ratio rule applies only to corner handles of objects reporting
                    // isComplete(); otherwise the raw delta resizes freely.
                    if (transformObject.isComplete() && 
                            (activeHandle == handleTopLeft || activeHandle == handleTopRight
                                || activeHandle == handleBottomLeft || activeHandle == handleBottomRight)) {
                        // Corner handles keep the aspect ratio
                        float[] resizeScale = computeResizeScale(activeHandle, touchPoints[0], touchPoints[1] , touchPoints[2], touchPoints[3]);
                        x0 = resizeScale[0];
                        y0 = resizeScale[1];
                    } else {
                        x0 = touchPoints[0] - touchPoints[2];
                        y0 = touchPoints[1] - touchPoints[3];
                    }
                }
                switch (activeHandle) {
                case handleTopLeft:
                    if (canResize(x0, y0, 0, 0)) {
                        // advance returns per-axis flip flags. These replace the cleared flipFlags
                        // array for this move.
                        flip = transformObject.advance(4352, x0, y0);
                    }
                    break;
                case handleTopRight:
                    if (canResize(0, y0, x0, 0)) {
                        flip = transformObject.advance(272, x0, y0);
                    }
                    break;
                case handleBottomLeft:
                    if (canResize(x0, 0, 0, y0)) {
                        flip = transformObject.advance(4097, x0, y0);
                    }
                    break;
                case handleBottomRight:
                    if (canResize(0, 0, x0, y0)) {
                        flip = transformObject.advance(17, x0, y0);
                    }
                    break;
                case handleLeft:
                    if (canResize(x0, 0, 0, 0)) {
                        flip = transformObject.advance(4096, x0, 0);
                    }
                    break;
                case handleRight:
                    if (canResize(0, 0, x0, 0)) {
                        flip = transformObject.advance(16, x0, 0);
                    }
                    break;
                case handleTop:
                    if (canResize(0, y0, 0, 0)) {
                        flip = transformObject.advance(256, 0, y0);
                    }
                    break;
                case handleBottom:
                    if (canResize(0, 0, 0, y0)) {
                        flip = transformObject.advance(1, 0, y0);
                    }
                    break;
                case handleMove:
                    transformMatrix.postTranslate(x0, y0);
                    break;
                case handleRotate:
                    RectF tmp = boundsRectF;
                    transformMatrix.mapRect(tmp, transformObject.getBounds());
                    canvas.getTransform().matrix.mapRect(tmp);
                    
                    // Angle between the last touch and the current touch around the center of the bounds
                    x0 = lastTouch.x - boundsRectF.centerX();
                    y0 = lastTouch.y - boundsRectF.centerY();
                    float dx = x1 - tmp.centerX();
                    float angle = (float) Math.toDegrees(Math.atan2(y1 - tmp.centerY(), dx) - Math.atan2(y0, x0));
                    
                    // The pivot is recomputed in canvas space, because postRotate works on
                    // transformMatrix, which maps into canvas space.
                    transformMatrix.mapRect(tmp, transformObject.getBounds());
                    transformMatrix.postRotate(angle, tmp.centerX(), tmp.centerY());
                    break;
                case handleMultiRotate:
                    tmp = boundsRectF;
                    transformMatrix.mapRect(tmp, transformObject.getBounds());
                    
                    // Position of the last pointer
                    float secondX = event.event.getX(event.event.getPointerCount() - 1);
                    float secondY = event.event.getY(event.event.getPointerCount() - 1);
                    
                    // The last first touch referenced to the last midpoint of both pointers
                    x0 = lastTouch.x - (secondTouch.x + lastTouch.x) / 2.0f;
                    y0 = lastTouch.y - (secondTouch.y + lastTouch.y) / 2.0f;
                    
                    // Compare with the current first touch referenced to the current midpoint
                    angle = (float) Math.toDegrees(Math.atan2(y1 - (secondY + y1) / 2.0f, x1 - (secondX + x1) / 2.0f) 
                                                        - Math.atan2(y0, x0));
                    transformMatrix.postRotate(angle, tmp.centerX(), tmp.centerY());
                    // The second finger's position is stored so that the next move measures only
                    // the incremental rotation.
                    secondTouch.set(secondX, secondY);
                    break;
                }
                
                // The clamp runs after every move, so no handle can leave the object completely
                // outside the canvas.
                clampToCanvas();
                
                if (flip[0] || flip[1]) {
                    // preScale mirrors the object around its own bounds center in object space, so
                    // a resize dragged past the opposite edge shows up as a flip.
                    transformMatrix.preScale((flip[0] ? -1.0f : 1.0f), (flip[1] ? -1.0f : 1.0f), 
                                                transformObject.getBounds().centerX(), transformObject.getBounds().centerY());
                }
                
                // In the drag state lastTouch stays at the down point, so the slop distance is
                // measured from where the touch started.
                if (activeHandle != handleDrag) {
                    lastTouch.set(x1, y1);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap outside the object with no drag records no history; the listener is
                // notified after the lock is released.
                if (activeHandle == handleDrag && !isPointInside(x1, y1)) {
                    // A tap outside the object without dragging
                    pushNewHistory = true;
                } else {
                    // The user dragged the object somewhere, press the current transform into history
                    LayerHistoryEvent.LayerState layer = transformObject.createLayerState();
                    layer.setMatrices(new Matrix(savedMatrix), new Matrix(transformMatrix));
                    layer.setBounds(new RectF(startBounds), new RectF(transformObject.getBounds()));
                    layer.setBitmap(maskHelper);
                    layer.setPath(clipPath);
                    pushHistory(layer.createEvent());
                }
                activeHandle = handleNone;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                x0 = event.event.getX(event.event.getPointerCount() - 1);
                y0 = event.event.getY(event.event.getPointerCount() - 1);
                
                // Two-finger rotation starts only if either finger is over the object before a
                // drag began, or if one finger of an earlier rotation was lifted.
                if ((activeHandle == handleDrag && (isPointInside(x1, y1) || isPointInside(x0, y0))) 
                        || activeHandle == handlePointerLifted) {
                    // Switch to two-finger rotation
                    requestRedraw();
                    activeHandle = handleMultiRotate;
                    secondTouch.set(x0, y0);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (activeHandle == handleMultiRotate) {
                    // A pointer was lifted during two-finger rotation
                    activeHandle = handlePointerLifted;
                }
                break;
            }
            
            c.drawColor(0, PorterDuff.Mode.CLEAR);
            // On lift or cancel the object is drawn onto layer2, committing it. During a gesture
            // it is drawn only on the layer3 overlay, which is cleared each event.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The gesture ended, draw the object onto layer2
                drawTransformObject(h.getLayer2Canvas());
            } else {
                drawTransformObject(c);
            }
            
            h.refresh(computeDirtyRect());
        } finally {
            h.releaseDrawLock();
        }
        // Notification happens outside the draw lock.
        if (pushNewHistory) {
            requestDismiss();
        }
        return true;
    }

    /**
     * setMatrix replaces the canvas matrix rather than combining with it. save and restore put
     * back the previous matrix.
     */
    private void drawTransformObject(Canvas canvas) {
        canvas.save();
        canvas.setMatrix(transformMatrix);
        if (transformObject != null) {
            transformObject.draw(canvas);
        }
        canvas.restore();
    }
    
    private void drawStaticLayers() {
        RenderHandler h = canvas;
        
        // Redraw the saved bitmap
        if(bitmapHelper != null) {
            // The saved copy of layer2 is restored first, and then the clip path area is cleared.
            // This order leaves a hole where the object was cut out.
            h.drawToLayer(2, bitmapHelper.getBitmap(), null, 0, false);
        }
        
        // Clear the clip path area
        if (clipPath != null) {
            h.getLayer2Canvas().drawPath(clipPath, clearPaint);
        }
    }

    @Override
    public boolean onUndo(RenderHandler h, HistoryEvent event) {
        // Perform the default undo action first
        BitmapLayer layer = (BitmapLayer) event;
        layer.applyUndo(h);

        // Clear layer3
        h.getLayer3Canvas().drawColor(0, PorterDuff.Mode.CLEAR);
        
        Matrix undoMatrix = layer.getUndoMatrix();
        RectF undoBound = layer.getUndoBounds();
        // With no earlier transform state, the notification is posted to run on a later loop pass,
        // after the undo completes.
        if (undoMatrix == null || undoBound == null) {
            // No previous transform state, notify on the next frame
            handler.post(new Runnable() {
                public void run() {
                    requestDismiss();
                }
            });
        } else {
            if (undoMatrix != null) {
                // Restores the matrix and bounds together from the history entry, so the object
                // returns to the recorded position and size.
                transformMatrix.set(undoMatrix);
            }
            if (undoBound != null) {
                transformObject.setBounds(undoBound);
            }
        }
        return true;
    }

    @Override
    public boolean onRedo(RenderHandler h, HistoryEvent event) {
        // Perform the default redo action first
        BitmapLayer layer = (BitmapLayer) event;
        layer.applyRedo(h);
        
        h.getLayer3Canvas().drawColor(0, PorterDuff.Mode.CLEAR);
        Matrix redoMatrix = layer.getRedoMatrix();
        RectF redoBound = layer.getRedoBounds();
        // With no later transform state, the notification is likewise posted to run after the redo
        // completes.
        if (redoMatrix == null || redoBound == null) {
            // No next transform state, notify on the next frame
            handler.post(new Runnable() {
                public void run() {
                    requestDismiss();
                }
            });
        } else {
            if (redoMatrix != null) {
                transformMatrix.set(redoMatrix);
            }
            if (redoBound != null) {
                transformObject.setBounds(redoBound);
            }
        }
        return true;
    }
}
