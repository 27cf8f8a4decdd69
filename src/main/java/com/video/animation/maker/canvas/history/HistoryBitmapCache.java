/*
 * One shared instance for the whole process stores history bitmaps by id in a BitmapCache placed
 * in the history directory, and hands out new ids from a counter. If the directory is not
 * available when the class loads, there is no cache: addBitmap returns -8, getBitmap returns null,
 * and removeBitmap and release do nothing.
 */
package com.video.animation.maker.canvas.history;

import android.graphics.Bitmap;
import android.util.Log;

import com.bravetro.smasher.BitmapCache;
import com.video.animation.maker.App;
import com.video.animation.maker.project.FileManager;

import java.io.File;

public class HistoryBitmapCache {

    private static HistoryBitmapCache instance = new HistoryBitmapCache();

    public static HistoryBitmapCache getInstance() {
        return instance;
    }

    private final BitmapCache cache;
    private int idCounter = 0;

    private HistoryBitmapCache() {

        File directory = FileManager.getHistoryDir(App.getAppContext());
        if (directory != null) {
            cache = new BitmapCache(directory.getAbsolutePath());

        } else {
            cache = null;
            Log.e(HistoryBitmapCache.class.getSimpleName(), "HistoryBitmapCache() -> External storage not available!");
        }
    }

    public void release() {
        if (cache != null) {
            cache.release();
        }
    }

    public int nextId() {
        // The counter is incremented before it is returned, so the first id is 1.
        return ++idCounter;
    }

    /**
     * Returns the result of the cache's add, or -8 when there is no cache.
     */
    public int addBitmap(int id, Bitmap b) {
        return cache == null ? -8 : cache.add(id, b);
    }

    public Bitmap getBitmap(int id) {
        return cache == null ? null : cache.get(id);
    }

    public void removeBitmap(int id) {
        if (cache != null) {
            cache.remove(id);
        }
    }
}
