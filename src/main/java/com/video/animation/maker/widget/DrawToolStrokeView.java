package com.video.animation.maker.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.tool.DrawTool;

/**
 * Draws an example line to allow the user to see what line width the drawing tool style will created.
 */
public class DrawToolStrokeView extends View {
    /**
     * The path used to direct the
     * tool to draw.
     */
    private Path path;

    /**
     * The maximum pen size, used to keep the path inside the view.
     */
    private int maxPenSize;

    /**
     * The current drawing tool.
     */
    private DrawTool drawTool;

    public DrawToolStrokeView(Context context) {
        this(context, null);
    }

    public DrawToolStrokeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public DrawToolStrokeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Software rendering from Honeycomb on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        path = new Path();

        maxPenSize = getResources().getDimensionPixelSize(R.dimen.popup_tools_max_pen_size);
    }

    /**
     * Notifies the view that it needs to be redrawn.
     */
    public void refresh() {
        invalidate();
    }

    /**
     * Sets the drawing tool chosen.
     */
    public void setDrawTool(DrawTool drawTool) {
        this.drawTool = drawTool;
        refresh();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rebuild the path
        if ((w != oldw) || (h != oldh)) {
            // Half the largest pen size is kept as inset so the widest stroke is not clipped at
            // the ends.
            final float padding = (float) maxPenSize / 2;
            // Starts bottom-left and ends top-right, pulled 5/4 of the inset from the top and
            // bottom edges; for a 40px pen the end sits 25px from the top.
            final float[] startPoint = new float[]{padding, h - (5 * padding / 4)};
            final float[] quadPoint1 = new float[]{(float) w / 4, (float) h / 4};
            final float[] quadPoint2 = new float[]{3 * (float) w / 4, 3 * (float) h / 4};
            final float[] endPoint = new float[]{w - padding, (5 * padding / 4)};

            path.reset();
            path.moveTo(startPoint[0], startPoint[1]);
            // The middle point is the view centre, so the two quadratic segments join there into
            // an S curve.
            path.quadTo(quadPoint1[0], quadPoint1[1], ((float) w / 2), ((float) h / 2));
            path.quadTo(quadPoint2[0], quadPoint2[1], endPoint[0], endPoint[1]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Check for a drawing tool
        if (null != drawTool) {
            // Draw the quadratic bezier live
            drawTool.drawPath(canvas, path);
        }
    }
}
