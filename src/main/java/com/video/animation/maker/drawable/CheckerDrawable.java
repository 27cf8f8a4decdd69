/*
 * Fills its bounds by tiling the wrapped drawable at its intrinsic size. While it tiles, it drops
 * invalidate and schedule callbacks, so the setBounds and draw calls made on the wrapped drawable
 * during tiling do not reach this drawable's callback.
 */
package com.video.animation.maker.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawableWrapper;

public class CheckerDrawable extends DrawableWrapper
{
    private boolean drawing;

    public CheckerDrawable(Drawable drawable)
    {
        super(drawable);
        drawing = true;
    }

    /**
     * Left empty so the wrapper's bounds are not passed down to the wrapped drawable; draw sets
     * the wrapped drawable's bounds per tile instead.
     */
    @Override
    protected void onBoundsChange(Rect bounds)
    {
    }

    @Override
    public void draw(Canvas canvas)
    {
        drawing = false;

        final Rect bounds = getBounds();
        final Drawable checker = getWrappedDrawable();

        // Tile the wrapped drawable across the bounds
        int cell_width = checker.getIntrinsicWidth();
        int cell_height = checker.getIntrinsicHeight();
        // The limit right + cell_width - 1 lets a partial tile cover the far edge. For example,
        // left 0, right 100 and cells of 30 give x = 0, 30, 60, 90 and 120.
        for(int x = bounds.left; x < bounds.right + cell_width - 1; x += cell_width)
        {
            for(int y = bounds.top; y < bounds.bottom + cell_height - 1; y += cell_height)
            {
                checker.setBounds(x, y, x + cell_width, y + cell_height);
                checker.draw(canvas);
            }
        }

        drawing = true;
    }

    @Override
    public void invalidateDrawable(Drawable who)
    {
        if(drawing)
        {
            super.invalidateDrawable(who);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when)
    {
        if(drawing)
        {
            super.scheduleDrawable(who, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what)
    {
        if(drawing)
        {
            super.unscheduleDrawable(who, what);
        }
    }
}
