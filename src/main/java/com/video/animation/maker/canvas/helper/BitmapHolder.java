/*
 * Reference-counts one Bitmap shared by several handles. wrap makes the first handle with count 1,
 * share makes another handle over the same shared record and raises the count, and release lowers
 * it, recycling the bitmap when the count reaches zero. Each handle can be released once, and any
 * call on a released handle throws IllegalStateException. The shared record is the lock for all
 * counting.
 */
package com.video.animation.maker.canvas.helper;

import android.graphics.Bitmap;

public class BitmapHolder
{
    private final SharedBitmap holder;
    private boolean released;

    public static BitmapHolder wrap(Bitmap bitmap)
    {
        return new BitmapHolder(bitmap);
    }

    private BitmapHolder(Bitmap bitmap)
    {
        if(null == bitmap)
        {
            throw new NullPointerException("Bitmap can't be null!");
        }

        holder = new SharedBitmap();
        holder.bitmap = bitmap;
        holder.refCount = 1;
        released = false;
    }

    /**
     * Runs only from share while that method holds the lock on the shared record, so the increment
     * is made under the lock.
     */
    private BitmapHolder(SharedBitmap existingInstance)
    {
        holder = existingInstance;
        holder.refCount ++;
        released = false;
    }

    public BitmapHolder share()
    {
        synchronized(holder)
        {
            if(released)
            {
                throw new IllegalStateException("Calling on a released reference!");
            }

            return new BitmapHolder(holder);
        }
    }

    public void release()
    {
        synchronized(holder)
        {
            if(released)
            {
                throw new IllegalStateException("Calling on a released reference!");
            }

            holder.refCount --;
            released = true;

            // Only the last handle frees the bitmap. For example, wrap then share gives count 2:
            // the first release leaves 1 and keeps the bitmap, and the second reaches 0 and
            // recycles it.
            if(0 == holder.refCount)
            {
                holder.bitmap.recycle();
                holder.bitmap = null;
            }
        }
    }

    public Bitmap getBitmap()
    {
        synchronized(holder)
        {
            if(released)
            {
                throw new IllegalStateException("Calling on a released reference!");
            }

            return holder.bitmap;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        synchronized(holder)
        {
            if(!released)
            {
                holder.refCount --;
                released = true;
            }
        }
    }

    private static final class SharedBitmap
    {
        public int refCount;
        public Bitmap bitmap;
    }
}
