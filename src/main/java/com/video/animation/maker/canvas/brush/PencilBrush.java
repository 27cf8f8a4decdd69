/*
 * Draws strokes by stamping a pencil-texture alpha mask, tinted with the paint color, along the
 * touch path. Each stamp gets a small random offset. drawStroke resumes from the StrokeState's
 * stampedLength and stamps to the path end, using computeWidth for the radius and computeScale for
 * the spacing. beginStroke seeds lastScale and stamps at once, so a tap leaves a mark. lastScale
 * and lastJitter carry the previous radius and spacing across calls, so neither jumps between
 * segments.
 */
package com.video.animation.maker.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.StrokeState;

import java.util.Random;

public class PencilBrush extends BaseBrush {

    private final Paint paint;
    private final Matrix matrix;

    /**
     * Cache value
     */
    private final float[] matrixValues;

    private final PathMeasure pathMeasure = new PathMeasure();

    /**
     * Used to jitter the stamp positions.
     */
    private final Random random;

    /**
     * extractAlpha gives an alpha-only bitmap, so drawBitmap fills its shape with the paint's
     * color and alpha.
     */
    private Bitmap brushBitmap;

    /**
     * A value of 0 turns off smoothing against the previous value on the next call.
     */
    private float lastJitter;
    private float lastScale;

    public PencilBrush(Context context, RenderHandler renderHandler) {
        super(context, renderHandler);

        matrixValues = new float[9];
        Matrix matrix = new Matrix();
        this.matrix = matrix;
        random = new Random();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        this.paint = paint;

        Bitmap brushBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pencil);
        // Use only the alpha channel
        this.brushBitmap = brushBitmap.extractAlpha();

