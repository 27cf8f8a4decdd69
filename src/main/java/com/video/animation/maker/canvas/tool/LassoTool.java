/*
 * Lets the user trace a freehand closed outline and cuts the enclosed pixels of layer 2 into a new
 * bitmap. Each gesture is handled twice. onViewTouch builds the dashed on-screen lassoPath that
 * draw renders. onCanvasTouch builds touchPath, plus touchBounds and dirtyBounds, which limit
 * repaints. Both paths smooth the input by drawing quadratic curves through the midpoints between
 * consecutive samples. On touch-up, computeCropArea bounds the closed touchPath, cropBitmap
 * renders the enclosed pixels, both paths are cleared, and the PathListener receives the bitmap, a
 * copy of the path and the crop rect.
 */
package com.video.animation.maker.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.CanvasTransform;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;

public class LassoTool extends Tool
{
    private final String tag = "LassoTool";

    private PathListener pathListener;
    /**
     * Stroke width in pixels, taken from resources. It is also the padding used when growing
     * refresh rects around touch points.
     */
    private final float strokeWidth;
    private Paint strokePaint;
    private Paint fillPaint;
    private Path lassoPath;
    private Path touchPath;
    /**
     * The area repainted on each move. After each refresh it restarts around the latest midpoint,
     * so a move repaints only the newest segment.
     */
    private Rect touchBounds;
    /**
     * Union of every point in the current gesture. On touch-up it is used to repaint the whole
     * lasso area once the outline is removed.
     */
    private Rect dirtyBounds;
    /**
     * The previous canvas-space sample, which becomes the control point of the next quadratic
     * segment of touchPath.
     */
    private PointF lastPoint;
    /**
     * The previous view-space sample for lassoPath. It is updated on every move, not only at the
     * start.
     */
    private PointF startPoint;


    public LassoTool(Context context, RenderHandler canvas, ToolListener listener)
    {
        super(context, canvas, listener, 7, "Lasso");

        Resources resources = context.getResources();
        strokeWidth = resources.getDimension(R.dimen.lasso_line_width);
        float dashWidthOn = resources.getDimension(R.dimen.lasso_line_dash_on_width);
        float dashWidthOff = resources.getDimension(R.dimen.lasso_line_dash_off_width);

        // initialize stroke paint (dashed line with shadow)
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(resources.getColor(R.color.lasso_line_color));
        paint.setShadowLayer(1F, 0, 0, resources.getColor(R.color.lasso_line_shadow_color));
        paint.setStyle(Paint.Style.STROKE);
        // The dash pattern alternates the on length and the off length, starting at phase 0.
        paint.setPathEffect(new DashPathEffect(new float[]{dashWidthOn, dashWidthOff}, 0));
        strokePaint = paint;

        // fill paint
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        lassoPath = new Path();
        touchPath = new Path();
        touchBounds = new Rect();
        dirtyBounds = new Rect();
        lastPoint = new PointF();
        startPoint = new PointF();
    }

    public void setListener(PathListener aListener)
    {
        pathListener = aListener;
    }

