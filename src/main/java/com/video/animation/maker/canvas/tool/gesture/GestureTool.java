/*
 * Base for canvas touch tools: each subclass answers TouchData through onTouch with a boolean,
 * while the base holds the render handler and an optional brush engine. History events raised by
 * the engine reach this tool's ToolListener through innerListener, which is attached only to the
 * current engine.
 */
package com.video.animation.maker.canvas.tool.gesture;

import com.video.animation.maker.canvas.CanvasTransform;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.brush.BaseBrush;
import com.video.animation.maker.canvas.layers.HistoryEvent;
import com.video.animation.maker.canvas.touch.TouchData;

public abstract class GestureTool {

    public interface ToolListener {
        void onResult(HistoryEvent event);
    }

    protected final RenderHandler editorView;

    protected BaseBrush engine;

    private ToolListener listener;

    private BaseBrush.HistoryListener innerListener = new BaseBrush.HistoryListener() {
        @Override
        public void onHistory(HistoryEvent event) {
            listener.onResult(event);
        }
    };

    public GestureTool(RenderHandler editorView) {
        this.editorView = editorView;
    }

    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    /**
     * Detaches innerListener from the previous engine first, so a swapped-out engine stops
     * reporting to this tool; passing null leaves no engine attached.
     */
    public void setEngine(BaseBrush engine) {
        if (this.engine != null)
            this.engine.setListener(null);
        this.engine = engine;
        if (engine != null) {
            engine.setListener(innerListener);
        }
    }

    public void onConfigChanged(CanvasTransform transform) {}

    public abstract boolean onTouch(TouchData data);
}
