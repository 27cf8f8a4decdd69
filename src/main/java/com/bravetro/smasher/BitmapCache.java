package com.bravetro.smasher;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Keeps copies of bitmaps by id, in memory. Safe to use from several threads.
 */
public class BitmapCache {
    private final SparseArray<Bitmap> bitmaps = new SparseArray<>();

    /**
     * @param dir
     *          Storage folder; unused, the copies stay in memory.
     */
    public BitmapCache(String dir) {
    }

    /**
     * Stores a copy of the bitmap, so the caller may recycle its own.
     * @return  0 on success.
     */
    public synchronized int add(int id, Bitmap bitmap) {
        // Recycles any bitmap already stored under id, so storing again under the same id frees
        // the old copy.
        remove(id);
        // The stored copy is immutable. get hands out mutable copies, so no caller ever draws on
        // the stored one.
        bitmaps.put(id, bitmap.copy(bitmap.getConfig(), false));
        return 0;
    }

    /**
     * @return  A new copy the caller owns, or <code>null</code> when nothing is stored under id.
     */
    public synchronized Bitmap get(int id) {
        Bitmap bitmap = bitmaps.get(id);
        return bitmap == null ? null : bitmap.copy(bitmap.getConfig(), true);
    }

    public synchronized void remove(int id) {
        Bitmap bitmap = bitmaps.get(id);
        if (bitmap != null) {
            bitmap.recycle();
            bitmaps.remove(id);
        }
    }

    /**
     * Drops every bitmap; the cache stays usable.
     */
    public synchronized void release() {
        // Every stored copy is recycled. After clear, every lookup returns null until add is
        // called again.
        for (int i = 0; i < bitmaps.size(); i++) {
            bitmaps.valueAt(i).recycle();
        }
        bitmaps.clear();
    }
}