    /**
     * Renders image using specified path.
     */
    private Bitmap cropBitmap(Bitmap aBitmap, Path aPath, RectF aCropBounds)
    {
        Bitmap cropped = null;
        // Empty bounds return null, which tells onCanvasTouch not to notify the listener.
        // computeCropArea produces empty bounds for areas that are too small.
        if(aCropBounds.isEmpty() == false)
        {
            // CLAMP repeats the edge pixels wherever the path reaches beyond the source bitmap.
            BitmapShader shader = new BitmapShader(aBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            // draw path into new bitmap
            fillPaint.setShader(shader);
            // Truncating loses nothing, because computeCropArea has already cut the edges down to
            // whole pixels.
            cropped = Bitmap.createBitmap((int) aCropBounds.width(),
                    (int) aCropBounds.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            // Shifts the canvas so the crop rect's top-left lands at (0,0) of the new bitmap,
            // while the path and shader stay in layer coordinates. For example, with left 100 and
            // top 40, layer pixel (100,40) becomes bitmap pixel (0,0).
            canvas.translate(-aCropBounds.left, -aCropBounds.top);
            canvas.drawPath(aPath, fillPaint);
            // Clears the shader so the shared fillPaint does not keep the source bitmap between
            // crops.
            fillPaint.setShader(null);
        }

        return cropped;
    }

    /**
     * Finds rect that contains whole polygon.
     */
    private RectF computeCropArea(Path aPolygon)
    {
        CanvasTransform transform = canvas.getTransform();

        // find area rect
        RectF newCropArea = new RectF();
        aPolygon.computeBounds(newCropArea, true);

        // round bounds to integers and clamp them to the canvas
        final int canvasWidth = transform.getContentWidth();
        final int canvasHeight = transform.getContentHeight();
        // Each edge is truncated to an int and clamped to the content size. For example, bounds
        // (-3.7, 10.9, 120.4, 80.2) on a 100x100 canvas become (0, 10, 100, 80).
        newCropArea.left = 0F > newCropArea.left ? 0 : (int) newCropArea.left;
        newCropArea.right = canvasWidth < newCropArea.right ? canvasWidth : (int) newCropArea.right;
        newCropArea.top = 0F > newCropArea.top ? 0 : (int) newCropArea.top;
        newCropArea.bottom = canvasHeight < newCropArea.bottom ? canvasHeight : (int) newCropArea.bottom;

        // make sure we have proper crop area
        if(newCropArea.left >= (newCropArea.right - 5F) || newCropArea.top >= (newCropArea.bottom - 5F))
        {
            Log.w(tag, "getCropAreaRect() -> Invalid crop area!");
            newCropArea.set(0, 0, 0, 0);
        }

        return newCropArea;
    }

    @Override
    protected void onDeactivate()
    {
        RenderHandler canvas = this.canvas;
        try
        {
            // obtain lock
            canvas.acquireDrawLock();
        }
        catch(InterruptedException e)
        {
            Log.w(tag, "onInactive() -> acquire lock failed");
            return;
        }

        try
        {
            // reset lasso path
            lassoPath.reset();
        }
        finally
        {
            canvas.releaseDrawLock();
        }
    }

    @Override
    public void draw(Canvas aCanvas, Rect aClipBounds)
    {
        aCanvas.drawPath(lassoPath, strokePaint);
    }

    /**
     * onViewTouch builds the visible dashed lassoPath; onCanvasTouch builds touchPath, which is the
     * one actually cropped, from the same events.
     */
    @Override
    public boolean onViewTouch(TouchData aTouchData)
    {
        RenderHandler canvas = this.canvas;

        final int action = aTouchData.getAction();
        final float x = aTouchData.event.getX(0);
        final float y = aTouchData.event.getY(0);

        try
        {
            // obtain lock
            canvas.acquireDrawLock();
        }
        catch(InterruptedException e)
        {
            Log.w(tag, "onInputEvent() -> acquire lock failed");
            return false;
        }

        try
        {
            switch(action)
            {
                case 2: // move
                {
                    // quadratic to feature
                    float midX = (startPoint.x + x) / 2F;
                    float midY = (startPoint.y + y) / 2F;
                    // The previous sample is the control point and the midpoint to the new sample
                    // is the end point. For example, previous (0,0) and new (10,20) end the curve
                    // at (5,10).
                    lassoPath.quadTo(startPoint.x, startPoint.y, midX, midY);
                    startPoint.set(x, y);

                    break;
                }
                case 1: // up
                {
                    // Closing joins the last midpoint back to the down point. The up event's own
                    // coordinates are not added.
                    lassoPath.close();
                    break;
                }
                case 0: // down
                {
                    lassoPath.reset();
                    lassoPath.moveTo(x, y);
                    startPoint.set(x, y);

                    break;
                }
            }
        }
        finally
        {
            canvas.releaseDrawLock();
        }

        return true;
    }

    @Override
    public boolean onCanvasTouch(TouchData aTouchData)
    {
        RenderHandler canvas = this.canvas;

        final int action = aTouchData.getAction();
        final float x = aTouchData.event.getX(0);
        final float y = aTouchData.event.getY(0);

        switch(action)
        {
            case 0: // down
            {
                // reset touch bounds
                Rect touchBounds = this.touchBounds;
                // Restarts touchBounds around the down point, padded by strokeWidth, and seeds
                // dirtyBounds from it. This works because the last argument is true, as in the
                // reset at the end of the move case.
                canvas.unionRectAround(touchBounds, x, y, strokeWidth, true);

                // reset whole dirty bounds
                dirtyBounds.set(touchBounds);

                touchPath.reset();
                touchPath.moveTo(x, y);
                lastPoint.set(x, y);

                break;
            }
            case 2: // move
            {
                Rect touchBounds = this.touchBounds;
                Rect dirtyBounds = this.dirtyBounds;
                PointF lastPoint = this.lastPoint;

                // calculate center point
                float midX = (lastPoint.x + x) / 2F;
                float midY = (lastPoint.y + y) / 2F;

                // expand touch bounds with new points
                canvas.unionRectAround(touchBounds, midX, midY, strokeWidth, false);
                canvas.unionRectAround(dirtyBounds, midX, midY, strokeWidth, false);
                canvas.unionRectAround(touchBounds, lastPoint.x, lastPoint.y, strokeWidth, false);
                canvas.unionRectAround(dirtyBounds, lastPoint.x, lastPoint.y, strokeWidth, false);

                // quadratic to feature
                touchPath.quadTo(lastPoint.x, lastPoint.y, midX, midY);
                lastPoint.set(x, y);

                try
                {
                    // obtain lock
                    canvas.acquireDrawLock();
                }
                catch(InterruptedException e)
                {
                    Log.w(tag, "onMoveTouch() -> acquire lock failed");
                    // An interrupted wait skips the refresh and the reset below, so touchBounds
                    // keeps growing on the next move.
                    return false;
                }

                try
                {
                    // draw last touch bounds and append new one
                    canvas.refresh(touchBounds);
                }
                finally
                {
                    canvas.releaseDrawLock();
                }

                // reset and expand touch bounds with latest line points
                canvas.unionRectAround(touchBounds, midX, midY, strokeWidth, true);

                break;
            }
            case 1: // up
            {
                Rect dirtyBounds = this.dirtyBounds;

                // expand dirty bounds with last point
                canvas.unionRectAround(dirtyBounds, x, y, strokeWidth, false);

                touchPath.close();

                Path cropPath = null;
                RectF cropArea = null;
                Bitmap cropBitmap = null;

                try
                {
                    // obtain lock
                    canvas.acquireDrawLock();
                }
                catch(InterruptedException e)
                {
                    Log.w(tag, "onUpTouch() -> acquire lock failed");
                    // The return skips the listener.
                    return false;
                }

                try
                {
                    // create crop path and bounds
                    cropPath = new Path(touchPath);
                    cropArea = computeCropArea(touchPath);

                    // crop pixels using area bounds
                    cropBitmap = cropBitmap(canvas.getLayer2Bitmap(), touchPath, cropArea);

                    // reset path and refresh screen
                    lassoPath.reset();
                    touchPath.reset();
                    // Repaints the whole gesture area so the dashed outline disappears.
                    canvas.refresh(dirtyBounds);
                }
                finally
                {
                    canvas.releaseDrawLock();
                }

                // notify listener
                if(cropBitmap != null && pathListener != null)
                {
                    pathListener.onLassoComplete(cropBitmap, cropPath, cropArea);
                }

                break;
            }
        }

        return true;
    }

    /**
     * Receives the cropped pixels, the closed path in canvas coordinates, and the whole-pixel crop
     * rect whose top-left maps to the bitmap's (0,0).
     */
    public interface PathListener
    {
        void onLassoComplete(Bitmap aBitmap, Path aCropPath, RectF aBounds);
    }
}
