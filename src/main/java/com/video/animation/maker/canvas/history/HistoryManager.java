/*
 * Keeps one undo/redo stack per history id in a HistoryRegistry and works on the active stack.
 * undo and redo move an event from one side of that stack to the other. Then, holding the canvas
 * draw lock, they let the listener handle the event, or the event undoes or redoes itself if the
 * listener declines. Each added event starts a trim across all stacks, which removes the oldest
 * events from the least recently activated stack until both the byte limit and the event limit
 * hold. Every change to the active stack is reported through onHistoryChanged.
 */
package com.video.animation.maker.canvas.history;

import android.text.TextUtils;
import android.util.Log;

import com.video.animation.maker.App;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.layers.HistoryEvent;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.util.FileUtils;

import java.io.File;

public final class HistoryManager {

    public interface HistoryListener {

        boolean tryUndoOnCanvas(RenderHandler canvas, HistoryEvent event);

        boolean tryRedoOnCanvas(RenderHandler canvas, HistoryEvent event);

        void onHistoryChanged(boolean isSwitch, boolean hasUndo, boolean hasRedo);
    }

    /**
     * Render kernel used to undo/redo updates on the main canvas.
     */
    private final RenderHandler canvas;

    private final HistoryRegistry registry;
    private HistoryStack activeStack;
    private String activeId;

    private int maxBytes;
    private int maxEvents;

    private final HistoryListener listener;

    public HistoryManager(final RenderHandler canvas, final HistoryListener l) {
        this.canvas = canvas;
        this.listener = l;

        this.maxEvents = 50;
        // Both limits apply to the sum over all stacks, not to each stack: 50 events and 50 * 1024
        // * 1024 = 52,428,800 bytes.
        this.maxBytes = 50 * 1024 * 1024;

        // Init
        registry = new HistoryRegistry();
        activeId = null;
    }

    /**
     * A new limit takes effect at the next addHistoryEvent, because that is the only place
     * trimming runs.
     */
    public void setMaxEvents(int max) {
        this.maxEvents = max;
    }

    public void setMaxBytes(int max) {
        this.maxBytes = max;
    }

    /**
     * Releases the shared bitmap cache, then empties the history directory on a new thread so the
     * caller does not wait for the files to be deleted. The stacks in the registry are not
     * touched.
     */
    public void clearStorage() {

        // Clear memory layers
        HistoryBitmapCache.getInstance().release();

        // Clear directory
        final File historyDir = FileManager.getHistoryDir(App.getAppContext());
        if (historyDir != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.clearDirectory(historyDir, false);
                }
            }).start();
        }
    }

    /**
     * Returns false only when historyId matches the active id and a stack is active; in every
     * other case, null included, it returns true. Switching to an id reuses its earlier stack and
     * moves it to the newest end of the registry, or creates an empty stack; the listener is
     * called with isSwitch true.
     */
    public boolean setActiveHistory(String historyId) {

        boolean isNewStack = true;

        if (historyId == null) {
            // Set active history to nowhere
            activeId = historyId;
            if (activeStack != null) {
                activeStack = null;
                // The listener is told only if a stack was active before, since the state seen by
                // listeners does not change otherwise.
                listener.onHistoryChanged(true, canUndo(), canRedo());
            }

        } else if (activeStack == null || !TextUtils.equals(historyId, activeId)) {

            // Set active history to something new
            activeId = historyId;

            // Get active or create new one
            activeStack = registry.getStack(historyId, true);
            if (activeStack == null) {

                // Create new history stack and track
                activeStack = new HistoryStack();
                registry.putStack(historyId, activeStack);
            }

            listener.onHistoryChanged(true, canUndo(), canRedo());

        } else {
            isNewStack = false;
        }

        return isNewStack;
    }

    public boolean canUndo() {
        return activeStack == null ? false : activeStack.canUndo();
    }

    public boolean canRedo() {
        return activeStack == null ? false : activeStack.canRedo();
    }

    /**
     * The event moves to the redo side before the lock is taken. With no active stack or nothing
     * to undo, nothing happens and the listener is not called.
     */
    public void undo() {

        final RenderHandler kernel = this.canvas;

        // Undo History
        HistoryEvent event = activeStack == null ? null : activeStack.undo();
        if (event != null) {

            try {
                kernel.acquireDrawLock();

            } catch (InterruptedException e) {
                Log.e("HistoryManager", "undo() -> Unable to acquire canvas lock!");
                return;
            }

            // The listener gets the first chance; when it returns false, the event undoes itself
            // on the canvas.
            try {
                // Check for canvas events first
                if (listener.tryUndoOnCanvas(kernel, event)) {

                } else {
                    event.undo(kernel);
                }

                listener.onHistoryChanged(false, canUndo(), canRedo());

            } finally {
                // In finally, so the lock is released even if the undo throws.
                kernel.releaseDrawLock();
            }
        }
    }

    public void redo() {

        final RenderHandler kernel = this.canvas;

        // Redo History
        HistoryEvent event = activeStack == null ? null : activeStack.redo();
        if (event != null) {

            try {
                kernel.acquireDrawLock();

            } catch (InterruptedException e) {
                Log.e("HistoryManager", "redo() -> Unable to acquire canvas lock!");
                return;
            }

            try {
                // Check for canvas events first
                if (listener.tryRedoOnCanvas(kernel, event)) {

                } else {
                    event.redo(kernel);
                }

                listener.onHistoryChanged(false, canUndo(), canRedo());

            } finally {
                kernel.releaseDrawLock();
            }
        }
    }

    /**
     * Pushing discards every redo event of the active stack before trimming runs; with no active
     * history the event is only logged.
     */
    public void addHistoryEvent(HistoryEvent event) {

        if (activeStack != null) {

            activeStack.push(event);
            listener.onHistoryChanged(false, canUndo(), canRedo());

            // Ensure size constraints
            trimToLimits();

        } else {
            Log.w("HistoryManager", "addHistoryEvent() -> No active history stack!");
        }
    }

    /**
     * Example: maxEvents 50, stack A is the oldest with 3 events and stack B is active with 48.
     * Adding one event to B makes 52, so two events are removed from A, leaving 50. If A runs
     * empty first, it is removed from the registry and the loop continues with the next oldest
     * stack. The loop stops with a log when the registry is empty or when the oldest stack is the
     * active one and it is empty.
     */
    private void trimToLimits() {

        int[] totals = new int[2];
        HistoryStack stack;

        // Collect globals
        registry.computeTotals(totals);

        String oldId;

        // Trim globals
        while (totals[0] > maxBytes || totals[1] > maxEvents) {

            // Remove entries from oldest History
            oldId = registry.oldestId();
            if (oldId == null) {
                Log.e("HistoryManager", "WOW SHOULD NEVER BE HERE! Robin's fault!");
                break;
            }

            // Get oldest stack
            stack = registry.getStack(oldId, false);
            // removeOldest returns false only when the stack holds no events.
            if (!stack.removeOldest()) {

                // An empty oldest stack is dropped unless it is the active one, which must stay
                // registered, so trimming stops instead.
                if (TextUtils.equals(oldId, activeId)) {
                    Log.e("HistoryManager", "WOW SHOULD NEVER BE HERE! Robin's fault!");
                    break;

                } else {
                    // Free stack entirely
                    registry.removeStack(oldId);
                    stack.clear();
                }

            } else {
                Log.i("TEST", "Success removing HistoryEvent");
            }

            // Compute new globals
            registry.computeTotals(totals);
        }
    }

}
