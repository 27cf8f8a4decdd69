/*
 * Reference-counts a bitmap stored in the shared HistoryBitmapCache under a generated id. wrap
 * registers the bitmap with count 1 and records its byte size, share adds a handle over the same
 * entry, and release removes the bitmap from the cache when the count reaches zero. getBitmap
 * reads through the cache on every call, so a handle keeps only the key, the count and the size.
 * Calls on a released handle throw IllegalStateException.
 */
package com.video.animation.maker.canvas.helper;

import android.graphics.Bitmap;
import android.os.Build;

import com.video.animation.maker.canvas.history.HistoryBitmapCache;

public class BitmapMask
{

    private final CacheEntry entry;
    private boolean released;

    public static BitmapMask wrap(Bitmap bitmap)
    {
        return new BitmapMask(bitmap);
    }

    private BitmapMask(Bitmap bitmap)
    {
        if(null == bitmap)
        {
            throw new NullPointerException("Bitmap can't be null!");
        }

        entry = new CacheEntry();
        entry.poolKey = HistoryBitmapCache.getInstance().nextId();
        entry.refCount = 1;
        released = false;
        // getAllocationByteCount needs API 19 and counts the whole allocated buffer, which can be
        // larger than the pixel data. Older versions fall back to getByteCount.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            entry.byteCount = bitmap.getAllocationByteCount();
        }
        else
        {
            entry.byteCount = bitmap.getByteCount();
        }

        HistoryBitmapCache.getInstance().addBitmap(entry.poolKey, bitmap);
    }

    /**
     * Called only from share while it holds the entry's lock, which guards this increment.
     */
    private BitmapMask(CacheEntry existingInstance)
    {
        entry = existingInstance;
        entry.refCount ++;
        released = false;
    }

    public int getByteCount()
    {
        if(released)
        {
            throw new IllegalStateException("Calling on a released reference!");
        }

        return entry.byteCount;
    }

    public BitmapMask share()
    {
        synchronized(entry)
        {
            if(released)
            {
                throw new IllegalStateException("Calling on a released reference!");
            }

            return new BitmapMask(entry);
        }
    }

    public void release()
    {
        synchronized(entry)
        {
            if(released)
            {
                throw new IllegalStateException("Calling on a released reference!");
            }

            entry.refCount --;
            released = true;

            if(0 == entry.refCount)
            {
                HistoryBitmapCache.getInstance().removeBitmap(entry.poolKey);
            }
        }
    }

    public Bitmap getBitmap()
    {
        synchronized(entry)
        {
            if(released)
            {
                throw new IllegalStateException("Calling on a released reference!");
            }

            return HistoryBitmapCache.getInstance().getBitmap(entry.poolKey);
        }
    }

    private static final class CacheEntry
    {
        public int refCount;
        public int byteCount;
        public int poolKey;
    }
}
