package com.video.animation.maker.canvas.layers;

import com.video.animation.maker.canvas.RenderHandler;

/**
 * Represents a draw operation, holds a resource object until disposed
 */
public abstract class HistoryEvent {

    /**
     * Once disposed, undo and redo do nothing, because the resources they would use have been
     * released.
     */
    private boolean disposed;

    /**
     * Undo this draw operation
     * @param renderer  {@link RenderHandler} for the canvas
     */
    public void undo(RenderHandler renderer) {
        if (!disposed) {
            applyUndo(renderer);
        }
    }

    /**
     * Redo this draw operation
     * @param renderer  {@link RenderHandler} for the canvas
     */
    public void redo(RenderHandler renderer) {
        if (!disposed) {
            applyRedo(renderer);
        }
    }

    /**
     * Dispose the resources held by this event.
     */
    public void dispose() {
        // The flag makes dispose idempotent, so release runs at most once.
        if (!disposed) {
            release();
            disposed = true;
        }
    }

    public abstract int getByteCount();

    /**
     * Undo operation
     * @param renderer  {@link RenderHandler} for the canvas
     */
    protected abstract void applyUndo(RenderHandler renderer);

    /**
     * Returns the index describing the event
     * @return index describing the event
     */
    public abstract int getType();

    /**
     * Redo operation
     * @param renderer  {@link RenderHandler} for the canvas
     */
    protected abstract void applyRedo(RenderHandler renderer);

    /**
     * Should dispose any resources held
     */
    protected abstract void release();

}
