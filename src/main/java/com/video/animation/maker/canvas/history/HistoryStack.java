/*
 * Undo takes the newest event off the undo side and puts it on the redo side, and redo moves it
 * back, so neither changes getEventCount or the size total. A new event goes onto the undo side
 * after every redo event is discarded. removeOldest lets the manager trim the history from the
 * bottom.
 */
package com.video.animation.maker.canvas.history;

import com.video.animation.maker.canvas.layers.HistoryEvent;

import java.util.Stack;

/**
 * Undo and redo stacks with a running size total. The size counts each event's getByteCount value,
 * and every event leaving through push, removeOldest or clear is disposed.
 */
public class HistoryStack {

    private final Stack<HistoryEvent> undoStack;
    private final Stack<HistoryEvent> redoStack;
    private int totalSize;

    public HistoryStack() {

        this.totalSize = 0;
        this.undoStack = new Stack<HistoryEvent>();
        this.redoStack = new Stack<HistoryEvent>();
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getEventCount() {
        return undoStack.size() + redoStack.size();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public HistoryEvent undo() {

        HistoryEvent event = null;
        if (!undoStack.isEmpty()) {
            event = undoStack.pop();
            redoStack.push(event);
        }

        return event;
    }

    public HistoryEvent redo() {

        HistoryEvent event = null;
        if (!redoStack.isEmpty()) {
            event = redoStack.pop();
            undoStack.push(event);
        }

        return event;
    }

    /**
     * Example: with undo [a, b] and redo [c], push(d) disposes c and subtracts its bytes, leaving
     * undo [a, b, d] and redo empty.
     */
    public void push(HistoryEvent event) {

        // Clear redo stack
        Stack<HistoryEvent> stack = redoStack;
        HistoryEvent iter;
        while (!stack.isEmpty()) {
            iter = stack.pop();
            totalSize -= iter.getByteCount();
            iter.dispose();
        }

        // Add event to stack
        totalSize += event.getByteCount();
        undoStack.push(event);
    }

    /**
     * Trims the undo side before the redo side; returns false only when both sides are empty.
     */
    public boolean removeOldest() {

        // Take oldest from undo stack first
        HistoryEvent event = null;
        if (!undoStack.isEmpty()) {
            // Index 0 of a Stack is its bottom, which holds the oldest event.
            event = undoStack.remove(0);
            totalSize -= event.getByteCount();
            event.dispose();

        } else if (!redoStack.isEmpty()) {
            event = redoStack.remove(0);
            totalSize -= event.getByteCount();
            event.dispose();
        }

        return event != null;
    }

    /**
     * Disposes every event on both sides and sets the size total back to 0.
     */
    public void clear() {

        // Clear stacks
        Stack<HistoryEvent> u = undoStack;
        Stack<HistoryEvent> r = redoStack;

        while (!u.isEmpty()) {
            u.remove(0).dispose();
        }

        while (!r.isEmpty()) {
            r.remove(0).dispose();
        }

        // Reset size
        totalSize = 0;
    }
}
