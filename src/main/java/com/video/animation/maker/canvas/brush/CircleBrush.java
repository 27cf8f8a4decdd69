/*
 * Draws strokes as rows of filled circles stamped along the touch path. beginStroke seeds
 * lastWidth from the pressure. Each drawStroke then stamps from the StrokeState's stampedLength to
 * the current path end, easing the radius from lastWidth to a new pressure-based radius. endStroke
 * tapers whatever path is left. paintPath ignores stampedLength and stamps a whole path at a fixed
 * radius.
 */
package com.video.animation.maker.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.StrokeState;

public class CircleBrush extends BaseBrush {

    /**
     * Fills with an opaque color; its stroke width is only read back to set stamp spacing and the
     * paintPath radius.
     */
    private final Paint paint;

    /**
     * Cache position
     */
    private final float[] position = new float[2];
    private final PathMeasure pathMeasure = new PathMeasure();

    /**
     * The radius computed for the previous stroke segment.
     */
    private float lastWidth;

    public CircleBrush(Context context, RenderHandler renderHandler) {
        super(context, renderHandler);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        this.paint = paint;

        setAlpha(1.0f);
        setColor(Color.BLACK);
        setWidth(0.7f);
    }

    @Override
    protected void onColorChanged(int newColor) {
        // the paint is always fully opaque
        paint.setColor(Color.argb(255, Color.red(newColor), Color.green(newColor), Color.blue(newColor)));
    }

    @Override
    protected void onAlphaChanged(int newAlpha) {
        // no-op
    }

    @Override
    protected void onWidthChanged(float newWidth) {
        paint.setStrokeWidth(newWidth);
    }

    @Override
    protected void onBlurChanged(float newBlur) {
        // no-op
    }

    /**
     * Scales scaledWidth/2 by pressure and clamps it to a band. Example: scaledWidth 10 gives
     * radius 5, and pressure 2 gives 10, capped to 7.5. Pressure 0.2 gives 1, raised to 2.5, or to
     * 4 when apply is set and lastWidth is 5. With apply, the radius cannot shrink by more than a
     * fifth per segment.
     */
    private float computeRadius(float scale, boolean apply) {
        float radius = scaledWidth / 2;

        // Radii under 2 skip both pressure and clamping.
        if (radius < 2) return radius;

        float maxRadius = radius * 1.5f;
        float minRadius = Math.max(0.1f , radius * 0.5f);
        if (apply) {
            minRadius = Math.max(minRadius, lastWidth * 0.8f);
        }

        // Above 5 dp the band narrows to 0.9..1.1 of the base radius, which also replaces the
        // lastWidth floor.
        if (widthDp > 5) {
            maxRadius = radius * 1.1f;
            minRadius = radius * 0.9f;
        }

        float newRadius = Math.min(radius * scale, maxRadius);
        newRadius = Math.max(newRadius, minRadius);

        return newRadius;
    }

    /**
     * One-dimensional quadratic Bézier: gives startValue at 0 and endValue at 1, pulled toward
     * constantValue in between. Example: 10, 9, 4 at progress 0.5 gives 0.25*10 + 0.5*9 + 0.25*4 =
     * 8.
     */
    private float quadraticBlend(float startValue, float constantValue, float endValue, float progress) {
        return (float) (Math.pow(1 - progress, 2) * (double) startValue + 2 * (1 - progress) * progress * constantValue + progress * progress * endValue);
    }

    @Override
    public void beginStroke(Canvas destCanvas, StrokeState result) {
        float widthScale = computeRadius(result.pressure, false);
        lastWidth = widthScale;
        super.beginStroke(destCanvas, result);
    }

    @Override
    public void endStroke(Canvas destCanvas, StrokeState result) {
        Paint paint = this.paint;

        float[] pos = position;
        PathMeasure pathMeasure = this.pathMeasure;
        pathMeasure.setPath(result.path, false);

        float len = pathMeasure.getLength();
        // stampedLength holds the distance already stamped along the path; if nothing is left, there
        // is no tail to taper.
        if (result.stampedLength >= len) {
            return;
        }

        // Spacing is a tenth of the stroke width, clamped to 1..10; width 30 gives 3, width 5
        // gives 1, width 200 gives 10.
        float step = Math.max(paint.getStrokeWidth() * 0.1f, 1);
        step = Math.min(step, 10);

        // The tail shrinks from the last radius to 40 percent of it, with 90 percent as the
        // curve's control value.
        float startValue = lastWidth;
        float endValue = lastWidth * 0.4f;
        float constantValue = lastWidth * 0.9f;
        float scale = len - result.stampedLength;
        while (result.stampedLength < len) {
            pathMeasure.getPosTan(result.stampedLength, pos, null);

            // Progress runs from 0 at the first remaining stamp to near 1 at the path end; scale
            // is never zero here because the early return guarantees len > stampedLength.
            float progress = 1 - (len - result.stampedLength) / scale;
            float width = quadraticBlend(startValue, constantValue, endValue, progress);
            destCanvas.drawCircle(pos[0], pos[1], width, paint);

            result.stampedLength += step;
        }
    }

    @Override
    public void drawStroke(Canvas destCanvas, StrokeState result) {
        Paint paint = this.paint;

        float[] pos = position;
        PathMeasure pathMeasure = this.pathMeasure;
        pathMeasure.setPath(result.path, false);

        float len = pathMeasure.getLength();
        float delta = 0;

        float step = Math.max(paint.getStrokeWidth() * 0.1f, 1);
        step = Math.min(step, 10);

        // Computed first, so lastWidth below still holds the previous segment's radius as the
        // starting size.
        float newRadius = computeRadius(result.pressure, true);

        // A zero-length path, such as a tap, gets a single dot at the start point; advancing
        // stampedLength keeps later calls from stamping it again.
        if (0 == len) {
            destCanvas.drawCircle(result.startPoint.x, result.startPoint.y, newRadius, paint);
            result.stampedLength += step;
        } else if (result.stampedLength < len) {
            // Spreads the change over the stamps left. Example: lastWidth 4, newRadius 6, 20 units
            // left and step 2 give 10 stamps and delta 0.2. With under one step left, delta stays
            // 0.
            if (result.stampedLength + step <= len) {
                delta = (newRadius - lastWidth) / ((len - result.stampedLength) / step);
            }

            float radius = lastWidth;
            // Uses <= so a stamp can land exactly on the path end.
            while (result.stampedLength <= len) {
                pathMeasure.getPosTan(result.stampedLength, pos, null);
                destCanvas.drawCircle(pos[0], pos[1], radius, paint);
                radius += delta;
                result.stampedLength += step;
            }
        }

        // The next segment and endStroke both start from this radius.
        lastWidth = newRadius;
    }

    @Override
    public void paintPath(Canvas destCanvas, Path path) {
        Paint paint = this.paint;

        float[] pos = position;
        PathMeasure pathMeasure = this.pathMeasure;
        pathMeasure.setPath(path, false);

        float len = pathMeasure.getLength();

        // Radius is half the stroke width, with stamps a third of a radius apart and the gap
        // capped at 10.
        float radius = paint.getStrokeWidth() / 2;
        float step = radius / 3;
        step = Math.min(step, 10);

        float distance = 0;
        while (distance <= len) {
            pathMeasure.getPosTan(distance, pos, null);
            destCanvas.drawCircle(pos[0], pos[1], radius, paint);

            distance += step;
        }
    }
}
