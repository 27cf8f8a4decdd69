/*
 * Gesture tool whose onTouch ignores the event and always returns false, using neither engine nor
 * view.
 */
package com.video.animation.maker.canvas.tool.gesture;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.touch.TouchData;

public class NoopTool extends GestureTool {
    public NoopTool(RenderHandler editorView) {
        super(editorView);
    }

    @Override
    public boolean onTouch(TouchData data) {
        return false;
    }
}
