/*
 * Base for history events that restore a layer from a LayerState. The state holds undo and redo
 * matrices and bounds, an optional path to erase and an optional shared bitmap mask. The concrete
 * state subclass both builds the event through createEvent and draws the content for its side.
 * applyUndo and applyRedo run the same order: draw the state's bitmap onto layer 2, let the state
 * draw onto the layer canvas with the clearing paint, then refresh.
 */
package com.video.animation.maker.canvas.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.helper.BitmapMask;

public abstract class LayerHistoryEvent extends HistoryEvent {
    protected LayerState state;

    private Paint clearPaint;

    public LayerHistoryEvent(LayerState layerState) {
        state = layerState;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR makes anything drawn with this paint wipe pixels to transparent, which the states
        // use to erase the path area before drawing new content.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint = paint;
    }

    @Override
    public int getByteCount() {
        // The count is the state's byteCount, which createEvent may have raised by the stored
        // bitmap sizes.
        return state.byteCount;
    }

    public Matrix getUndoMatrix() {
        return state.undoMatrix;
    }

    public Matrix getRedoMatrix() {
        return state.redoMatrix;
    }

    public RectF getUndoBounds() {
        return state.undoBounds;
    }

    public RectF getRedoBounds() {
        return state.redoBounds;
    }

    @Override
    public void applyUndo(RenderHandler renderer) {
        if(state.bitmap != null) {
            Bitmap undoBitmap = state.bitmap.getBitmap();
            if(undoBitmap != null) {
                // The stored mask goes down first, so whatever drawUndo then draws lands on top of
                // it.
                renderer.drawToLayer(2, undoBitmap,
                        null, 0, false);
                undoBitmap.recycle();
            }
        }
        // drawUndo is called even when there is no bitmap; each state checks its own matrix and
        // bounds for null before drawing.
        state.drawUndo(renderer.getLayer2Canvas(), clearPaint);
        renderer.refresh(null);
    }

    @Override
    public void applyRedo(RenderHandler renderer) {
        if(state.bitmap != null) {
            Bitmap undoBitmap = state.bitmap.getBitmap();
            if(undoBitmap != null) {
                renderer.drawToLayer(2, undoBitmap,
                        null, 0, false);
                undoBitmap.recycle();
            }
        }
        state.drawRedo(renderer.getLayer2Canvas(), clearPaint);
        renderer.refresh(null);
    }

    @Override
    public void release() {
        // Only the bitmap mask is given back; the matrices, bounds and path stay referenced by the
        // state.
        if(state.bitmap != null) {
            state.bitmap.release();
            state.bitmap = null;
        }
    }

    public static abstract class LayerState {
        /**
         * Starts at zero; createEvent in the subclasses adds the stored bitmap sizes, and
         * getByteCount reports this value.
         */
        public int byteCount;

        public Matrix undoMatrix;
        public Matrix redoMatrix;

        public RectF undoBounds;
        public RectF redoBounds;

        public Path path;

        public BitmapMask bitmap;

        /**
         * The matrices, bounds and path are kept by reference, so later changes to the passed
         * objects show up when the event is drawn.
         */
        public void setMatrices(Matrix undo, Matrix redo) {
            undoMatrix = undo;
            redoMatrix = redo;
        }

        public void setBounds(RectF undo, RectF redo) {
            undoBounds = undo;
            redoBounds = redo;
        }

        public void setPath(Path p) {
            path = p;
        }

        public void setBitmap(BitmapMask bm) {
            // bm must be non-null; the state keeps its own share, which release later hands back.
            bitmap = bm.share();
        }

        public abstract LayerHistoryEvent createEvent();

        public abstract void drawUndo(Canvas canvas, Paint clearPaint);

        public abstract void drawRedo(Canvas canvas, Paint clearPaint);
    }
}
