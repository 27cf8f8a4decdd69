/*
 * Pen that builds strokes from overlapping filled circles stamped at even spacing along the live
 * path. StrokeState.stampedLength carries the stamp position across events, so each event stamps
 * only the new part. lastRadius and lastAlpha carry the previous event's values so each event
 * blends from them, and beginStroke seeds both. paintPath instead stamps a finished path at one
 * radius with the brush's set alpha.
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

/**
 * Pen that stamps circles along the path, varying radius with input.pressure and alpha with
 * input.speed, each clamped to change gradually.
 */
public class PenBrush extends BaseBrush {

    private final Paint paint;
    private final float[] position = new float[2];
    private final PathMeasure pathMeasure = new PathMeasure();

    private float lastAlpha;
    private float lastRadius;

    public PenBrush(Context context, RenderHandler host) {
        super(context, host);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);

        this.paint = paint;
        setAlpha(0.12f);
        setColor(Color.BLACK);
        setWidth(4.5f);
    }

    @Override
    protected void onAlphaChanged(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    protected void onColorChanged(int color) {
        paint.setColor(Color.argb(alphaInt, Color.red(color), Color.green(color), Color.blue(color)));
    }

    @Override
    protected void onWidthChanged(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    protected void onBlurChanged(float blur) {
    }

    @Override
    public void paintPath(Canvas canvas, Path path) {
        float spacing = 0.0f;
        float[] position = this.position;
        Paint paint = this.paint;
        PathMeasure measure = this.pathMeasure;
        measure.setPath(path, false);
        float pathLength = measure.getLength();
        float radius = paint.getStrokeWidth() / 2.0f;
        // The step is a sixth of the radius, capped at 3, so radius 12 stamps every 2 units. Alpha
        // is set back to alphaInt because live drawing leaves the paint at the last computed
        // value.
        float step = Math.min(radius / 6.0f, 3.0f);
        paint.setAlpha(alphaInt);

        for (float i = spacing; i <= pathLength; i += step) {
            measure.getPosTan(i, position, null);
            canvas.drawCircle(position[0], position[1], radius, paint);
        }
    }

    @Override
    public void beginStroke(Canvas canvas, StrokeState stroke) {
        lastAlpha = (float) alphaInt;
        lastRadius = computeRadius(stroke.pressure, false);
        drawStroke(canvas, stroke);
    }

    @Override
    public void drawStroke(Canvas canvas, StrokeState stroke) {
        float[] position = this.position;
        Paint paint = this.paint;
        PathMeasure measure = this.pathMeasure;
        measure.setPath(stroke.path, false);
        float pathLength = measure.getLength();
        // Spacing is about a twelfth of the stroke width, held between 1 and 3, so width 24 gives
        // 1.992.
        float pointSpacing = Math.min(
                Math.max(paint.getStrokeWidth() * 0.083f, 1.0f), 3.0f);
        float radius = computeRadius(stroke.pressure, true);

        int alpha = computeAlpha(stroke.speed);
        paint.setAlpha(alpha);

        if (0.0f == pathLength) {
            canvas.drawCircle(stroke.startPoint.x, stroke.startPoint.y, radius, paint);
            // A zero-length path draws one dot at the start point and advances, so repeated calls do
            // not redraw it at full length.
            stroke.stampedLength += pointSpacing;

        } else {
            float radialDelta = 0.0f;

            if (stroke.stampedLength < pathLength) {
                if (stroke.stampedLength + pointSpacing <= pathLength) {
                    // Spreads the radius change evenly over the stamps left in this event.
                    // Example: lastRadius 4, radius 5, 10 units unstamped and spacing 2 give 5
                    // stamps growing by 0.2. With less than one spacing left the stamps keep
                    // lastRadius.
                    radialDelta = (radius - lastRadius) / ((pathLength - stroke.stampedLength) / pointSpacing);
                }
                float radialFactor = lastRadius;

                // stampedLength carries over between calls, so each call only stamps the newly added
                // part of the path.
                while (stroke.stampedLength <= pathLength) {
                    measure.getPosTan(stroke.stampedLength, position, null);
                    canvas.drawCircle(position[0], position[1], radialFactor, paint);
                    radialFactor = radialFactor + radialDelta;
                    stroke.stampedLength += pointSpacing;
                }
            }
        }
        lastRadius = radius;
    }

    /**
     * Half the scaled width is scaled by the input and held between 0.8 and 1.2 times that half
     * width; when interpolating, the floor also rises to 0.8 of the previous radius. Example: half
     * width 5 and input 1.5 give 7.5, capped at 6. Below a half width of 2 the input is ignored.
     */
    private float computeRadius(float y, boolean interpolate) {
        float radius = scaledWidth / 2.0f;
        if (radius >= 2.0f) {
            float sensitivity = 1.2f;
            float radiusMax = radius * sensitivity;
            float radiusMin = radius * 0.8f;

            if (interpolate) {
                radiusMin = Math.max(radiusMin, lastRadius * 0.8f);
            }
            radius = Math.max(Math.min(radius * y, radiusMax), radiusMin);
        }
        return radius;
    }

    /**
     * y/40 is clamped to 0.001..1 and alpha is -120 times its log10, so input 4 gives 120 and 40
     * or more gives 0. The result is held within 8 of lastAlpha and between 20 and 120, so
     * lastAlpha 30 with input 4 gives 38.
     */
    private int computeAlpha(float y) {
        float force = Math.max(Math.min(y / 40.0f, 1.0f), 0.001f);
        float alphaMax = Math.min(120.0f, lastAlpha + 8.0f);
        float alphaMin = Math.max(20.0f, lastAlpha - 8.0f);
        int alpha = (int) (-40.0f * 3.0f * Math.log10(force));
        alpha = (int) Math.max(Math.min(alpha, alphaMax), alphaMin);
        lastAlpha = alpha;

        return (alpha);
    }
}
