/*
 * An ImageView for one timeline frame that paints an optional bitmap stretched over its whole area
 * beneath the normal image content, then dims itself with a translucent black layer whenever it is
 * not selected. The view size is kept in bounds on every size change and used for both the bitmap
 * and the dimming rectangle.
 */
package com.video.animation.maker.widget.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TimelineFrame extends ImageView {

    private Bitmap backgroundBitmap;
    private Rect bounds;

    private Paint overlayPaint = new Paint();

    public TimelineFrame(Context context) {
        this(context, null);
    }

    public TimelineFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        overlayPaint.setDither(true);
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(Color.BLACK);
        // Alpha 51 of 255 is 20% opacity, so unselected frames are darkened slightly, not hidden.
        overlayPaint.setAlpha(51);

        bounds = new Rect();
    }

    /**
     * The bitmap is drawn by onDraw rather than installed as a view background, so invalidate is
     * needed to show it.
     */
    public void setBackground(Bitmap bitmap) {
        this.backgroundBitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds.set(0, 0, w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundBitmap != null) {
            // A null source rect draws the whole bitmap, scaled to fill bounds.
            canvas.drawBitmap(backgroundBitmap, null, bounds, null);
        }
        super.onDraw(canvas);
        // Drawn after super.onDraw so the overlay also covers the image content.
        if (!isSelected()){
            canvas.drawRect(bounds, overlayPaint);
        }
    }
}
