/*
 * Records a bitmap-based layer change for undo and redo. A BitmapLayerState gathers a shared mask
 * plus the matrices, bounds and optional clear path it inherits from LayerState, and createEvent
 * wraps the state in a BitmapLayer. On undo or redo, LayerHistoryEvent first draws the state's own
 * bitmap onto the layer, then calls drawUndo or drawRedo here.
 */
package com.video.animation.maker.canvas.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.video.animation.maker.canvas.helper.BitmapMask;

public class BitmapLayer extends LayerHistoryEvent {

    public BitmapLayer(BitmapLayerState bitmapLayerState) {
        super(bitmapLayerState);
    }

    @Override
    public int getType() {
        return 8;
    }

    public static class BitmapLayerState extends LayerState {
        /**
         * Holds this state's own share of the mask passed to setRedoBitmap; drawUndo and drawRedo
         * both draw from it.
         */
        private BitmapMask redoBitmap;
        private Paint paint;

        public BitmapLayerState() {
            // The filter flag smooths the bitmap when it is scaled to fit the bounds, instead of
            // sampling the nearest pixel.
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }

        @Override
        public LayerHistoryEvent createEvent() {
            // The byteCount is raised by the sizes of both masks, and this happens on every call, so
            // repeated calls keep adding to it.
            if(bitmap != null) byteCount += bitmap.getByteCount();
            if(redoBitmap != null) byteCount += redoBitmap.getByteCount();
            return new BitmapLayer(this);
        }

        public void setRedoBitmap(BitmapMask bm) {
            // bm must be non-null, because share is called on it directly.
            redoBitmap = bm.share();
        }

        @Override
        public void drawUndo(Canvas canvas, Paint clearPaint) {
            if(redoBitmap != null && undoMatrix != null && undoBounds != null) {
                Bitmap undoBitmap = redoBitmap.getBitmap();
                if (undoBitmap != null) {
                    if(path != null) {
                        // The path is erased before the matrix is set, so it is drawn in the
                        // canvas's current coordinates, not the undo matrix's.
                        canvas.drawPath(path, clearPaint);
                    }
                    // save and restore keep the undo matrix limited to this one draw, so later
                    // drawing on the canvas is not transformed.
                    canvas.save();
                    canvas.setMatrix(undoMatrix);
                    canvas.drawBitmap(undoBitmap, null, undoBounds, paint);
                    canvas.restore();
                    // The bitmap obtained from the mask is recycled as soon as it has been drawn,
                    // so it must not be used after this line.
                    undoBitmap.recycle();
                }
            }
        }

        @Override
        public void drawRedo(Canvas canvas, Paint clearPaint) {
            if(redoBitmap != null && redoMatrix != null && redoBounds != null) {
                Bitmap redoBitmap = this.redoBitmap.getBitmap();
                if (redoBitmap != null) {
                    if(path != null) {
                        canvas.drawPath(path, clearPaint);
                    }
                    canvas.save();
                    canvas.setMatrix(redoMatrix);
                    canvas.drawBitmap(redoBitmap, null, redoBounds, paint);
                    canvas.restore();
                    redoBitmap.recycle();
                }
            }
        }
    }
}
