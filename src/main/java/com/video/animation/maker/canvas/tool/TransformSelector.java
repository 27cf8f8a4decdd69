/*
 * Implements an on-canvas selection box that draws a border, eight resize handles and a rotation
 * handle, and turns touch gestures into changes of its bounds and its own Matrix. Each event flows
 * through onViewTouch: trackPointers records the down point and starting bounds, getTouchMode
 * picks a mode once the drag passes the touch slop (or at once for a two-finger touch on the box),
 * and applyDrag edits bounds and the matrix from that mode's bit flags. Touch points are mapped
 * out of the RenderHandler's view transform and then out of the selector matrix, so bounds live in
 * the selector's own coordinates. Sizes read from resources are screen pixels and are divided by
 * the zoom when compared in canvas space.
 */
package com.video.animation.maker.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;

public class TransformSelector {

    // touch modes
    private final int modeIdle = 0;
    /**
     * A mode of 1 matches none of the flags applyDrag tests, so a drag that starts outside every
     * handle and outside the box changes nothing.
     */
    private final int modeActive = 1;

    /**
     * Handle hit radius in screen pixels, one pixel larger than the dimension; isNearPoint divides
     * it by the zoom.
     */
    private final float touchRadius;
    private final float rotateOffset;
    private final float innerPadding;
    private final float handleRadius;

    private final float touchSlop;
    private final RenderHandler canvas;
    private final Paint paint;

    /**
     * Scratch objects reused across calls; computeDirtyRect returns tempRect and getInsetBounds
     * returns tempBounds, so each result is overwritten by the next call that uses the same
     * object.
     */
    private final Rect tempRect;
    /**
     * Bounds as they were when the current touch began; applyDrag computes each moved edge from
     * these plus the drag delta rather than adding to the live bounds.
     */
    private final RectF startBounds;
    private final RectF bounds;
    private final Matrix matrix;
    private final Matrix inverseMatrix;

    private final RectF tempBounds;

    /**
     * downPoint is the first pointer at ACTION_DOWN and dragOffset the movement already made when
     * the slop was crossed, both in selector coordinates.
     */
    private final float[] downPoint;
    private final float[] dragOffset;

    private final Tool.ToolListener listener;
    /**
     * Either idle, 1, or a bitwise OR of the edge flags 0x01000000 left, 0x00010000 right,
     * 0x00100000 top and 0x00001000 bottom, plus 0x10 for move and 0x100 for rotate; for example
     * 1114112 is 0x00110000, the top and right edges.
     */
    private int touchMode = 0;
    private SelectorListener selectorListener;

