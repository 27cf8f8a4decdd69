/*
 * Draws an eye-dropper cursor centered in its bounds: a thick circle in the color set by setColor
 * between two thin white rings with a black shadow, plus four short crosshair lines running
 * outward from a small gap at the center. Sizes come from dimension resources. onBoundsChange
 * works out the radii and line endpoints, and draw only uses them, so bounds must be set before
 * the first draw. Alpha and color filters are ignored.
 */
package com.video.animation.maker.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.video.animation.maker.R;

public class EyeDropperCursor extends Drawable
{
    private final Paint colorPaint;
    private final Paint ringPaint;
    private final Rect boundsRect;
    private float[] crosshairLines;
    private float outerRadius;
    private float innerRadius;
    private float colorRadius;

    private float radius;
    private float strokeWidth;
    private float pointerSize;
    private float pointerGap;

    private float padding;

    public EyeDropperCursor(Context context)
    {
        radius = context.getResources().getDimension(R.dimen.tool_eye_dropper_radius);
        strokeWidth = context.getResources().getDimension(R.dimen.tool_eye_dropper_stroke_width);
        pointerSize = context.getResources().getDimension(R.dimen.tool_eye_dropper_pointer_line_size);
        // One density-independent pixel converted to pixels; it keeps the crosshair lines from
        // meeting at the center.
        pointerGap = 1.0f * context.getResources().getDisplayMetrics().density;
        crosshairLines = new float[16];

        boundsRect = new Rect();

        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorPaint.setStrokeWidth(strokeWidth);
        colorPaint.setStyle(Paint.Style.STROKE);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.tool_common_line_width));
        ringPaint.setColor(Color.WHITE);
        ringPaint.setShadowLayer(1.0f, 0.0f, 0.0f, Color.BLACK);
        ringPaint.setStyle(Paint.Style.STROKE);

        // Adds eight ring-stroke widths of padding on each side to the intrinsic size.
        padding = 8.0f * ringPaint.getStrokeWidth();
    }

    @Override
    public int getIntrinsicWidth()
    {
        // Gives the outer ring's diameter plus padding on both sides. For example, radius 20,
        // stroke 4 and padding 16 give (20 + 4 + 16) * 2 = 80 pixels.
        return (int) ((radius + strokeWidth + padding) * 2.0f);
    }

    @Override
    public int getIntrinsicHeight()
    {
        return (int) ((radius + strokeWidth + padding) * 2.0f);
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }

    @Override
    public int getOpacity()
    {
        // Returns 0, which is PixelFormat.UNKNOWN.
        return 0;
    }

    public void setColor(int color)
    {
        if(0 == color)
        {
            // Transparent color falls back to white
            color = 0xFFFFFFFF;
        }

        colorPaint.setColor(color);
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        boundsRect.set(bounds);

        outerRadius = radius + strokeWidth;
        innerRadius = radius;
        // The colored stroke is centered half a stroke inside the outer ring, so it fills the band
        // from radius to radius + strokeWidth, exactly between the two rings.
        colorRadius = outerRadius - strokeWidth / 2.0f;
        // Upper pointer
        crosshairLines[0] = bounds.centerX();
        crosshairLines[1] = bounds.centerY() - pointerGap;
        crosshairLines[2] = bounds.centerX();
        crosshairLines[3] = crosshairLines[1] - pointerSize;
        // Bottom pointer
        crosshairLines[4] = bounds.centerX();
        crosshairLines[5] = bounds.centerY() + pointerGap;
        crosshairLines[6] = bounds.centerX();
        crosshairLines[7] = crosshairLines[5] + pointerSize;
        // Left pointer
        crosshairLines[8] = bounds.centerX() - pointerGap;
        crosshairLines[9] = bounds.centerY();
        crosshairLines[10] = crosshairLines[8] - pointerSize;
        crosshairLines[11] = bounds.centerY();
        // Right pointer
        crosshairLines[12] = bounds.centerX() + pointerGap;
        crosshairLines[13] = bounds.centerY();
        crosshairLines[14] = crosshairLines[12] + pointerSize;
        crosshairLines[15] = bounds.centerY();
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawCircle(boundsRect.centerX(), boundsRect.centerY(), colorRadius, colorPaint);
        canvas.drawCircle(boundsRect.centerX(), boundsRect.centerY(), outerRadius, ringPaint);
        canvas.drawCircle(boundsRect.centerX(), boundsRect.centerY(), innerRadius, ringPaint);
        // drawLines reads four floats per segment, so the 16 values set in onBoundsChange give
        // four lines. Each line starts pointerGap from the center and runs pointerSize outward.
        canvas.drawLines(crosshairLines, ringPaint);
    }
}
