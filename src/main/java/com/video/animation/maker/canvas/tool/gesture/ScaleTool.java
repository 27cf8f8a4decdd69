package com.video.animation.maker.canvas.tool.gesture;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;

public class ScaleTool extends GestureTool {
    public ScaleTool(RenderHandler editorView) {
        super(editorView);
    }

    @Override
    public boolean onTouch(TouchData data) {
        // Only stylus events, once pressure is read, get this pressure boost of 0.4 before the
        // brush handles them.
        if (data.hasPressure && 1 == data.pointerType) {
            data.pressure += 0.4f;
        }
        // Throws if no brush has been set.
        return engine.handleTouch(data);
    }
}