    /**
     * Second pointer position recorded when exactly two pointers are down, used as the starting
     * pivot for two-finger rotation.
     */
    private final float[] secondPoint;
    public TransformSelector(Context context, RenderHandler canvas, Tool.ToolListener listener) {
        this.canvas = canvas;
        this.listener = listener;
        final Resources res = context.getResources();
        final float lineWidth = res.getDimension(R.dimen.selector_line_width);
        final int lineColor = ResourcesCompat.getColor(res, R.color.selector_line_color, null);
        touchRadius = res.getDimension(R.dimen.selector_touch_radius) + 1;
        rotateOffset = res.getDimension(R.dimen.selector_rotate_handle_offset);
        innerPadding = res.getDimension(R.dimen.selector_inner_padding);
        handleRadius = res.getDimension(R.dimen.selector_handle_radius);
        // Touch slop is in screen pixels; getTouchMode divides it by the zoom.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        matrix = new Matrix();
        inverseMatrix = new Matrix();
        bounds = new RectF();
        startBounds = new RectF();
        tempBounds = new RectF();
        tempRect = new Rect();
        downPoint = new float[]{0, 0};
        secondPoint = new float[]{0, 0};
        dragOffset = new float[]{0, 0};
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth);
    }

    public void setListener(SelectorListener listener){
        this.selectorListener = listener;
    }

    /**
     * Stores the rectangle grown by innerPadding on every side as both the live and the starting
     * bounds; for example 10..50 with a padding of 4 becomes 6..54, and getInsetBounds shrinks it
     * back.
     */
    public void setBounds(RectF bounds) {
        tempBounds.set(bounds);
        tempBounds.inset(-innerPadding, -innerPadding);
        this.bounds.set(tempBounds);
        this.startBounds.set(tempBounds);
    }

    /**
     * Returns the shared tempBounds, so the caller must copy it before setBounds, computeDirtyRect
     * or another getInsetBounds call overwrites it.
     */
    public RectF getInsetBounds() {
        tempBounds.set(bounds);
        tempBounds.inset(innerPadding,innerPadding);
        return tempBounds;
    }

    /**
     * Matrix.set copies the values, so later changes to the argument do not affect the selector.
     */
    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Replaces the whole matrix with a pure translation, discarding any rotation, scale or
     * mirroring left by earlier drags.
     */
    public void setTranslation(float tx, float ty) {
        matrix.setTranslate(tx, ty);
    }

    /**
     * Takes the bounds plus the rotation handle tip, maps them through the selector matrix and
     * then the view matrix into screen space, grows them there by the stroke width and the handle
     * radius so the screen-sized handles fit, and maps back through the inverted view matrix,
     * giving a rectangle in canvas coordinates rounded to whole pixels.
     */
    public Rect computeDirtyRect() {
        final float zoom = canvas.getTransform().getZoom();
        final RectF temp = tempBounds;
        temp.set(bounds);
        // rotateOffset / zoom keeps the rotation handle a fixed screen distance above the top edge
        // at every zoom; the point is truncated to int before the union.
        temp.union((int) bounds.centerX(), (int) (bounds.top - rotateOffset / zoom));
        matrix.mapRect(temp);
        canvas.getTransform().matrix.mapRect(temp);
        temp.inset((int) -paint.getStrokeWidth(),(int) -paint.getStrokeWidth());
        temp.inset(-handleRadius, -handleRadius);

        // inverseMatrix is shared with getNormalizedPoint, which resets it before each use, so
        // overwriting it here does not disturb touch mapping.
        canvas.getTransform().matrix.invert(inverseMatrix);
        inverseMatrix.mapRect(temp);
        temp.round(tempRect);
        return tempRect;
    }

    public void draw(Canvas canvas) {
        // An empty selection draws nothing.
        if (bounds.isEmpty()) {
            return;
        }

        final float zoom = this.canvas.getTransform().getZoom();
        final float[] tempPoints = new float[]{
                bounds.left, bounds.top,
                bounds.right, bounds.top,
                bounds.left, bounds.bottom,
                bounds.right, bounds.bottom
        };

        final Matrix tempMatrix = this.canvas.getTransform().matrix;
        // Mapping through the selector matrix and then the view matrix puts every point in screen
        // pixels, so handles keep a constant size at any zoom.
        matrix.mapPoints(tempPoints);
        tempMatrix.mapPoints(tempPoints);
        // draw border
        canvas.drawLine(tempPoints[0], tempPoints[1], tempPoints[2], tempPoints[3], paint);
        canvas.drawLine(tempPoints[0], tempPoints[1], tempPoints[4], tempPoints[5], paint);
        canvas.drawLine(tempPoints[6], tempPoints[7], tempPoints[4], tempPoints[5], paint);
        canvas.drawLine(tempPoints[6], tempPoints[7], tempPoints[2], tempPoints[3], paint);
        // draw corner handles
        drawHandle(canvas, tempPoints[0], tempPoints[1], 0, true);
        drawHandle(canvas, tempPoints[2], tempPoints[3], 0, true);
        drawHandle(canvas, tempPoints[4], tempPoints[5], 0, true);
        drawHandle(canvas, tempPoints[6], tempPoints[7], 0, true);
        // compute absoluteAngle angle
        final float angle = (float) Math.toDegrees(Math.atan2(
                tempPoints[1] - tempPoints[5],
                tempPoints[0] - tempPoints[4]));
        // draw middle handles
        final float[] tempPoints2 = new float[]{
                bounds.left, bounds.centerY(),
                bounds.right, bounds.centerY(),
                bounds.centerX(), bounds.top,
                bounds.centerX(), bounds.bottom
        };
        matrix.mapPoints(tempPoints2);
        tempMatrix.mapPoints(tempPoints2);
        // The side handles are squares rotated by the direction from the bottom-left to the
        // top-left corner; for an unrotated box the x difference is zero and the y difference
        // negative, giving -90 degrees, which leaves a square axis-aligned.
        drawHandle(canvas, tempPoints2[0], tempPoints2[1], angle, false);
        drawHandle(canvas, tempPoints2[2], tempPoints2[3], angle, false);
        drawHandle(canvas, tempPoints2[4], tempPoints2[5], angle, false);
        drawHandle(canvas, tempPoints2[6], tempPoints2[7], angle, false);
        // draw rotation handle
        final float[] tempPoints3 = new float[]{
                bounds.centerX(), bounds.top,
                bounds.centerX(), bounds.top - rotateOffset / zoom
        };
        matrix.mapPoints(tempPoints3);
        tempMatrix.mapPoints(tempPoints3);
        // The stem runs from the top-edge midpoint to the rotation handle, which getTouchMode
        // hit-tests at the same offset.
        canvas.drawLine(tempPoints3[0], tempPoints3[1], tempPoints3[2], tempPoints3[3], paint);
        drawHandle(canvas, tempPoints3[2], tempPoints3[3], 0, true);
    }

    /**
     * Rotates the canvas about the handle centre, which only changes the square shape; save and
     * restore keep the rotation from reaching later draws.
     */
    private void drawHandle(Canvas canvas, float x, float y, float absoluteAngle, boolean circular) {
        canvas.save();
        canvas.rotate(absoluteAngle, x, y);

        if (circular){
            canvas.drawCircle(x, y, handleRadius, paint);
        } else {
            canvas.drawRect(x - handleRadius, y - handleRadius,
                    x + handleRadius, y + handleRadius, paint);
        }

        canvas.restore();
    }

    /**
     * Always consumes the event. The mode is chosen before applyDrag runs and is reset to idle
     * only after the final move on ACTION_UP or ACTION_CANCEL has been applied.
     */
    public boolean onViewTouch(TouchData touch) {
        final int action = touch.getAction();
        trackPointers(touch.event);
        touchMode = getTouchMode(touch.event);
        applyDrag(touchMode, touch.event);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchMode = modeIdle;
        }

        return true;
    }

    private void trackPointers(MotionEvent event) {
        final int action = event.getActionMasked();

        // A new gesture restarts here: the down point and the starting bounds anchor every later
        // delta.
        if (action == MotionEvent.ACTION_DOWN) {
            float[] tempPoints = getNormalizedPoint(event, 0);
            downPoint[0] = tempPoints[0];
            downPoint[1] = tempPoints[1];
            startBounds.set(bounds);
        }

        // Only the change to exactly two pointers records a pivot; a third pointer does not
        // replace it.
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            float[] tempPoints = getNormalizedPoint(event, 1);
            secondPoint[0] = tempPoints[0];
            secondPoint[1] = tempPoints[1];
        }

        // Lifting a finger during two-finger rotation drops to mode 1, which applies no further
        // transform for the rest of the gesture.
        if (touchMode == 256 && action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() <= 2) {
            touchMode = 1;
        }
    }

    /**
     * Decides a mode only while idle; once set, the mode is kept until the gesture ends, so a drag
     * cannot switch handles midway.
     */
    private int getTouchMode(MotionEvent event) {
        int touchMode = this.touchMode;

        if (touchMode == modeIdle) {
            // check for rotation gesture
            if (event.getPointerCount() == 2 && (isPointerInside(event, 0) || isPointerInside(event, 1))) {
                // Two pointers with either one inside the box start rotation at once, skipping the
                // slop test.
                touchMode = 256;
            }

            // test the drag threshold to ignore touch jitter
            if (touchMode == modeIdle) {
                float zoom = canvas.getTransform().getZoom();
                float[] points0 = getNormalizedPoint(event, 0);
                // The movement so far is saved and later subtracted in applyDrag, so the box does
                // not jump by the slop distance; for example a down at (10, 10) crossing the slop
                // at (14, 10) stores (4, 0), and a later point at (20, 10) gives dx = 20 - 10 - 4
                // = 6.
                dragOffset[0] = points0[0] - downPoint[0];
                dragOffset[1] = points0[1] - downPoint[1];
                float val = (float) Math.abs(Math.sqrt(
                        dragOffset[0] * dragOffset[0] + dragOffset[1] * dragOffset[1])
                );
                // Handles are tested in a fixed order, corners, then edge midpoints, then the
                // rotation handle, then the box interior, and the first hit wins, so on a small
                // box where handles overlap a corner takes priority.
                if (val > touchSlop / zoom) {
                    // modes are combinations of the edge, move and rotate flags used in applyDrag
                    if (isNearPoint(downPoint, bounds.left, bounds.top)) {
                        touchMode = android.R.raw.loaderror;
                    } else if (isNearPoint(downPoint, bounds.right, bounds.top)) {
                        touchMode = 1114112;
                    } else if (isNearPoint(downPoint, bounds.right, bounds.bottom)) {
                        touchMode = 69632;
                    } else if (isNearPoint(downPoint, bounds.left, bounds.bottom)) {
                        touchMode = 16781312;
                    } else if (isNearPoint(downPoint, bounds.left, bounds.centerY())) {
                        touchMode = 16777216;
                    } else if (isNearPoint(downPoint, bounds.centerX(), bounds.top)) {
                        touchMode = 1048576;
                    } else if (isNearPoint(downPoint, bounds.right, bounds.centerY())) {
                        touchMode = 65536;
                    } else if (isNearPoint(downPoint, bounds.centerX(), bounds.bottom)) {
                        touchMode = 4096;
                    } else if (isNearPoint(downPoint, bounds.centerX(), bounds.top - rotateOffset / zoom)) {
                        touchMode = 256;
                    } else if (bounds.contains(downPoint[0], downPoint[1])) {
                        // 16 is the move flag alone; 1 means the drag began outside the box.
                        touchMode = 16;
                    } else {
                        touchMode = 1;
                    }
                }
            }

            // Mode 1 requests no redraw because it changes nothing.
            if (touchMode != modeIdle && touchMode != 1){
                listener.onRedrawRequested();
            }
        }

        return touchMode;
    }

    private void applyDrag(int touchMode, MotionEvent event) {
        float[] points0 = getNormalizedPoint(event, 0);
        // The delta is measured from the down point minus the movement absorbed by the slop.
        final float dx = points0[0] - downPoint[0] - dragOffset[0];
        final float dy = points0[1] - downPoint[1] - dragOffset[1];
        // update the left and right bounds
        // this code also handles flipping
        boolean flipX = false;
        if (hasFlag(touchMode, 0x01000000)) {
            // If the dragged left edge passes the starting right edge, it is pinned to that edge
            // and the selection is mirrored instead; with a start of 0..100 and dx = 120, 0 + 120
            // > 100, so left becomes 100 and flipX is set.
            flipX = startBounds.left + dx > startBounds.right;
            bounds.left = flipX ? startBounds.right : startBounds.left + dx;
        }
        if (hasFlag(touchMode, 0x00010000)) {
            flipX = startBounds.right + dx < startBounds.left;
            bounds.right = flipX ? startBounds.left : startBounds.right + dx;
        }
        // update the top and bottom bounds
        boolean flipY = false;
        if (hasFlag(touchMode, 0x00100000)) {
            flipY = startBounds.top + dy > startBounds.bottom;
            bounds.top = flipY ? startBounds.bottom : startBounds.top + dy;
        }
        if (hasFlag(touchMode, 0x00001000)) {
            flipY = startBounds.bottom + dy < startBounds.top;
            bounds.bottom = flipY ? startBounds.top : startBounds.bottom + dy;
        }

        // on a flip, mirror the matrix
        if (flipX || flipY){
            // On a flip, the offset on that axis is negated and the matrix is scaled by -1 on that
            // axis about the box centre.
            if (flipX) {
                dragOffset[0] = dragOffset[0] * -1;
            }
            if (flipY) {
                dragOffset[1] = dragOffset[1] * -1;
            }
            matrix.preScale(flipX ? -1 : 1, flipY ? -1 : 1, bounds.centerX(), bounds.centerY());
        }
        // move the selector by the drag
        if (hasFlag(touchMode, 0x00000010)) {
            // preTranslate applies the delta in the selector's own coordinates, before the
            // existing rotation and scale.
            matrix.preTranslate(dx, dy);
        }

        // rotate around the center or the second pointer
        if (hasFlag(touchMode, 0x00000100)) {
            final float[] pointer0 = new float[2];
            final float[] pointer1 = new float[2];

            // With two pointers the pivot is the second finger, compared between its position now
            // and at its pointer-down; with one pointer, the rotation handle case, the pivot is
            // the box centre.
            if (event.getPointerCount() == 2){
                float[] proints0 = getNormalizedPoint(event, 1);
                pointer0[0] = proints0[0];
                pointer0[1] = proints0[1];
                pointer1[0] = secondPoint[0];
                pointer1[1] = secondPoint[1];
            } else {
                pointer0[0] = pointer1[0] = bounds.centerX();
                pointer0[1] = pointer1[1] = bounds.centerY();
            }

            // The angle is between the pivot-to-pointer vector now, less dragOffset, and the
            // pivot-to-down vector at gesture start; a pointer moving from directly right of the
            // pivot to directly below it gives 90 degrees, applied about the box centre.
            final float theta0 = (float) Math.atan2(
                    points0[1] - pointer0[1] - dragOffset[1],
                    points0[0] - pointer0[0] - dragOffset[0]
            );
            final float theta1 = (float) Math.atan2(
                    downPoint[1] - pointer1[1], downPoint[0] - pointer1[0]
            );
            matrix.preRotate((float) Math.toDegrees(theta0 - theta1), bounds.centerX(), bounds.centerY());
        }

        // The listener hears the current mode on every event while not idle, including mode 1.
        if (this.touchMode != modeIdle && selectorListener != null){
            selectorListener.onHandleChanged(this.touchMode);
        }

    }

    /**
     * Converts a view-space pointer to selector coordinates by undoing the view transform and then
     * the selector matrix; an out-of-range index yields (0, 0).
     */
    private float[] getNormalizedPoint(MotionEvent event, int pointerIndex) {
        if (pointerIndex < 0 || pointerIndex >= event.getPointerCount()) {
            Log.w("TransformSelector", "getNormalizedPoints -> passed an invalid pointer, this shouldn't happen!");
            return new float[2];
        }

        final float[] point = new float[]{
                event.getX(pointerIndex),
                event.getY(pointerIndex)
        };

        // Resetting first means that if a matrix cannot be inverted, Matrix.invert leaves the
        // identity in place and the point passes through unchanged.
        inverseMatrix.reset();
        canvas.getTransform().matrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(point);
        inverseMatrix.reset();
        matrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(point);
        return point;
    }

    /**
     * A mode has a flag only if all of the flag's bits are set; idle, which is zero, has none.
     */
    public boolean hasFlag(int mode, int flag) {
        return (mode & flag) == flag;
    }

    public boolean isPointerInside(MotionEvent event, int pointerIndex) {
        if (pointerIndex < 0 || pointerIndex >= event.getPointerCount()) {
            Log.w("TransformSelector", "isInsideSelector -> passed an invalid pointer, this shouldn't happen!");
            return false;
        }

        float[] points0 = getNormalizedPoint(event, pointerIndex);
        // The test uses the padded bounds in selector coordinates.
        return bounds.contains(points0[0], points0[1]);
    }

    private boolean isNearPoint(float[] point, float x, float y) {
        final float zoom = canvas.getTransform().getZoom();
        final float xDiff = point[0] - x;
        final float yDiff = point[1] - y;
        final float dist = (float) Math.abs(Math.sqrt(xDiff * xDiff + yDiff * yDiff));
        // The radius is in screen pixels, so dividing by zoom keeps handles equally easy to hit at
        // every zoom.
        return dist < touchRadius / zoom;
    }

    /**
     * Notified from applyDrag with the mode in use on each event of a non-idle drag.
     */
    public interface SelectorListener {
        void onHandleChanged(int touchMode);
    }
}
