/*
 * Defines the abstract base of a canvas tool as a small state machine of inactive, active and
 * destroyed. Each public lifecycle call checks the state, logs a warning and returns on a
 * disallowed transition, and otherwise updates the state and calls its protected hook. Subclasses
 * report back only through the ToolListener given at construction, using the protected helpers for
 * history, modification, redraw, dismissal and settings changes. Destroy is terminal, and undo,
 * redo and reset need the active state.
 */
package com.video.animation.maker.canvas.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.video.animation.maker.canvas.CanvasTransform;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.layers.GenericHistoryEvent;
import com.video.animation.maker.canvas.layers.HistoryEvent;
import com.video.animation.maker.canvas.touch.TouchData;

/**
 * Base for canvas tools. The public lifecycle methods check the tool state and then call the
 * matching protected on* hook, so subclasses override the hooks and not the entry points.
 */
public abstract class Tool {

    /**
     * Receives every callback the protected helpers emit; it is never null-checked here, so each
     * helper call needs a non-null listener.
     */
    final ToolListener listener;
    final RenderHandler canvas;
    protected Context context;
    private final int toolId;
    private final String toolName;
    // 0 = inactive, 1 = active, 2 = destroyed
    private int state;
    /**
     * Normally changed through setModified, which notifies the listener; classes in this package
     * can also write it directly, which skips that notification.
     */
    boolean modified;

    /**
     * The state field starts at its default of zero, so a new tool is inactive until setActive is
     * called.
     */
    protected Tool(Context context, RenderHandler canvas, ToolListener listener, int toolId, String toolName){
        this.context = context;
        modified = false;
        this.canvas = canvas;
        this.listener = listener;
        this.toolId = toolId;
        this.toolName = toolName;
    }

    /**
     * Only a destroyed tool is refused here, so state can be loaded while the tool is inactive or
     * active.
     */
    public void loadToolState(Bundle bundle) {
        if (2 == state) {
            Log.w("Tool", "loadToolState() -> Tool has been destroyed!");
            return;
        }

        onLoadState(bundle);
    }

    protected void onLoadState(Bundle state){ }

    public void setActive() {
        if (2 == state) {
            Log.w("Tool", "setActive() -> Tool has been destroyed!");
            return;
        } else if (1 == state) {
            Log.w("Tool", "setActive() -> Already active!");
            return;
        }

        // The state is set before onActivate runs, so isActive already returns true inside the
        // hook.
        state = 1;
        onActivate();
    }

    protected void onActivate(){ }

    /**
     * Unlike the lifecycle methods, this hook and the touch and draw hooks do no state check, so
     * callers decide when a tool receives them.
     */
    public void onCanvasAttached(CanvasTransform transform){ }

    public boolean onViewTouch(TouchData event) {
        return false;
    }

    public boolean onCanvasTouch(TouchData event) {
        return false;
    }

    public boolean undoHistory(RenderHandler renderHandler, HistoryEvent event) {
        if (2 == state) {
            Log.w("Tool", "undoHistory() -> Tool has been destroyed!");
            return false;
        } else if (1 != state) {
            Log.w("Tool", "undoHistory() -> Tool not active!");
            return false;
        }

        return onUndo(renderHandler, event);
    }

    protected boolean onUndo(RenderHandler renderHandler, HistoryEvent event){
        return false;
    }

    public boolean redoHistory(RenderHandler renderHandler, HistoryEvent event) {
        if (2 == state) {
            Log.w("Tool", "redoHistory() -> Tool has been destroyed!");
            return false;
        } else if (1 != state) {
            Log.w("Tool", "redoHistory() -> Tool not active!");
            return false;
        }

        return onRedo(renderHandler, event);
    }

    protected boolean onRedo(RenderHandler renderHandler, HistoryEvent event){
        return false;
    }

    public void setInactive() {
        if (2 == state) {
            Log.w("Tool", "setInactive() -> Tool has been destroyed!");
            return;
        } else if (0 == state) {
            Log.w("Tool", "setInactive() -> Already inactive!");
            return;
        }

        state = 0;
        onDeactivate();
    }

    protected void onDeactivate(){ }

    public void saveToolState(Bundle bundle) {
        if (2 == state) {
            Log.w("Tool", "saveToolState() -> Tool has been destroyed!");
            return;
        }

        onSaveState(bundle);
    }

    protected void onSaveState(Bundle state){ }

    public void draw(Canvas canvas, Rect bounds){ }

    /**
     * Destruction is one-way: no method here moves the state back from 2, and every checked entry
     * point afterwards logs and returns.
     */
    public void destroy() {
        if (2 == state) {
            Log.w("Tool", "destroy() -> Tool has been destroyed!");
            return;
        }

        state = 2;
        onDestroy();
    }

    protected void onDestroy(){ }

    public void reset() {
        // Reset runs only on an active tool; both the inactive and the destroyed state log the
        // numeric state and return.
        if (1 != state) {
            Log.w("Tool", "reset() -> Invalid tool state=" + state + "!");
            return;
        }

        onReset();
    }

    protected void onReset(){}

    public int getToolId(){
        return toolId;
    }

    public boolean isActive(){
        return state == 1;
    }

    public boolean isModified(){
        return modified;
    }

    /**
     * Returns a builder whose index is this tool's id, tagging any event built from it with the
     * tool that made it.
     */
    protected GenericHistoryEvent.Builder createHistoryRecord(){
        final GenericHistoryEvent.Builder builder = new GenericHistoryEvent.Builder();
        builder.setIndex(toolId);
        return builder;
    }

    protected void pushHistory(HistoryEvent event){
        listener.onHistoryChanged(event);
    }

    protected void setModified(boolean modified){
        // Equal values return early, so repeated calls with the same flag send onToolModified only
        // once.
        if (this.modified == modified) {
            return;
        }

        this.modified = modified;
        listener.onToolModified(this, modified);
    }

    protected void requestRedraw() {
        listener.onRedrawRequested();
    }

    protected void requestDismiss() {
        listener.onToolDismiss(toolId);
    }

    protected void notifySettingsChanged(){
        listener.onToolSettingsChanged(this);
    }

    @Override
    public String toString() {
        return "Tool id=" + toolId + " name=" + toolName;
    }

    public interface ToolListener {
        void onHistoryChanged(HistoryEvent event);

        void onToolSettingsChanged(Tool tool);

        void onToolModified(Tool tool, boolean modified);

        void onToolDismiss(int toolId);

        void onRedrawRequested();
    }
}
