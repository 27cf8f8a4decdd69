package com.bravetro.smasher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.bravetro.fclib.io.FramesManager;

/**
 * Image file and pixel helpers.
 */
public class ImageTools {

    /**
     * Copies the image file as it is.
     */
    public static boolean copyImage(String src, String dst) {
        return FramesManager.copyImage(src, dst);
    }

    /**
     * Writes the image at src scaled to width x height as a PNG at dst.
     */
    public static boolean resizeImage(String src, String dst, int width, int height) {
        Bitmap image = BitmapFactory.decodeFile(src);
        if (image == null) {
            return false;
        }
        // createScaledBitmap may return the same bitmap when the size already matches, hence the
        // check before recycling it.
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        boolean saved = FramesManager.saveImage(dst, scaled);
        if (scaled != image) {
            scaled.recycle();
        }
        image.recycle();
        return saved;
    }

    /**
     * Sets color in dst on the 4-connected region of src that has the colour of the pixel at
     * (x, y); src is left as it is. outBounds gets the bounding box of that region, or is emptied
     * when (x, y) lies outside src.
     */
    public static void floodFillImage(int x, int y, int color, Bitmap src, Bitmap dst, Rect outBounds) {
        // Emptied first, so the early return below leaves no bounds from an earlier call.
        outBounds.setEmpty();
        final int width = src.getWidth();
        final int height = src.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        // Both buffers are read with src's width and height, so dst must be at least as large as
        // src.
        int[] srcPixels = new int[width * height];
        int[] dstPixels = new int[width * height];
        src.getPixels(srcPixels, 0, width, 0, 0, width, height);
        dst.getPixels(dstPixels, 0, width, 0, 0, width, height);

        // Only src colours decide the region. Writing color into dst never changes which pixels
        // match, and a fill with the region's own colour still ends.
        final int target = srcPixels[y * width + x];
        // A pixel is marked seen when it is pushed, so it is pushed at most once and width *
        // height stack slots always suffice.
        boolean[] seen = new boolean[width * height];
        int[] stack = new int[width * height];
        int top = 0;
        stack[top++] = y * width + x;
        seen[y * width + x] = true;
        int left = x, right = x, upper = y, lower = y;
        while (top > 0) {
            int index = stack[--top];
            int px = index % width;
            int py = index / width;
            dstPixels[index] = color;
            left = Math.min(left, px);
            right = Math.max(right, px);
            upper = Math.min(upper, py);
            lower = Math.max(lower, py);
            // left, right, up, down neighbours of the same colour
            if (px > 0 && !seen[index - 1] && srcPixels[index - 1] == target) {
                seen[index - 1] = true;
                stack[top++] = index - 1;
            }
            if (px < width - 1 && !seen[index + 1] && srcPixels[index + 1] == target) {
                seen[index + 1] = true;
                stack[top++] = index + 1;
            }
            if (py > 0 && !seen[index - width] && srcPixels[index - width] == target) {
                seen[index - width] = true;
                stack[top++] = index - width;
            }
            if (py < height - 1 && !seen[index + width] && srcPixels[index + width] == target) {
                seen[index + width] = true;
                stack[top++] = index + width;
            }
        }
        dst.setPixels(dstPixels, 0, width, 0, 0, width, height);
        // Rect right and bottom are exclusive. For a single pixel at (3, 5) the bounds are (3, 5,
        // 4, 6).
        outBounds.set(left, upper, right + 1, lower + 1);
    }
}
