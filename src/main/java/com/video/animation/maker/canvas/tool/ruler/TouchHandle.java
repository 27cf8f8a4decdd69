/*
 * Base for widgets dragged by handles, sized from dimension resources. On ACTION_DOWN,
 * onTouchEvent asks the subclass's hitTest for a handle. On a hit, it notifies the listener and
 * starts a render batch, and later MOVE, UP and CANCEL events become onDrag deltas. Without a hit,
 * every event of the gesture goes to onDragStart. update forwards the view size to setSize.
 */
package com.video.animation.maker.canvas.tool.ruler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.CanvasTransform;
import com.video.animation.maker.canvas.touch.TouchData;

public abstract class TouchHandle extends Widget {

    /** The radius of the hit target. */
    protected float hotspotRadius;

    /** The last drag reference. */
    protected final PointF lastPoint;

    /** The start drag reference. */
    protected final PointF downPoint;

    /** The drag factor. */
    protected float dragFactor;

    /** The active handle identifier. */
    protected int activeHandle;

    /** The context. */
    protected Context context;

    /** The screen density scale factor. */
    protected float density;

    protected final Rect hitRect;
    protected final Rect dirtyRect;
    protected final Rect bounds;

    protected final Paint paint;

    /** The radius of the drawn handles. */
    private float handleRadius;

    /** The radius of the hotspot used to lock the drawing circle. */
    protected float lockHotspotRadius;

    /** Dragging? */
    protected boolean dragging;

    public TouchHandle(Context context, RenderHandler renderHandler, Listener listener) {
        super(renderHandler, listener);

        this.context = context;
        Resources resources = context.getResources();
        density = resources.getDisplayMetrics().density;
        handleRadius = resources.getDimension(R.dimen.ruler_move_point_radius);
        hotspotRadius = resources.getDimension(R.dimen.ruler_move_point_hotspot_radius);
        // Half the configured width, used as a radius.
        lockHotspotRadius = resources.getDimension(R.dimen.ruler_draw_lock_hotspot_width) / 2;

        downPoint = new PointF();
        lastPoint = new PointF();

        hitRect = new Rect();
        dirtyRect = new Rect();
        bounds = new Rect();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(resources.getDimension(R.dimen.ruler_width));
        paint.setColor(Color.BLACK);
        // Set after setColor, so the black line draws at alpha 170 of 255.
        paint.setAlpha(170);
        paint.setShadowLayer(.1f, 0.0f, 1.0f, Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        this.paint = paint;
    }

    /**
     * Runs on each transform change; setSize decides whether the size is used.
     */
    @Override
    public void update(CanvasTransform transform) {
        int viewWidth = transform.getViewWidth();
        int viewHeight = transform.getViewHeight();

        setSize(viewWidth, viewHeight);
    }

    protected void drawHandle(Canvas canvas, int handleId, PointF pt) {
        // handle 2 is drawn as a square, the others as circles
        if (2 == handleId) {
            canvas.drawRect(pt.x - handleRadius, pt.y - handleRadius,
                    pt.x + handleRadius, pt.y + handleRadius, paint);
        } else {
            canvas.drawCircle(pt.x, pt.y, handleRadius, paint);
        }
    }

    public boolean onTouchEvent(TouchData touch) {
        MotionEvent event = touch.event;
        int act = event.getActionMasked();
        // Coordinates of pointer index 0.
        float x = event.getX();
        float y = event.getY();

        if (act == MotionEvent.ACTION_DOWN) {
            downPoint.set(x, y);
            lastPoint.set(x, y);
            activeHandle = hitTest(x, y);

            if (-1 != activeHandle) {
                notifyChanged();
                renderHandler.beginBatch();
            } else {
                onDragStart(touch);
            }
        } else if (-1 == activeHandle) {
            onDragStart(touch);
        } else if (MotionEvent.ACTION_MOVE == act) {
            // Deltas are incremental: moves to x 110 then 125 after a down at 100 send 10 then 15.
            float dx = x - lastPoint.x;
            float dy = y - lastPoint.y;
            lastPoint.set(x, y);
            onDrag(activeHandle, dx, dy);
        } else if (MotionEvent.ACTION_UP == act) {
            // The batch ends before the final delta is applied.
            float dx = x - lastPoint.x;
            float dy = y - lastPoint.y;
            renderHandler.endBatch();
            onDrag(activeHandle, dx, dy);
        } else if (MotionEvent.ACTION_CANCEL == act) {
            // dx and dy for recover
            float dx = downPoint.x - lastPoint.x;
            float dy = downPoint.y - lastPoint.y;
            renderHandler.endBatch();
            onDrag(activeHandle, dx, dy);
        }

        // Every event is reported as consumed.
        return true;
    }

    protected abstract void setSize(int width, int height);

    protected abstract int hitTest(float x, float y);

    protected abstract void onDrag(int dragIndex, float dx, float dy);

    protected abstract void onDragStart(TouchData touch);
}
