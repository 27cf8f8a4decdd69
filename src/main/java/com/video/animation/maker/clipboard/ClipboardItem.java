package com.video.animation.maker.clipboard;

/**
 * Items that share one state object are reference counted. The constructor adds a reference,
 * acquire makes another item under the state's lock, and release drops one reference per item.
 * onReleased runs when the count reaches zero.
 */
public abstract class ClipboardItem<B extends ClipboardItem.SharedState> {
    private static long lastId = -1;
    protected B shared;
    /**
     * Keeps release() from dropping the count twice for the same item.
     */
    private boolean released = false;

    protected ClipboardItem(B data) {
        super();

        data.refCount++;
        shared = data;
    }

    public final ClipboardItem acquire() {
        synchronized(shared.lock) {
            if(!released) {
                return  copy();
            }
        }
        // Calling acquire on an item that has already been released throws IllegalAccessError.
        throw new IllegalAccessError("This object has been released already!");
    }

    protected abstract ClipboardItem copy();

    public final void release() {
        synchronized(shared.lock) {
            if(!released) {
                released = true;
                shared.refCount--;
                if(shared.refCount <= 0) {
                    onReleased();
                }
            }
        }
    }

    protected abstract void onReleased();

    public abstract int getKind();

    public abstract static class SharedState {
        protected final Object lock = new Object();
        protected int refCount = 0;
    }
}
