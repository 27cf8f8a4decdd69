/*
 * Wraps a drawable and tints it from a ColorStateList using SRC_IN, which keeps the drawable's
 * alpha but replaces its colors with the tint. The default color is applied at construction.
 * setState looks up the color for each new state and reapplies the filter only when that color
 * changes.
 */
package com.video.animation.maker.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawableWrapper;

public class DrawableTinter extends DrawableWrapper
{
    private ColorStateList tint;
    private int tintColor;

    public static DrawableTinter createFromResources(Context context, int drawableId, int tintId)
    {
        Resources resources = context.getResources();

        return new DrawableTinter(resources.getDrawable(drawableId), resources.getColorStateList(tintId));
    }

    public static DrawableTinter createFromDrawable(Context context, Drawable drawable, int tintId)
    {
        Resources resources = context.getResources();

        return new DrawableTinter(drawable, resources.getColorStateList(tintId));
    }

    public DrawableTinter(Drawable drawable, ColorStateList tint)
    {
        super(drawable);

        this.tint = tint;
        tintColor = this.tint.getDefaultColor();
        setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean isStateful()
    {
        return super.isStateful() || tint.isStateful();
    }

    @Override
    public boolean setState(int[] stateSet)
    {
        boolean changed = super.setState(stateSet);

        // tintColor is passed as the fallback, so a state the list does not match keeps the
        // current color and reports no tint change.
        int newColor = tint.getColorForState(stateSet, tintColor);
        if(tintColor != newColor)
        {
            tintColor = newColor;
            getWrappedDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            changed = true;
        }

        return changed;
    }
}
