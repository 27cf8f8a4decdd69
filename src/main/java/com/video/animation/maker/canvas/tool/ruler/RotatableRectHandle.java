/*
 * Keeps a rotatable rectangle ruler: body holds the unrotated rectangle, angle its rotation in
 * degrees, and the top, right and center handles sit in view coordinates. hitTest picks a handle,
 * onDrag moves it under the draw lock and refreshes, and draw rotates the canvas around the center
 * before drawing body. onDragStart snaps touch events onto the outline along the touch's
 * direction, via computeStretch and the half sizes saved at touch down.
 */
package com.video.animation.maker.canvas.tool.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;

public class RotatableRectHandle extends TouchHandle {

    public final RectF body = new RectF();

    public final PointF topPoint = new PointF();
    public final PointF rightPoint = new PointF();
    public final PointF centerPoint = new PointF();

    public int viewWidth, viewHeight;

    /**
     * Half extents of the rectangle, set from the handles at setup and by the top and right drags.
     */
    public float halfWidth, halfHeight;
    /**
     * Copies taken on ACTION_DOWN, and rescaled there, that onDragStart uses for the rest of the
     * gesture instead of halfWidth and halfHeight.
     */
    public float savedHalfWidth, savedHalfHeight;

    /**
     * Rotation in degrees applied around centerPoint when drawing; the top and right drags set it
     * from the handle directions.
     */
    public float angle;

    public RotatableRectHandle(Context context, RenderHandler editorView, Widget.Listener callback) {
        super(context, editorView, callback);
        setSize(editorView.getTransform().getViewWidth(), editorView.getTransform().getViewHeight());
    }

