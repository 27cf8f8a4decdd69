/*
 * A clipboard item holding a bitmap holder plus an optional matrix, bounds and a flag. The builder
 * also serves as the shared state: build takes its own share of the bitmap and stores the other
 * values, and every copy made by acquire reads those same fields. The bitmap share is released
 * when the last copy is released. Getters return fresh matrix and bounds objects and a new bitmap
 * share, which the caller must release.
 */
package com.video.animation.maker.clipboard;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.video.animation.maker.canvas.helper.BitmapHolder;

import java.io.IOException;

public class ImageItem extends ClipboardItem<ImageItem.ImageItemBuilder> {
    private static final String TAG = ImageItem.class.getSimpleName();

    private ImageItem(ImageItem.ImageItemBuilder data) {
        super(data);
    }

    @Override
    public int getKind() {
        return 10;
    }

    @Override
    protected ClipboardItem copy() {
        return new ImageItem(this.shared);
    }

    @Override
    public void onReleased() {
        // Runs once the last copy is released and frees the share that build took.
        shared.bitmap.release();
        shared.bitmap = null;
    }

    public Matrix getMatrix() {
        return shared.matrix != null ?  new Matrix(shared.matrix) : null;
    }

    public RectF getBounds() {
        return shared.bounds != null ? new RectF(shared.bounds) : null;
    }

    public boolean isFlagged() {
        return shared.flagged;
    }

    public BitmapHolder getBitmap() {
        // Each call returns a new share of the holder. pasteFromClipboard, for example, releases
        // its share after inserting the image.
        return shared.bitmap.share();
    }

    public static final class ImageItemBuilder extends ClipboardItem.SharedState {
        private BitmapHolder bitmap;
        private Matrix matrix;
        private RectF bounds;
        private boolean flagged;

        /**
         * A null bitmap throws IllegalArgumentException. The matrix and bounds are stored as
         * passed, without copying, so callers hand in their own copies.
         */
        public ImageItem build(BitmapHolder bitmap, Matrix matrix, RectF bounds, boolean flagged)
                throws IOException, IllegalArgumentException {
            if(bitmap != null) {
                this.bitmap = bitmap.share();
            }
            else {
                throw new IllegalArgumentException("Bitmap is null!");
            }

            this.matrix = matrix;
            this.bounds = bounds;
            this.flagged = flagged;

            return new ImageItem(this);
        }
    }
}
