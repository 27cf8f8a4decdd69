package com.video.animation.maker.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader of a Cursor from loadCursor(): it keeps the delivered cursor, hands it out again on
 * start and closes it once it is replaced, canceled or reset. Raw type, so subclasses override
 * loadInBackground() returning Object.
 */
public abstract class BaseLoader extends AsyncTaskLoader {

    private Cursor cursor;

    public BaseLoader(Context context) {
        super(context);
    }

    public abstract Cursor loadCursor();

    @Override
    public void deliverResult(Object data) {
        Cursor newCursor = (Cursor) data;
        // After a reset nothing takes the cursor, so a late result is closed here instead of being
        // kept.
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // A stopped loader still keeps the new cursor, and onStartLoading delivers it later.
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        // The old cursor is closed only after the new one is delivered, and never when both are
        // the same object, as on a redelivery from onStartLoading.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        Cursor canceled = (Cursor) data;
        if (canceled != null && !canceled.isClosed()) {
            canceled.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
