/*
 * Stands in wherever a Widget is needed but nothing should happen: onTouchEvent returns false, so
 * the touch is reported as not consumed.
 */
package com.video.animation.maker.canvas.tool.ruler;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;

/**
 * A widget that draws nothing and ignores touches.
 */
public class EmptyWidget extends Widget {

    public EmptyWidget(RenderHandler renderHandler, Listener listener) {
        super(renderHandler, listener);
    }

    public boolean onTouchEvent(TouchData touch) {
        return false;
    }

    @Override
    public void draw(Canvas destCanvas, Rect dirtyRect) {

    }
}
