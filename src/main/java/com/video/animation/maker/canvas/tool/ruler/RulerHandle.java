/*
 * Keeps a rotatable ellipse guide with three handles: a start point, an end point kept
 * perpendicular to it, and the center. When a touch hits a handle, hitTest picks it and onDrag
 * moves it under the render lock. Any other touch goes to onDragStart, which moves the event onto
 * the ellipse outline so a stroke follows the ruler. The points, radii, ellipse bounds and
 * rotation are shared state read by draw.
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

/**
 * The canvas ruler.
 */
public class RulerHandle extends TouchHandle {

    /** The bounds of the ellipse. */
    public final RectF ellipse;

    /** The start point. */
    public final PointF startPoint;

    /** The end point. */
    public final PointF endPoint;

    /** The center point. */
    public final PointF center;

    /** The drawing radius along the x-axis. */
    public float radiusX;

    /** The drawing radius along the y-axis. */
    public float radiusY;

    /** The base drawing radius along the x-axis. */
    public float baseRadiusX;

    /** The base drawing radius along the y-axis. */
    public float baseRadiusY;

    /** The rotation of the ruler. */
    public float rotation;

    public int viewWidth;
    public int viewHeight;

    public RulerHandle(Context context, RenderHandler renderHandler, Listener listener) {
        super(context, renderHandler, listener);

        ellipse = new RectF();
        startPoint = new PointF();
        endPoint = new PointF();
        center = new PointF();

        setSize(renderHandler.getTransform().getViewWidth(), renderHandler.getTransform().getViewHeight());
    }

    @Override
    protected void setSize(int width, int height) {
        // Only a call made while the size is still unset lays out the ruler, so later calls from
        // update keep the user's placement. Example: a 1080x1920 view gives a 960x960 box centered
        // at (540, 960), start (540, 480), end (1020, 960) and both radii 480.
        if (0 == this.viewWidth || 0 == this.viewHeight) {
            this.viewWidth = width;
            this.viewHeight = height;

            float r = height / 2;
            ellipse.set(0, 0, r, r);
            center.set(width / 2, height / 2);
            ellipse.offset(center.x - ellipse.width() / 2, center.y - ellipse.height() / 2);

            startPoint.set(center.x, ellipse.top);
            endPoint.set(ellipse.right, center.y);

            radiusX = endPoint.x - center.x;
            radiusY = center.y - startPoint.y;
        }
    }

    /**
     * Tests start, end, then center, so where hotspots overlap the earlier handle wins; -1 means
     * no handle was hit.
     */
    @Override
    protected int hitTest(float x, float y) {
        // 0: start point, 1: end point, 2: center
        int dragIndex = -1;
        if (isNear(startPoint, x, y)) {
            dragIndex = 0;
        } else if (isNear(endPoint, x, y)) {
            dragIndex = 1;
        } else if (isNear(center, x, y)) {
            dragIndex = 2;
        }

        return dragIndex;
    }

    @Override
    protected void onDrag(int dragIndex, float dx, float dy) {
        // If acquiring the draw lock is interrupted, this drag step is dropped.
        try {
            renderHandler.acquireDrawLock();
            switch (dragIndex) {
                case 0: {
                    moveStartHandle(dx, dy);
                    break;
                }
                case 1: {
                    moveEndHandle(dx, dy);
                    break;
                }
                case 2: {
                    moveCenter(dx, dy);
                    break;
                }
            }
            renderHandler.refresh(null);
            renderHandler.releaseDrawLock();
        } catch (InterruptedException exception) {
            // no-op
        }
    }

    /**
     * Takes the touch angle in the ruler's unrotated frame. At that angle the outline lies at ab /
     * sqrt((b cos t)^2 + (a sin t)^2) from the center; with both radii 480 it is 480 at every
     * angle.
     */
    @Override
    protected void onDragStart(TouchData touch) {
        float x = touch.event.getX(0), y = touch.event.getY(0);
        boolean first = touch.getAction() == MotionEvent.ACTION_DOWN;

        if (first) {
            baseRadiusX = radiusX;
            baseRadiusY = radiusY;
        }

        float angle;
        float radius;
        float radiusX = baseRadiusX;
        float radiusY = baseRadiusY;
        float offsetX = x - center.x;
        float offsetY = y - center.y;
        angle = (float) (Math.atan2(offsetY, offsetX) - Math.toRadians(rotation));
        float offsetX1 = (float) Math.cos(angle);
        float offsetY1 = (float) Math.sin(angle);
        radius = (float) ((radiusX * radiusY)
                / Math.sqrt(Math.pow(radiusY * offsetX1, 2) + Math.pow(radiusX * offsetY1, 2)));
        float radius2 = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        float dist = Math.abs(radius2 - radius);

        // On a fresh down farther than lockHotspotRadius from the outline, the base radii are
        // scaled so a concentric ellipse passes through the touch. Example: radii 480 and a touch
        // 600 away give ratio 1.25 and base radii 600. The locals shadow the fields, so the drawn
        // ellipse is unchanged.
        if (!dragging && first && dist > lockHotspotRadius) {
            // Sync changed radius, rotate computed radius again
            float ratio = radius2 / radius;
            baseRadiusX = radiusX * ratio;
            baseRadiusY = radiusY * ratio;
            radiusX = baseRadiusX;
            radiusY = baseRadiusY;

            radius = (float) ((radiusX * radiusY)
                    / Math.sqrt(Math.pow(radiusY * offsetX1, 2) + Math.pow(radiusX * offsetY1, 2)));
        }

        offsetX = offsetX1 * radius;
        offsetY = offsetY1 * radius;
        radius = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);

