/*
 * Each constructor passes its arguments to the matching RelativeLayout constructor, then inflates
 * the fullscreen_progress_view layout into this view.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.video.animation.maker.R;

/**
 * A full screen progress view covering the complete application.
 */
public class FullScreenProgressView extends RelativeLayout {
    public FullScreenProgressView(Context context) {
        super(context);
        // Inflation must follow the super call, because only then does the layout exist to take
        // the children.
        inflateLayout(context);
    }

    public FullScreenProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public FullScreenProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    /**
     * Inflates the layout.
     */
    private void inflateLayout(Context context) {
        // Passing true attaches the inflated views as this layout's own children.
        LayoutInflater.from(context).inflate(R.layout.fullscreen_progress_view, this, true);
    }
}
