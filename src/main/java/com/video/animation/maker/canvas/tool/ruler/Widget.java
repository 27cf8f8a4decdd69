/*
 * Base for canvas overlay widgets: holds the RenderHandler and a Listener that notifyChanged
 * calls. update is an empty hook for transform changes, and subclasses must supply draw.
 */
package com.video.animation.maker.canvas.tool.ruler;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.video.animation.maker.canvas.CanvasTransform;
import com.video.animation.maker.canvas.RenderHandler;

public abstract class Widget {

	final RenderHandler renderHandler;
    final Listener listener;

	public Widget(RenderHandler renderHandler, Listener listener) {
		this.renderHandler = renderHandler;
        this.listener = listener;
	}

	public void update(CanvasTransform transform) {
		// no-op.
	}

	public abstract void draw(Canvas destCanvas, Rect dirtyRect);

    /**
     * Requires a non-null listener.
     */
    protected void notifyChanged() {
        listener.onChanged();
    }

	/**
	 * The observer of the widget.
	 */
	public interface Listener {

		void onChanged();
	}
}
