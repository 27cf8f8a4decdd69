/*
 * Highlighter that redraws the whole stroke path on every touch event as a translucent
 * square-capped line, by default a half-opaque yellow. A tap, which leaves a zero-length path, is
 * drawn on ACTION_UP as a filled square one brush width across.
 */
package com.video.animation.maker.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.StrokeState;

public class HighlighterBrush extends BaseBrush {


    private final PathMeasure pathMeasure = new PathMeasure();
    private final RectF rect = new RectF();
    private Paint fillPaint;
    private Paint linePaint;

    public HighlighterBrush(Context context, RenderHandler host) {
        super(context, host);

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        this.linePaint = linePaint;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha must be set before colour because onColorChanged bakes alphaInt into the colour;
        // 0.5 gives 127.
        setAlpha(0.5f);
        setColor(0xFFFFFF00);
        setWidth(5.0f);
    }

    @Override
    public boolean drawsPoint() {
        return (true);
    }

    @Override
    protected void onAlphaChanged(int alpha) {
        linePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
    }

    @Override
    protected void onColorChanged(int color) {
        color = Color.argb(alphaInt, Color.red(color), Color.green(color), Color.blue(color));
        linePaint.setColor(color);
        fillPaint.setColor(color);
    }

    @Override
    protected void onWidthChanged(float width) {
        linePaint.setStrokeWidth(width);
    }

    @Override
    protected void onBlurChanged(float blur) {
    }

    @Override
    public void endStroke(Canvas canvas, StrokeState stroke) {
        PathMeasure measure = this.pathMeasure;
        measure.setPath(stroke.path, false);

        // Only a zero-length path gets the square, e.g. scaledWidth 10 at (50,50) fills
        // (45,45)-(55,55). Otherwise nothing is drawn here, so the canvas keeps what the last move
        // drew.
        if (0.0f == measure.getLength()) {
            float radius = scaledWidth / 2.0f;
            this.rect.set(stroke.startPoint.x - 1.0f * radius, stroke.startPoint.y - 1.0f * radius,
                    stroke.startPoint.x + 1.0f * radius, stroke.startPoint.y + 1.0f * radius);
            canvas.drawRect(this.rect, this.fillPaint);
        }
    }

    @Override
    public void paintPath(Canvas canvas, Path path) {
        canvas.drawPath(path, linePaint);
    }

    @Override
    public void drawStroke(Canvas canvas, StrokeState stroke) {
        // The clip area is cleared before the full path is painted again, so repeated passes of
        // the translucent paint do not stack into darker areas.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawPath(stroke.path, linePaint);
    }
}
