/*
 * Brush that stamps filled circles along the live path like the pen, but sizes them from the
 * stroke's speed value and keeps colour at full opacity. lastRadius carries the previous event's
 * radius so stamps blend toward the new one, and beginStroke seeds it with half the scaled width.
 * paintPath replays a finished path in 1-unit steps with a fixed radius profile. That profile
 * shifts toward a width-based target through the middle and returns to full size near the end.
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
 * Brush whose radius shrinks as input.speed grows, with a tapered entry for thin widths.
 */
public class PressureBrush extends BaseBrush {

    private final Paint paint;
    private final float[] position = new float[2];
    private final PathMeasure pathMeasure = new PathMeasure();

    private float lastRadius;
    /**
     * minSpeed acts as an absolute radius floor in computeRadius; speedLimit is the divisor that
     * turns speed into the shrink factor.
     */
    private final float minSpeed = 0.1f;
    private final float speedLimit = 60.0f;



    public PressureBrush(Context context, RenderHandler host) {
        super(context, host);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);

        this.paint = paint;
        setAlpha(1.0f);
        setColor(Color.BLACK);
        setWidth(1.5f);
    }

    @Override
    protected void onAlphaChanged(int alpha) {

    }

    @Override
    protected void onBlurChanged(float blur) {

    }

    @Override
    protected void onColorChanged(int color) {
        paint.setColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
    }

    @Override
    protected void onWidthChanged(float width) {
        paint.setStrokeWidth(width);
    }

    /**
     * Speed 0 gives the full half width and speed 30 half of it, so scaledWidth 10 gives 2.5; the
     * factor bottoms out at 0.01. The floor is the half width times widthDp/10, held to 0.2..1,
     * and is never below 0.1; widthDp 1.5 with scaledWidth 10 gives a floor of 1.
     */
    private float computeRadius(float speed) {
        float radius = 1.0f - Math.min(speed / speedLimit, 0.99f);
        float halfWidth = scaledWidth / 2.0f;
        float lowerBound = Math.max(minSpeed,
                Math.max(Math.min(widthDp, 10.0f) / 10.0f, 0.2f) * halfWidth);

        return Math.max(Math.min(radius * halfWidth, halfWidth * 1.2f), lowerBound);
    }

    @Override
    public void beginStroke(Canvas canvas, StrokeState stroke) {
        lastRadius = scaledWidth / 2.0f;
        super.beginStroke(canvas, stroke);
    }

    @Override
    public void paintPath(Canvas canvas, Path path) {
        Paint paint = this.paint;
        float[] position = this.position;
        PathMeasure measure = this.pathMeasure;
        measure.setPath(path, false);
        // The radius holds at half the stroke width until 5% of the steps and eases linearly to
        // targetWidth by 30%. It then holds until 70% and eases back to the start value by 95%, so
        // with 100 steps each ramp spans 25 steps.
        int numPos = (int) (measure.getLength() / 1.0);
        float originWidth = paint.getStrokeWidth() / 2.0f;
        float targetWidth = originWidth * Math.max(widthDp / 10.0f, 0.2f);
        float currentRadius = originWidth;
        float delta = 0.0f;

        for (int i = 0; i < numPos; i++) {
            if (i == (numPos * 5 / 100)) {
                float cycle = 30.0f * numPos / 100.0f - i;
                delta = (targetWidth - currentRadius) / (cycle);
            } else if (i == (numPos * 30 / 100)) {
                delta = 0.0f;
            } else if (i == (numPos * 70 / 100)) {
                float cycle = 95.0f * numPos / 100.0f - i;
                delta = (originWidth - currentRadius) / (cycle);
            } else if (i == (numPos * 95 / 100)) {
                delta = 0.0f;
            }
            measure.getPosTan(i * 1.0f, position, null);
            canvas.drawCircle(position[0], position[1], currentRadius, paint);
            currentRadius += delta;
        }
    }

    @Override
    public void drawStroke(Canvas canvas, StrokeState stroke) {
        Paint paint = this.paint;
        float[] position = this.position;
        PathMeasure measure = this.pathMeasure;
        measure.setPath(stroke.path, false);
        final float pathLength = measure.getLength();
        // Spacing is a tenth of the stroke width, held between 1 and 10.
        float pointSpacing = Math.min(Math.max(paint.getStrokeWidth() * 0.1f, 1.0f), 10.0f);
        float force = stroke.speed;
        float radius = computeRadius(force);


        // For widthDp under 4 the stroke's opening stretch starts at full half width and shrinks
        // linearly toward the speed radius. The extent is 80 times widthDp, so widthDp 1.5 with
        // spacing 1 tapers over 120 units and is half size at 60.
        if (widthDp < 4.0f) {
            float extent = 800.0f * Math.min(widthDp, 10.0f) / 10.0f;

            if (stroke.stampedLength <= extent * pointSpacing) {
                float delta = stroke.stampedLength;
                radius = Math.max((1.0f - delta / (extent * pointSpacing)) * paint.getStrokeWidth() / 2.0f, radius);
            }
        }

        if (0.0f == pathLength) {
            canvas.drawCircle(stroke.startPoint.x, stroke.startPoint.y, radius, paint);
            stroke.stampedLength += pointSpacing;
        } else {
            float delta = 0.0f;
            if (stroke.stampedLength < pathLength) {
                if (stroke.stampedLength + pointSpacing <= pathLength) {
                    // As in the pen, the change from lastRadius spreads evenly over the stamps
                    // left in this event, and is skipped when less than one spacing remains.
                    delta = (radius - lastRadius) / ((pathLength - stroke.stampedLength) / pointSpacing);
                }
                float currenRadius = lastRadius;

                while (stroke.stampedLength <= pathLength) {
                    measure.getPosTan(stroke.stampedLength, position, null);
                    canvas.drawCircle(position[0], position[1], currenRadius, paint);
                    currenRadius = currenRadius + delta;
                    stroke.stampedLength += pointSpacing;
                }
            }
        }
        lastRadius = radius;
    }
}
