/*
 * A LinearLayout that can cap its own measured height through the maxLayoutHeight attribute, where
 * 0 leaves it unlimited.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.video.animation.maker.R;

public class CLinearLayout extends LinearLayout {

    private int maxHeight;

    public CLinearLayout(Context context) {
        this(context, null);
    }

    public CLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A maximum height of 0 means there is no limit.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CLinearLayout, defStyle, 0);
        maxHeight = attributes.getDimensionPixelSize(R.styleable.CLinearLayout_maxLayoutHeight, 0);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With maxHeight 300: UNSPECIFIED becomes AT_MOST 300, AT_MOST 500 becomes AT_MOST 300,
        // EXACTLY 200 stays EXACTLY 200, and EXACTLY 400 becomes EXACTLY 300. Only then does the
        // spec go to LinearLayout's own measuring.
        if (maxHeight > 0) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            switch (MeasureSpec.getMode(heightMeasureSpec)) {
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;

                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight), MeasureSpec.AT_MOST);
                    break;

                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
