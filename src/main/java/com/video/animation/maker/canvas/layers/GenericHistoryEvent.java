package com.video.animation.maker.canvas.layers;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.helper.BitmapMask;

/**
 * HistoryEvent that restores a region of the draw layer from a stored bitmap.
 */
public class GenericHistoryEvent extends HistoryEvent {

    private Builder builder;

    private GenericHistoryEvent(Builder b) {
        builder = b;
    }

    @Override
    public int getType() {
        return builder.index;
    }

    @Override
    public int getByteCount() {
        // The count is the stored bitmap's size, so it changes after every undo or redo as the stored
        // mask is replaced.
        return builder.bitmap.getByteCount();
    }

    @Override
    public void applyUndo(RenderHandler renderer) {
        // The current region is cropped before it is overwritten; otherwise the opposite step
        // would have nothing to restore.
        Bitmap bitmap = renderer.copyLayer(2, builder.bounds);
        if (bitmap != null) {
            Bitmap undo = builder.bitmap.getBitmap();
            if (undo != null) {
                // The region is cleared first so transparent pixels in the stored image do not
                // leave old strokes showing.
                renderer.clearLayer(2, builder.bounds, false);
                renderer.drawToLayer(2, undo, builder.bounds, 0, false);
                undo.recycle();
            } else {
                Log.e("GenericHistoryEvent", "onUndo() -> Failed to get undo image!");
            }

            renderer.refresh(builder.bounds);
            // The old mask is recycled before it is replaced, so each event owns exactly one mask.
            builder.bitmap.release();
            builder.bitmap = BitmapMask.wrap(bitmap);
            bitmap.recycle();
        } else {
            // If cropping fails, the layer and the stored mask are both left unchanged.
            Log.w("GenericHistoryEvent", "onUndo() -> Draw layer is null!");
        }
    }

    @Override
    public void applyRedo(RenderHandler renderer) {
        Bitmap bitmap = renderer.copyLayer(2, builder.bounds);
        if (bitmap != null) {
            Bitmap redo = builder.bitmap.getBitmap();
            if (redo != null) {
                renderer.clearLayer(2, builder.bounds, false);
                renderer.drawToLayer(2, redo, builder.bounds, 0, false);
                redo.recycle();
            } else {
                Log.e("GenericHistoryEvent", "onRedo() -> Failed to get redo image!");
            }

            renderer.refresh(builder.bounds);
            builder.bitmap.release();
            builder.bitmap = BitmapMask.wrap(bitmap);
            bitmap.recycle();
        } else {
            Log.w("GenericHistoryEvent", "onRedo() -> Draw layer is null!");
        }
    }

    @Override
    public void release() {
        if (builder.bitmap != null) {
            builder.bitmap.release();
            builder.bitmap = null;
        }
    }

    public static final class Builder {
        int index = -1;

        BitmapMask bitmap;
        Rect bounds;

        /**
         * Creates a new {@link GenericHistoryEvent} with this configuration
         * @return new {@link GenericHistoryEvent}
         */
        public GenericHistoryEvent build() {
            return new GenericHistoryEvent(this);
        }

        /**
         * Set the event description index
         * @param index New index
         */
        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Accompany the event with the layer at the time of this event.
         * @param bitmap Bitmap of the layer
         */
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = BitmapMask.wrap(bitmap);
            // Bounds become null when the whole layer is stored, so undo and redo pass null bounds
            // to the renderer.
            bounds = null;
        }

        /**
         * Accompany the event with the contents of the layer at the
         * given bounds at the time of this event.
         * @param bitmap Bitmap of the layer
         * @param bounds Bounds of the layer
         */
        public void setBitmapWithBounds(Bitmap bitmap, Rect bounds) {
            this.bitmap = BitmapMask.wrap(bitmap);
            // The bounds are copied so that later changes to the caller's Rect cannot move the
            // restored region.
            this.bounds = new Rect(bounds);
        }
    }

}