    @Override
    protected void setSize(int width, int height) {
        // Example: 800 by 600 gives a 300 square centered at (400, 300), top handle (400, 150),
        // right handle (550, 300) and both half sizes 150. Runs only while a dimension is still
        // zero.
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = width;
            viewHeight = height;
            final int sideLength = height / 2;
            body.set(0, 0, sideLength, sideLength);
            centerPoint.set(width / 2, height / 2);
            body.offset(centerPoint.x - body.width() / 2.f, centerPoint.y - body.height() / 2.f);
            topPoint.set(centerPoint.x, body.top);
            rightPoint.set(body.right, centerPoint.y);
            this.halfWidth = rightPoint.x - centerPoint.x;
            this.halfHeight = centerPoint.y - topPoint.y;
        }
    }

    @Override
    protected int hitTest(float x, float y) {
        if (isNear(topPoint, x, y)) return 0;
        if (isNear(rightPoint, x, y)) return 1;
        if (isNear(centerPoint, x, y)) return 2;
        return -1;
    }

    @Override
    protected void onDrag(int point, float dx, float dy) {
        try {
            renderHandler.acquireDrawLock();
            switch (point) {
                case 0:
                    moveTopPoint(dx, dy);
                    break;
                case 1:
                    moveRightPoint(dx, dy);
                    break;
                case 2:
                    moveCenter(dx, dy);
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
        final boolean down = data.getAction() == MotionEvent.ACTION_DOWN;

        if (down) {
            savedHalfWidth = halfWidth;
            savedHalfHeight = halfHeight;
        }

        // These locals shadow the fields, so the snapping below never changes halfWidth or
        // halfHeight.
        float halfWidth = savedHalfWidth;
        float halfHeight = savedHalfHeight;

        float dx = x - centerPoint.x;
        float dy = y - centerPoint.y;

        // Touch direction measured from the angle + 90 degree axis, then wrapped once by 2π toward
        // [-π, π]; for example 4 radians becomes about -2.28.
        float theta = (float) (Math.atan2(dy, dx) - Math.toRadians(angle + 90));
        if (theta > Math.PI) {
            theta = (float) (-Math.PI + (theta - Math.PI));
        } else if (theta < -Math.PI) {
            theta = (float) (Math.PI + (theta + Math.PI));
        }

        // On touch down, rescale the rectangle so its outline passes through the touch
        if (!dragging && down) {
            final float[] stretch = this.computeStretch(theta, halfWidth, halfHeight);
            final float wledLength = (float) Math.sqrt(stretch[0] * stretch[0] + stretch[1] * stretch[1]);
            final float touchLength = (float) Math.sqrt(dx * dx + dy * dy);
            // Example: halves 150 and theta 0.3 put the outline 157 from the center; a touch 220
            // away differs by 63, so if lockHotspotRadius is below that, both saved halves scale
            // by 1.4 to about 210.
            if (Math.abs(wledLength - touchLength) > lockHotspotRadius) {
                final float factor = touchLength / wledLength;
                savedHalfWidth = halfWidth = halfWidth * factor;
                savedHalfHeight = halfHeight = halfHeight * factor;
            }
        }

        final float[] stretch = this.computeStretch(theta, halfWidth, halfHeight);
        final float wledLength = (float) Math.sqrt(stretch[0] * stretch[0] + stretch[1] * stretch[1]);

        // Turns the outline distance back into view coordinates along the touch's own direction,
        // since adding the axis angle undoes the earlier subtraction.
        stretch[0] = (float) (wledLength * Math.cos(theta + Math.toRadians(angle + 90)));
        stretch[1] = (float) (wledLength * Math.sin(theta + Math.toRadians(angle + 90)));
        data.event.setLocation(stretch[0] + centerPoint.x, stretch[1] + centerPoint.y);

        // A positive dragFactor pulls the point back toward the raw touch by that fraction of the
        // gap.
        if (0.f < dragFactor) {
            data.event.offsetLocation((dx - stretch[0]) * dragFactor, (dy - stretch[1]) * dragFactor);
        }
    }

    @Override
    public void draw(Canvas canvas, Rect paintRegion) {
        canvas.save();
        // Only body is rotated; handles are drawn unrotated at their view positions afterward,
        // center first so the edge handles sit on top.
        canvas.rotate(angle, centerPoint.x, centerPoint.y);
        canvas.drawRect(body, paint);
        canvas.restore();

        drawHandle(canvas, 2, centerPoint);
        drawHandle(canvas, 0, topPoint);
        drawHandle(canvas, 1, rightPoint);
    }

    // Point where the ray at angle theta from the center meets the rectangle's outline
    private float[] computeStretch(float theta, float halfWidth, float halfHeight) {
        float w = halfWidth + halfWidth;
        float h = halfHeight + halfHeight;
        // dTheta is the angle from the local axis to a corner; the four branches pick the side the
        // ray crosses and scale tan or cot of theta to reach it. Example: halves 150 and theta 0.3
        // fall in the first branch, giving (150, 46.4).
        float dTheta = (float) Math.atan(halfWidth / halfHeight);

        float dx, dy;
        if (theta >= -dTheta && theta <= dTheta) {
            dx = halfHeight;
            dy = (float) (h * Math.sin(theta) / (2 * Math.cos(theta)));
        } else if (theta > dTheta && theta <= Math.PI - dTheta) {
            dx = (float) (w * Math.cos(theta) / (2 * Math.sin(theta)));
            dy = halfWidth;
        } else if (theta >= -Math.PI + dTheta && theta < -dTheta) {
            dx = (float) (-(w * Math.cos(theta)) / (2 * Math.sin(theta)));
            dy = -halfWidth;
        } else {
            dx = -halfHeight;
            dy = (float) (-(h * Math.sin(theta)) / (2 * Math.cos(theta)));
        }
        return new float[] {dx, dy};
    }

    private void moveTopPoint(float dx, float dy) {
        topPoint.offset(dx, dy);
        // The right handle is re-placed at its old distance, 90 degrees after the top handle's
        // direction, so the two stay perpendicular while the top drag rotates the rectangle.
        final float tTheta = (float) Math.atan2(topPoint.y - centerPoint.y, topPoint.x - centerPoint.x);
        final float rightDx = rightPoint.x - centerPoint.x;
        final float rightDy = rightPoint.y - centerPoint.y;
        final float dRight = (float) Math.sqrt(rightDx * rightDx + rightDy * rightDy);
        final float nTheta = (float) (tTheta + Math.toRadians(90));
        rightPoint.set(
                (float) (dRight * Math.cos(nTheta)) + centerPoint.x,
                (float) (dRight * Math.sin(nTheta)) + centerPoint.y
        );

        angle = (float) Math.toDegrees(tTheta);

        // The top handle's distance from the center becomes halfWidth and sets body's left and
        // right edges around the center.
        final float topDx = topPoint.x - centerPoint.x;
        final float topDy = topPoint.y - centerPoint.y;
        halfWidth = (float) Math.sqrt(topDx * topDx + topDy * topDy);
        body.left = centerPoint.x - halfWidth;
        body.right = halfWidth + centerPoint.x;
    }

    private void moveRightPoint(float dx, float dy) {
        rightPoint.offset(dx, dy);
        final float rTheta = (float) Math.atan2(rightPoint.y - centerPoint.y, rightPoint.x - centerPoint.x);
        final float topDx = topPoint.x - centerPoint.x;
        final float topDy = topPoint.y - centerPoint.y;
        final float dTop = (float) Math.sqrt(topDx * topDx + topDy * topDy);
        // The top handle is re-placed at its old distance, 90 degrees before the right handle's
        // direction.
        final float nTheta = (float) (rTheta - Math.toRadians(90));
        topPoint.set(
                (float) (dTop * Math.cos(nTheta)) + centerPoint.x,
                (float) (dTop * Math.sin(nTheta)) + centerPoint.y);

        angle = (float) Math.toDegrees(nTheta);

        // The right handle's distance from the center becomes halfHeight and sets body's top and
        // bottom edges.
        final float rightDx = rightPoint.x - centerPoint.x;
        final float rightDy = rightPoint.y - centerPoint.y;
        halfHeight = (float) Math.sqrt(rightDx * rightDx + rightDy * rightDy);
        body.top = centerPoint.y - halfHeight;
        body.bottom = halfHeight + centerPoint.y;
    }

    private void moveCenter(float dx, float dy) {
        centerPoint.offset(dx, dy);
        topPoint.offset(dx, dy);
        rightPoint.offset(dx, dy);
        body.offset(dx, dy);
    }

    private boolean isNear(PointF point, float x, float y) {
        return x > point.x - hotspotRadius && x < point.x + hotspotRadius &&
                y > point.y - hotspotRadius && y < point.y + hotspotRadius;
    }
}
