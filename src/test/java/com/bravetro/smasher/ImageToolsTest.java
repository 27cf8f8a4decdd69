/*
 * Checks two image helpers under native graphics. floodFillImage must paint into a separate
 * destination only the area connected to the seed, leave the source untouched and report that
 * area's bounds. BitmapCache must hold its own copy of each bitmap, give a new copy on every get,
 * and accept entries again after release.
 */
package com.bravetro.smasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsTest {

    @Test
    public void floodFillPaintsTheConnectedRegionOnlyAndReportsItsBounds() {
        // A white 10x10 image split by a black vertical wall at x = 4.
        Bitmap src = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.WHITE);
        for (int y = 0; y < 10; y++) {
            src.setPixel(4, y, Color.BLACK);
        }
        Bitmap dst = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect();

        // The seed (7, 2) lies right of the wall, so only columns 5 to 9 are reachable.
        ImageTools.floodFillImage(7, 2, Color.RED, src, dst, bounds);

        // The bounds are exclusive on the right and bottom: x from 5 to 10 and the full height 0
        // to 10.
        assertEquals(new Rect(5, 0, 10, 10), bounds);
        assertEquals(Color.RED, dst.getPixel(9, 9));
        // The wall and the left side keep dst's initial value 0, so only the connected region is
        // written.
        assertEquals(0, dst.getPixel(4, 5));
        assertEquals(0, dst.getPixel(0, 0));
        assertEquals(Color.WHITE, src.getPixel(9, 9));
    }

    @Test
    public void bitmapCacheKeepsCopiesAndStaysUsableAfterRelease() {
        BitmapCache cache = new BitmapCache("unused");
        Bitmap source = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.GREEN);
        // add returns 0 on success. The source is recycled right after, so the later reads prove
        // the cache kept its own pixels.
        assertEquals(0, cache.add(1, source));
        source.recycle();

        Bitmap first = cache.get(1);
        first.eraseColor(Color.RED);
        Bitmap second = cache.get(1);
        // Each get returns a distinct bitmap, so painting the first red leaves the second green.
        assertNotSame(first, second);
        assertEquals(Color.GREEN, second.getPixel(0, 0));

        cache.release();
        // release empties the cache, yet add and get keep working afterwards.
        assertNull(cache.get(1));
        Bitmap again = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        assertEquals(0, cache.add(2, again));
        assertTrue(cache.get(2) != null);
    }
}
