/*
 * Draws the wrapped drawable shifted by a fixed offset. It shrinks the bounds on the right and
 * bottom by the offset and translates drawing by the same amount, so the shifted content still
 * ends at the original right and bottom edges.
 */
package com.video.animation.maker.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawableWrapper;

public class OffsetDrawable extends DrawableWrapper
{
    private int offsetX;
    private int offsetY;

    public OffsetDrawable(Drawable drawable, int offsetX, int offsetY)
    {
        super(drawable);

        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        bounds.right -= offsetX;
        bounds.bottom -= offsetY;

        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.save();
        canvas.translate(offsetX, offsetY);
        super.draw(canvas);
        canvas.restore();
    }
}