        offsetX = (float) (radius * Math.cos(angle + Math.toRadians(rotation)));
        offsetY = (float) (radius * Math.sin(angle + Math.toRadians(rotation)));
        float px = center.x + offsetX;
        float py = center.y + offsetY;
        touch.event.setLocation(px, py);

        // A positive dragFactor pulls the point part way back toward the finger; 0.5 lands
        // halfway.
        if (0 < dragFactor) {
            touch.event.offsetLocation((x - center.x - offsetX) * dragFactor, (y - center.y - offsetY) * dragFactor);
        }
    }

    @Override
    public void draw(Canvas destCanvas, Rect dirtyRect) {
        // Only the ellipse is drawn rotated; the handles are stored in screen coordinates.
        destCanvas.save();
        destCanvas.rotate(rotation, center.x, center.y);
        destCanvas.drawArc(ellipse, 0, 360, true, paint);
        destCanvas.restore();
        drawHandle(destCanvas, 2, center);
        drawHandle(destCanvas, 0, startPoint);
        drawHandle(destCanvas, 1, endPoint);
    }

    /**
     * Keeps the end at its own distance but turns it 90 degrees past the start's angle. The
     * start's angle becomes the rotation and its distance becomes radiusX. Example: dragging the
     * start 300 right of center gives rotation 0 and the end directly below the center.
     */
    private void moveStartHandle(float dx, float dy) {
        startPoint.offset(dx, dy);

        float angle = (float) Math.atan2(startPoint.y - center.y, startPoint.x - center.x);
        float endDx = endPoint.x - center.x;
        float endDy = endPoint.y - center.y;
        float dist = (float) Math.sqrt(endDx * endDx + endDy * endDy);
        float angleNew = (float) (angle + Math.toRadians(90));
        float endX = (float) (dist * Math.cos(angleNew)) + center.x;
        float endY = (float) (dist * Math.sin(angleNew)) + center.y;
        endPoint.set(endX, endY);

        rotation = (float) Math.toDegrees(angle);

        float sx = startPoint.x - center.x;
        float sy = startPoint.y - center.y;
        radiusX = (float) Math.sqrt(sx * sx + sy * sy);

        ellipse.left = center.x - radiusX;
        ellipse.right = center.x + radiusX;
    }

    /**
     * Places the start 90 degrees before the end's angle and makes that angle the rotation. The
     * end's distance sets radiusY, top and bottom.
     */
    private void moveEndHandle(float dx, float dy) {
        endPoint.offset(dx, dy);

        float angle = (float) Math.atan2(endPoint.y - center.y, endPoint.x - center.x);
        float sx = startPoint.x - center.x;
        float sy = startPoint.y - center.y;
        float dist = (float) Math.sqrt(sx * sx + sy * sy);
        float angleNew = (float) (angle - Math.toRadians(90));
        float startX = (float) (dist * Math.cos(angleNew)) + center.x;
        float startY = (float) (dist * Math.sin(angleNew)) + center.y;
        startPoint.set(startX, startY);

        rotation = (float) Math.toDegrees(angleNew);

        float dx1 = endPoint.x - center.x;
        float dy1 = endPoint.y - center.y;
        radiusY = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);

        ellipse.top = center.y - radiusY;
        ellipse.bottom = center.y + radiusY;
    }

    private void moveCenter(float dx, float dy) {
        center.offset(dx, dy);

        startPoint.offset(dx, dy);
        endPoint.offset(dx, dy);

        ellipse.offset(dx, dy);
    }

    /**
     * Strict square test with half-side hotspotRadius.
     */
    private boolean isNear(PointF point, float x, float y) {
        float range = hotspotRadius;

        return x > point.x - range && x < point.x + range
                && y > point.y - range && y < point.y + range;
    }
}