        setAlpha(1.0f);
        setColor(Color.BLACK);
        setWidth(0.6f);
    }

    @Override
    public boolean drawsPoint() {
        return true;
    }

    @Override
    protected void onColorChanged(int newColor) {
        // Keeps the current alphaInt, so a color change does not reset opacity.
        paint.setColor(Color.argb(this.alphaInt, Color.red(newColor), Color.green(newColor), Color.blue(newColor)));
    }

    @Override
    protected void onAlphaChanged(int newAlpha) {
        paint.setAlpha(newAlpha);
    }

    @Override
    protected void onWidthChanged(float newWidth) {
        paint.setStrokeWidth(newWidth);
    }

    @Override
    protected void onBlurChanged(float newBlur) {
        // no-op
    }

    @Override
    public void paintPath(Canvas destCanvas, Path path) {
        Bitmap brush = brushBitmap;
        Paint paint = this.paint;

        Random random = this.random;
        Matrix matrix = this.matrix;
        float[] values = matrixValues;
        PathMeasure pathMeasure = this.pathMeasure;
        pathMeasure.setPath(path, false);

        float len = pathMeasure.getLength();
        float width = paint.getStrokeWidth();
        float widthHalf = width / 2;
        // Makes the bitmap's width equal the stroke width. Example: width 20 gives half width 10,
        // step about 2.86 and jitter of 0 to 0.9 per axis.
        float scale = width / brush.getWidth();
        // Floor of 0.1 so the step can never be zero and the loop below always advances.
        float step = Math.max(widthHalf / 3.5f, 0.1f);

        float distance = 0;
        while (distance <= len) {
            // Matrix holding the position at this distance on the path
            pathMeasure.getMatrix(distance, matrix, PathMeasure.POSITION_MATRIX_FLAG);
            matrix.getValues(values);

            float transX = 0;
            float transY = 0;
            // Random jitter
            if (widthHalf >= 1) {
                transX = widthHalf * random.nextInt(10) / 100;
                transY = widthHalf * random.nextInt(10) / 100;
            }

            // Align the touchpoint with the center of the bitmap
            values[Matrix.MTRANS_X] -= transX + widthHalf;
            values[Matrix.MTRANS_Y] -= transY + widthHalf;
            values[Matrix.MSCALE_X] = scale;
            values[Matrix.MSCALE_Y] = scale;
            matrix.setValues(values);

            destCanvas.drawBitmap(brush, matrix, paint);

            distance += step;
        }
    }

    @Override
    public void beginStroke(Canvas destCanvas, StrokeState result) {
    	lastScale = scaledWidth / 2 * result.pressure;
        // Draw point
        drawStroke(destCanvas, result);
    }

    @Override
    public void drawStroke(Canvas destCanvas, StrokeState result) {
        Bitmap brush = brushBitmap;
        Paint paint = this.paint;

        Random random = this.random;
        Matrix matrix = this.matrix;
        float[] values = matrixValues;
        PathMeasure pathMeasure = this.pathMeasure;
        pathMeasure.setPath(result.path, false);

        float len = pathMeasure.getLength();
        // computeWidth also updates lastScale, so it runs once per call before the loop.
        float widthHalf = computeWidth(result.pressure);

        float step = Math.max(widthHalf, 0.1f);
        // The radius is the base spacing; computeScale widens it for faster or lighter strokes,
        // and the cap of 10 bounds the gap.
        step = computeScale(step, result.pressure, result.speed);
        step = Math.min(step, 10);

        float width = widthHalf * 2;
    	float scale = width / brush.getWidth();

    	// A zero-length path, such as a tap, gets a single stamp centered on the start point.
    	if (0 == len) {
            // Empty path: stamp a single point at the start point
            matrix.setScale(scale, scale);
            matrix.postTranslate(result.startPoint.x - widthHalf, result.startPoint.y - widthHalf);
            destCanvas.drawBitmap(brush, matrix, paint);

            result.stampedLength += step;
        } else {
            // Stops short of len; a later segment that extends the path continues from here.
            while (result.stampedLength < len) {
                pathMeasure.getMatrix(result.stampedLength, matrix, PathMeasure.POSITION_MATRIX_FLAG);
                matrix.getValues(values);

                float transX = 0;
                float transY = 0;
                if (width >= 1) {
                    // Jitter here is 0 to 9 percent of the full width.
                    transX = width * random.nextInt(10) / 100;
                    transY = width * random.nextInt(10) / 100;
                }

                // Align the touchpoint with the center of the bitmap
                values[Matrix.MTRANS_X] -= transX + widthHalf;
                values[Matrix.MTRANS_Y] -= transY + widthHalf;
                values[Matrix.MSCALE_X] = scale;
                values[Matrix.MSCALE_Y] = scale;
                matrix.setValues(values);

                destCanvas.drawBitmap(brush, matrix, paint);

                result.stampedLength += step;
            }
        }
    }

    /**
     * Clamps the pressure-scaled radius to between a tenth of the radius (at least 0.1) and
     * scaledWidth, then to within 0.5 of lastScale. Example: scaledWidth 10 gives radius 5;
     * pressure 1.2 gives 6, limited to 5.5 when lastScale is 5.
     */
    private float computeWidth(float scale) {
        float width = scaledWidth;
        float radius = width / 2;

        float minRadius = radius / 10;
        minRadius = Math.max(0.1f, minRadius);

        float newRadius = Math.min(radius * scale, width);
        newRadius = Math.max(newRadius, minRadius);

        if (lastScale > 0) {
            newRadius = Math.min(newRadius, lastScale + 0.5f);
            newRadius = Math.max(newRadius, lastScale - 0.5f);
        }
        lastScale = newRadius;

        return newRadius;
    }

    /**
     * Example: width 10, speed 20, pressure 1 gives f1 8 and a speed term of 8 * -log10(0.5),
     * about 2.41. The pressure term is 0, so halving gives 1.2, which the floor min(10/5, 2.5) = 2
     * raises to 2. Lower pressure adds a positive term, spreading stamps further apart.
     */
    private float computeScale(float width, float pressure, float speed) {
        float p1 = 20;
        speed = Math.min(speed, 2 * p1);
        speed = Math.max(speed, 0.001f);
        float f1 = 4 * width / 5;
        // Log term of 0 at speed 0 that grows as speed nears 40; speed is clamped to
        // 0.001..40 first, so the log argument stays positive.
        float result = (float) (-f1 * Math.log10((2 * p1 - speed) / (2 * p1)));
        // Pressure must be positive; at or below zero the log is -Infinity or NaN, and the later
        // min/max do not reliably remove it.
        result += (float) (-(2 * width) * Math.log10(pressure));
        result = result / 2;

        result = Math.min(result, f1);
        result = Math.max(result, Math.min(width / 5, 2.5f));
        // Holds the spacing within a third of the previous one; after 3 it can only become 2 to 4.
        if (lastJitter > 0) {
            result = Math.min(result, lastJitter + lastJitter / 3);
            result = Math.max(result, lastJitter - lastJitter / 3);
        }
        lastJitter = result;

        return result;
    }
}
