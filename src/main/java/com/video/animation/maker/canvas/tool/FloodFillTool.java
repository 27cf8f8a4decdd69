/*
 * Fills a contiguous region of the canvas with the chosen color when a touch is released, and does
 * the fill work off the UI thread. A touch-up inside the content area starts a FloodFillTask. Its
 * background step holds the draw lock while ImageTools.floodFillImage receives the layer 2 and
 * layer 3 bitmaps and records the changed area in the task's bounds rect. Back on the UI thread,
 * the task backs up that region of layer 2, commits the result, pushes an undo event and refreshes
 * only that region. Deactivating or resetting the tool cancels the pending task, and the tool's
 * modified flag stays set for the task's lifetime.
 */
package com.video.animation.maker.canvas.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.bravetro.smasher.ImageTools;
import com.video.animation.maker.canvas.CanvasTransform;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.layers.GenericHistoryEvent;
import com.video.animation.maker.canvas.touch.TouchData;

public class FloodFillTool extends Tool implements ColorHolder
{
    /** Debugging */
    private static final String LOG_TAG = FloodFillTool.class.getName();

    /**
     * Packed ARGB color. The default has alpha FF and blue FF, so it is opaque blue.
     */
    private int color = 0xFF0000FF;
    /**
     * Holds the most recently started task so that onDeactivate and onReset can cancel it.
     */
    private FloodFillTask fillTask;

    public FloodFillTool(Context context, RenderHandler canvas, ToolListener listener)
    {
        super(context, canvas, listener, 5, "Flood Fill");
    }

    @Override
    public void setColor(int aColor)
    {
        color = aColor;
    }

    @Override
    public int getColor()
    {
        return color;
    }

    @Override
    public void onLoadState(Bundle aState)
    {
        // If the bundle has no "color" key, the current color is kept, so loading an empty bundle
        // changes nothing.
        setColor(aState.getInt("color", color));
    }

    @Override
    public void onSaveState(Bundle aState)
    {
        aState.putInt("color", color);
    }

    @Override
    protected void onDeactivate()
    {
        if(fillTask != null)
        {
            // Passing true may interrupt the background thread. A cancelled task gets onCancelled
            // instead of onPostExecute, so the modified flag is cleared and nothing is committed.
            fillTask.cancel(true);
            fillTask = null;
        }
    }

    @Override
    protected void onReset()
    {
        if(fillTask != null)
        {
            fillTask.cancel(true);
            fillTask = null;
        }
    }

    @Override
    public boolean onCanvasTouch(TouchData aTouchData)
    {
        // fill on touch up (action 1) only
        if(1 == aTouchData.getAction())
        {
            final CanvasTransform transform = canvas.getTransform();
            final int x = (int) aTouchData.event.getX(0);
            final int y = (int) aTouchData.event.getY(0);

            // The strict comparisons exclude the edges, so a touch at x = 0 or at x = content
            // width is ignored. The coordinates come from the first pointer and are truncated to
            // int.
            if(x > 0 && x < transform.getContentWidth() && y > 0 && y < transform.getContentHeight())
            {
                fillTask = new FloodFillTask();
                fillTask.start(x, y);
            }
        }

        return true;
    }

    /**
     * Runs the flood fill in the background and records the undo event.
     */
    private class FloodFillTask extends AsyncTask<Integer, Void, Void>
    {
        /**
         * Written during doInBackground and read in onPostExecute. It limits the backup, the
         * history event and the refresh to the area the fill touched.
         */
        private Rect bounds = new Rect();


        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground. The tool counts as modified until
            // onPostExecute or onCancelled clears the flag.
            setModified(true);
        }

        public void start(int aX, int aY)
        {
            // Uses the thread pool instead of the default serial executor, so fills started by
            // separate touches are not queued behind one another.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aX, aY);
        }

        @Override
        protected Void doInBackground(Integer... anArgs)
        {
            final int x = anArgs[0];
            final int y = anArgs[1];
            RenderHandler canvas = FloodFillTool.this.canvas;

            try
            {
                // obtain lock
                canvas.acquireDrawLock();
            }
            catch(InterruptedException e)
            {
                // When the wait for the lock is interrupted, nothing is drawn and bounds stays
                // empty. onPostExecute still runs afterwards.
                Log.w(LOG_TAG, "onMoveTouch() -> acquire lock failed");
                return null;
            }

            try
            {
                // apply filter
                ImageTools.floodFillImage(x, y, color, canvas.getLayer2Bitmap(),
                        canvas.getLayer3Bitmap(), bounds);
            }
            finally
            {
                canvas.releaseDrawLock();
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {
            setModified(false);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            Rect bounds = this.bounds;
            RenderHandler canvas = FloodFillTool.this.canvas;

            try
            {
                // obtain lock
                canvas.acquireDrawLock();

                // backup part of layer 2
                Bitmap b2Backup = canvas.copyLayer(2, bounds);

                // copyLayer returns only the bounds region of layer 2. A null result skips the
                // commit and only logs.
                if(b2Backup != null)
                {
                    // restore layer 2
                    canvas.restoreLayer(bounds);

                    // copy layer 3 over it
                    canvas.clearLayer(3, bounds, false);

                    // create history event data
                    GenericHistoryEvent.Builder builder = createHistoryRecord();
                    // The backup pixels and their position are stored so that undo can put the
                    // region back.
                    builder.setBitmapWithBounds(b2Backup, bounds);

                    // push history event
                    pushHistory(builder.build());

                    canvas.refresh(bounds);
                    // Recycled only after the history event has been built and pushed.
                    b2Backup.recycle();
                }
                else
                {
                    Log.e(LOG_TAG, "FloodFillTask() -> Failed to create undo history event!");
                }

            }
            catch(InterruptedException e)
            {
                Log.w(LOG_TAG, "FloodFillTask() -> acquire lock failed");
            }
            finally
            {
                canvas.releaseDrawLock();
            }

            // Clears the modified flag whether or not the commit succeeded.
            setModified(false);
        }
    }
}
