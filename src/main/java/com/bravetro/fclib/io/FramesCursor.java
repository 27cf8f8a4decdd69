package com.bravetro.fclib.io;

/**
 * The frames a ProjectExport renders, in order. The export closes it when it ends.
 */
public abstract class FramesCursor {
    /**
     * The export calls this when it ends, so whoever hands the cursor over does not close it.
     */
    public abstract void close();

    public abstract int count();

    public abstract boolean moveToFirst();

    public abstract boolean moveToNext();

    public abstract boolean moveToPosition(int position);

    public abstract long getFrameId();
}
