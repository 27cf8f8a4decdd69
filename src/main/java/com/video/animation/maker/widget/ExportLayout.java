package com.video.animation.maker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.video.animation.maker.R;

/**
 * A customised {@link ViewGroup} allowing a user to
 * not squint at a virtually non-existant video view.
 */
public class ExportLayout extends ViewGroup {
    private int contentId, controlsId, maxControlsHeight;
    private View contentView, controlsView;

    public ExportLayout(Context context) {
        this(context, null);
    }

    public ExportLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExportLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Get the ids set by attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExportLayout, defStyle, 0);
        // Ids default to 0.
        contentId = a.getResourceId(R.styleable.ExportLayout_contentId, 0);
        controlsId = a.getResourceId(R.styleable.ExportLayout_controlsId, 0);
        maxControlsHeight = a.getDimensionPixelSize(R.styleable.ExportLayout_maxControlsHeight, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Ensure we have no more than two children.
        if (2 < getChildCount()) {
            throw new IllegalArgumentException("Layout must contain only two views!");
        }

        // There needs to be a valid view and controls view.
        contentView = findViewById(contentId);
        if (null == contentView) {
            throw new IllegalArgumentException("The contentId attribute must refer to an existing child.");
        }
        controlsView = findViewById(controlsId);
        if (null == controlsView) {
            throw new IllegalArgumentException("The controlsId attribute must refer to an existing child.");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // We need to maximize the size of the
        // content view whilst retaining the aspect ratio.
        if (widthSize > heightSize) {
            measureWide(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        measureTall(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Tries to fill the height of the layout with the content view.
     */
    private void measureWide(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The cap applies only when the parent does not fix the height, and only if one was
        // configured.
        if ((MeasureSpec.EXACTLY != heightMode) && (0 < maxControlsHeight)) {
            // Limit the available height to the configured maximum
            height = Math.min(height, maxControlsHeight);
        }

        // We need to find how big the controls view would
        // like to be if it is allowed to.
        controlsView.measure(widthMeasureSpec, heightMeasureSpec);
        final int controlsWidth = controlsView.getMeasuredWidth();
        final int controlsHeight = controlsView.getMeasuredHeight();

        // See if we can fit a 16:9 in the parent
        int measuredWidth = controlsWidth, measuredHeight = height - controlsHeight;

        // Check how wide the drawable area can be in the height
        measuredWidth = (int) ((16f / 9f) * measuredHeight);
        if (width < measuredWidth) {
            // Allocate the full width
            measuredWidth = width;
            measuredHeight = (int) (measuredWidth / (16f / 9f));
        }

        measureChildren(measuredWidth, measuredHeight, controlsHeight);
    }

    /**
     * Tries to fill the width of the layout with the content view.
     */
    private void measureTall(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if ((MeasureSpec.EXACTLY != heightMode) && (0 < maxControlsHeight)) {
            // Limit the available height to the configured maximum
            height = Math.min(height, maxControlsHeight);
        }

        // We need to find how big the controls view would
        // like to be if it is allowed to.
        controlsView.measure(widthMeasureSpec, heightMeasureSpec);
        final int controlsHeight = controlsView.getMeasuredHeight();

        // See if we can fit a 16:9 in the full width
        int measuredWidth = width, measuredHeight = (int) (width / (16f / 9f));
        if (height - controlsHeight < measuredHeight) {
            // Allocate the full height above the controls
            measuredHeight = height - controlsHeight;
            measuredWidth = (int) ((16f / 9f) * measuredHeight);
        }

        measureChildren(measuredWidth, measuredHeight, controlsHeight);
    }

    /**
     * Measures the content view above the controls at the given size, and the layout around both.
     */
    private void measureChildren(int measuredWidth, int measuredHeight, int controlsHeight) {
        // Update the sub view measurements
        controlsView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(controlsHeight, MeasureSpec.EXACTLY));
        contentView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        // Final dimensions
        setMeasuredDimension(measuredWidth, measuredHeight + controlsHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // We want the contents view rammed up hard against the controls view
        final int controlsTop = getHeight() - controlsView.getMeasuredHeight();
        controlsView.layout(0, controlsTop, getWidth(), getHeight());
        contentView.layout(0, 0, getWidth(), contentView.getMeasuredHeight());
    }
}
