package com.video.animation.maker.canvas.tool.gesture;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;

public class ScaleTool extends GestureTool {
    public ScaleTool(RenderHandler editorView) {
        super(editorView);
    }

    @Override
    public boolean onTouch(TouchData data) {
        // Only dragging events for pointer 1 get this y shift of 0.4 before the brush handles
        // them.
        if (data.dragging && 1 == data.pointerId) {
            data.y += 0.4f;
        }
        // Throws if no brush has been set.
        return engine.handleTouch(data);
    }
}
