package com.video.animation.maker.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.video.animation.maker.R;

/**
 * A view for choosing colors.
 */
public class ColorWheelView extends View {
    /**
     * The radius of the active colour marker and the width of the hue wheel.
     */
    private final float activeColorRadius, wheelWidth;

    /**
     * The strategy currently in place for storing and modifying colors.
     */
    private ColorPickerController picker;

    /**
     * The inner and outer radius of the hue wheel.
     */
    private int innerRadius, outerRadius;

    /**
     * Reference coordinates used to draw sub-views.
     */
    private final PointF wheelCenter = new PointF(), trianglePosition = new PointF();

    /**
     * The paint used to draw on the view.
     */
    private final Paint fillPaint, strokePaint;

    /**
     * The pre-rendered hue wheel.
     */
    private Bitmap wheelBitmap;

    /**
     * The listener used to notify users of colour changes.
     */
    private ColorChangedListener colorChangedListener;

    /**
     * The mode in which the view is currently being touched.
     */
    private int touchMode = 0;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load the radius from the resources
        final Resources res = context.getResources();
        activeColorRadius = res.getDimension(R.dimen.popup_color_picker_triangle_active_color_radius);
        wheelWidth = res.getDimension(R.dimen.popup_color_picker_wheel_width);

        // Initialise colour storage
        picker = new SaturationValuePicker(context);

        // Create the paint object
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.tool_common_line_width));
        strokePaint.setColor(Color.WHITE);
        strokePaint.setShadowLayer(1, 0, 0, Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Runs after the picker and paints exist because setActiveColor dereferences picker; no
        // listener can be set yet, so no callback fires here.
        setActiveColor(Color.RED);

        // Software layer so the shadow layer on strokePaint and the composed gradient shader
        // render.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
    }

    /**
     * Sets the listener which will be informed of colour modifications made.
     */
    public void setOnColorChangedListener(ColorChangedListener listener) {
        colorChangedListener = listener;
    }

    /**
     * Sets the colour that can be changed by dragging the picker.
     */
    public void setActiveColor(int color) {
        // The picker keeps the colour; invalidate only schedules a redraw.
        picker.setColor(color);
        invalidate();

        // Alert the callback
        if (null != colorChangedListener) {
            // Programmatic changes report finalised as false, unlike touch releases.
            colorChangedListener.onColorChanged(color, false);
        }
    }

    /**
     * Gets the colour that can be changed by dragging the picker.
     */
    public int getActiveColor() {
        return picker.getColor();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent sizes
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        float prefferedHeight = 0f, preferredWidth = 0f;
        // Each branch picks a square size from the constrained dimension, except EXACTLY by
        // EXACTLY, which keeps both given sizes.
        if (MeasureSpec.AT_MOST == widthMode) {
            if (MeasureSpec.AT_MOST == heightMode) {
                // Both are constrained; fill the parent
                preferredWidth = Math.min(heightSize, widthSize);
                prefferedHeight = preferredWidth;
            } else if (MeasureSpec.EXACTLY == heightMode) {
                // The height is enforced but the width not too large
                prefferedHeight = heightSize;
                preferredWidth = Math.min(widthSize, heightSize);
            } else if (MeasureSpec.UNSPECIFIED == heightMode) {
                // Set it to be as big as the width
                preferredWidth = widthSize;
                prefferedHeight = preferredWidth;
            }
        } else if (MeasureSpec.EXACTLY == widthMode) {
            if (MeasureSpec.EXACTLY == heightMode) {
                // Both values are enforced; fill the parent
                preferredWidth = widthSize;
                prefferedHeight = heightSize;
            } else if (MeasureSpec.AT_MOST == heightMode) {
                // The preffered width is used but not too large
                preferredWidth = widthSize;
                prefferedHeight = Math.min(heightSize, widthSize);
            } else if (MeasureSpec.UNSPECIFIED == heightMode) {
                // Set it to be as big as the width
                preferredWidth = widthSize;
                prefferedHeight = preferredWidth;
            }
        } else if (MeasureSpec.UNSPECIFIED == widthMode) {
            if (MeasureSpec.EXACTLY == heightMode) {
                // The height is enforced
                preferredWidth = heightSize;
                prefferedHeight = preferredWidth;
            } else if (MeasureSpec.AT_MOST == heightMode) {
                // Set it to be as big as the height
                preferredWidth = heightSize;
                prefferedHeight = preferredWidth;
            } else if (MeasureSpec.UNSPECIFIED == heightMode) {
                // With neither dimension bounded there is no size to make square, so measuring
                // fails outright.
                throw new IllegalArgumentException("The view must contain at least one valid dimention!");
            }
        }

        // Enforce the preffered size
        if ((0 != preferredWidth) && (0 != prefferedHeight)) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(preferredWidth), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(prefferedHeight), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        // Wrap the drawing area in a square to ensure the wheel is perfectly circular
        final int drawWidth = width - getPaddingLeft() - getPaddingRight();
        final int drawHeight = height - getPaddingTop() - getPaddingBottom();

        // Work out the radius of the wheel
        outerRadius = Math.min(drawWidth, drawHeight) / 2;
        innerRadius = (int) (outerRadius - wheelWidth);

        // The centre of the hue wheel
        wheelCenter.set(drawWidth / 2.0f, drawHeight / 2.0f);
        wheelCenter.offset(getPaddingLeft(), getPaddingTop());

        if (picker instanceof SaturationValuePicker) {
            // Work out the size of the largest square
            // that can fit inside the radius of the wheel
            // Pythagorean Theorem (c = sqrt(a^2 + b^2))
            int triangleSize = (int) ((2 * (innerRadius - activeColorRadius)) / Math.sqrt(2));
            // Centres the square within the padded area, the same centre as the wheel.
            trianglePosition.set((drawWidth - triangleSize) / 2.0f, (drawHeight - triangleSize) / 2.0f);
            trianglePosition.offset(getPaddingLeft(), getPaddingTop());

            // Inform the picker of its new size
            picker.setSize(triangleSize, triangleSize);
        }

        // Redraw the bitmap
        drawWheel(drawWidth, drawHeight, innerRadius, outerRadius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Distance from the wheel centre decides the drag mode for the whole gesture.
                final double a = Math.pow(x - wheelCenter.x, 2);
                final double b = Math.pow(y - wheelCenter.y, 2);
                final float touchRadius = (float) Math.sqrt(a + b);

                // Work out which are we are currently editing
                if (innerRadius > touchRadius) {
                    touchMode = 2;
                } else {
                    touchMode = 1;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Apply the final position and notify the listener
                if (1 == touchMode) {
                    // Work out the angle of the hue to store
                    final float angle = 180 - (float) Math.toDegrees(Math.atan2(event.getX() - wheelCenter.x, event.getY() - wheelCenter.y));

                    // Update the colour with the hue
                    picker.setHue(angle);

                    // Redraw the active colour
                    invalidate();

                    if (null != colorChangedListener) {
                        colorChangedListener.onColorChanged(picker.getColor(), true);
                    }
                } else if (2 == touchMode) {
                    // Pass the x and y as an offset to the triangle coordinates
                    picker.pickColor(x - trianglePosition.x, y - trianglePosition.y);

                    // Redraw the triangle with the new saturation and value
                    invalidate();

                    if (null != colorChangedListener) {
                        colorChangedListener.onColorChanged(picker.getColor(), true);
                    }
                }

                // Reset so later MOVE events without a new DOWN are rejected.
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Work out which are we are currently editing
                if (1 == touchMode) {
                    // Work out the angle of the hue to store
                    final float angle = 180 - (float) Math.toDegrees(Math.atan2(event.getX() - wheelCenter.x, event.getY() - wheelCenter.y));
                    // Skips redraws for changes of half a degree or less; moves do not notify the
                    // listener, only UP does.
                    if (0.5 < Math.abs(picker.getHue() - angle)) {
                        // Update the colour with the hue and update the active
                        // colour only if the angle has changed
                        picker.setHue(angle);
                        invalidate();
                    }
                } else if (2 == touchMode) {
                    // Pass the x and y as an offset to the triangle coordinates
                    picker.pickColor(x - trianglePosition.x, y - trianglePosition.y);

                    // Redraw the triangle with the new saturation and value
                    invalidate();
                } else {
                    // Returning false for moves outside a gesture lets the event go unconsumed.
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchMode = 0;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the bitmap
        if (null != wheelBitmap) {
            canvas.drawBitmap(wheelBitmap, getPaddingLeft(), getPaddingTop(), null);
        }

        // Draw the hue indicator line across the wheel
        final double outerTouchAngle = Math.toRadians(360 - picker.getHue());
        final float wheelStartX = (float) (wheelCenter.x - (innerRadius * Math.sin(outerTouchAngle)));
        final float wheelStartY = (float) (wheelCenter.y - (innerRadius * Math.cos(outerTouchAngle)));
        final float wheelEndX = (float) (wheelCenter.x - (outerRadius * Math.sin(outerTouchAngle)));
        final float wheelEndY = (float) (wheelCenter.y - (outerRadius * Math.cos(outerTouchAngle)));
        canvas.drawLine(wheelStartX, wheelStartY, wheelEndX, wheelEndY, strokePaint);

        // Draw the actual colour picker
        canvas.save();
        // The picker draws at its own origin, so the canvas is moved to the square's corner.
        canvas.translate(trianglePosition.x, trianglePosition.y);
        picker.draw(canvas);
        canvas.restore();
    }

    // -------------------------------------------
    // Utility methods
    // -------------------------------------------

    /**
     * Renders the hue wheel into the cached bitmap.
     */
    private void drawWheel(int drawWidth, int drawHeight, int innerRadius, int outerRadius) {
        final float centreX = drawWidth / 2.0f, centreY = drawHeight / 2.0f;
        // One line per pixel of outer circumference; for outerRadius 100 that is ceil(628.3) = 629
        // lines, each 2px wide to leave no gaps.
        final int step = (int) Math.ceil(Math.PI * 2 * outerRadius);
        final float[] hsv = new float[]{0, 1.0f, 1.0f};

        // Draw every step around the colour wheel.
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        // A size change discards the old bitmap so a new one of matching size is allocated.
        if ((null != wheelBitmap) && ((wheelBitmap.getWidth() != drawWidth) || (wheelBitmap.getHeight() != drawHeight))) {
            // Reset the bitmap
            wheelBitmap.recycle();
            wheelBitmap = null;
        }

        // Create the bitmap if it is needed
        if ((null == wheelBitmap) && (0 < drawWidth) && (0 < drawHeight)) {
            wheelBitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        }
        // If either dimension is zero no bitmap exists and there is no wheel to draw.
        if (null == wheelBitmap) {
            return;
        }
        final Canvas canvas = new Canvas(wheelBitmap);
        // drawColor with the default mode blends, so transparent does not erase earlier content; a
        // new bitmap starts transparent anyway.
        canvas.drawColor(Color.TRANSPARENT);

        // Draw the colour wheel
        for (int i = 0; i < step; i++) {
            float progress = (float) (i * 360) / step;
            // 360 minus progress together with the subtracted sin and cos makes hue increase
            // clockwise from the top.
            final double outerTouchAngle = Math.toRadians(360 - progress);
            final float wheelStartX = (float) (centreX - (innerRadius * Math.sin(outerTouchAngle)));
            final float wheelStartY = (float) (centreY - (innerRadius * Math.cos(outerTouchAngle)));
            final float wheelEndX = (float) (centreX - (outerRadius * Math.sin(outerTouchAngle)));
            final float wheelEndY = (float) (centreY - (outerRadius * Math.cos(outerTouchAngle)));

            // Draw the colour wheel
            hsv[0] = progress;
            paint.setColor(Color.HSVToColor(hsv));
            canvas.drawLine(wheelStartX, wheelStartY, wheelEndX, wheelEndY, paint);
        }
    }

    // -------------------------------------------
    // Inner classes
    // -------------------------------------------

    /**
     * Interface allowing subscribers to listen for colour changes.
     */
    public interface ColorChangedListener {
        /**
         * finalised is true only when a touch ends, false during programmatic changes.
         */
        public void onColorChanged(int color, boolean finalised);
    }

    /**
     * The controller class tasked with keeping track of the currently active colour and drawing it to the canvas.
     */
    public static abstract class ColorPickerController {
        /**
         * Must be called before pickColor or draw so bounds and shader exist.
         */
        public abstract void setSize(int drawWidth, int drawHeight);

        public abstract void setColor(int color);

        public abstract void setHue(float angle);

        /**
         * Coordinates are relative to the picker's top-left corner and clamped; returns the new
         * active colour.
         */
        public abstract int pickColor(float x, float y);

        public abstract void draw(Canvas canvas);

        public abstract float getHue();

        public abstract int getColor();
    }

    /**
     * A picker which stores colours in HSV format and handles them as the saturation and value of the currently picked hue.
     */
    public static class SaturationValuePicker extends ColorPickerController {
        private final float[] fillHsv = new float[3], activeHsv = new float[3];
        private final Paint fillPaint, strokePaint;
        private final float circleRadius;
        private int fillColor, activeColor;
        private ComposeShader shader;
        private final Rect bounds = new Rect();

        public SaturationValuePicker(Context context) {
            Resources res = context.getResources();
            circleRadius = res.getDimension(R.dimen.popup_color_picker_triangle_active_color_radius);

            // Create the paint object
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStrokeWidth(res.getDimension(R.dimen.tool_common_line_width));
            strokePaint.setColor(Color.WHITE);
            strokePaint.setShadowLayer(1, 0, 0, Color.BLACK);
            strokePaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public int getColor() {
            return activeColor;
        }

        @Override
        public float getHue() {
            return activeHsv[0];
        }

        @Override
        public void setColor(int color) {
            // The fill colour is the hue at full saturation and value, the base under the gradient
            // overlay.
            this.activeColor = color;

            // Set up the active HSV
            Color.colorToHSV(color, activeHsv);

            // Work out the fill colour
            fillHsv[0] = activeHsv[0];
            fillHsv[1] = 1.0f;
            fillHsv[2] = 1.0f;
            fillColor = Color.HSVToColor(fillHsv);
        }

        @Override
        public void setHue(float hue) {
            activeHsv[0] = hue;
            // Keeps the current saturation and value and changes only the hue.
            activeColor = Color.HSVToColor(activeHsv);

            // Update the fill colour
            fillHsv[0] = hue;
            fillHsv[1] = 1.0f;
            fillHsv[2] = 1.0f;
            fillColor = Color.HSVToColor(fillHsv);
        }

        @Override
        public int pickColor(float x, float y) {
            // Clamping keeps saturation and value within 0 to 1 when the drag leaves the square; a
            // zero-size bounds divides by zero below.
            x = Math.max(0, Math.min(bounds.width(), x));
            y = Math.max(0, Math.min(bounds.height(), y));

            // Work out the pecent values for each axis
            activeHsv[1] = x / bounds.width();
            // Y is inverted so the top edge is full value and the bottom is zero.
            activeHsv[2] = (bounds.height() - y) / bounds.height();
            this.activeColor = Color.HSVToColor(activeHsv);
            return activeColor;
        }

        @Override
        public void setSize(int drawWidth, int drawHeight) {
            // Set the bounds for a square that represents the triangle area
            bounds.set(0, 0, drawWidth, drawHeight);

            // Work out the gradient fade for the drawable area
            final LinearGradient saturationShader = new LinearGradient(0, 0, drawHeight, 0, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
            final LinearGradient valueShader = new LinearGradient(0, 0, 0, drawWidth, 0, Color.BLACK, Shader.TileMode.CLAMP);
            shader = new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.OVERLAY);
        }

        @Override
        public void draw(Canvas canvas) {
            // Draw the picker area
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setStrokeWidth(1);
            fillPaint.setColor(fillColor);
            fillPaint.setShader(null);
            // First pass paints the pure hue; the second pass overlays the gradients.
            canvas.drawRect(bounds, fillPaint);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setStrokeWidth(1);
            fillPaint.setShader(shader);
            canvas.drawRect(bounds, fillPaint);

            // Draw the colour selector
            fillPaint.setShader(null);
            fillPaint.setColor(activeColor);

            // Work out the position using the active HSV
            final float x = bounds.width() * activeHsv[1];
            // The inverse of the pickColor mapping, so the marker sits where the colour was
            // picked.
            final float y = bounds.height() - (activeHsv[2] * bounds.height());
            canvas.drawCircle(x, y, circleRadius, fillPaint);
            canvas.drawCircle(x, y, circleRadius, strokePaint);
        }
    }
}
