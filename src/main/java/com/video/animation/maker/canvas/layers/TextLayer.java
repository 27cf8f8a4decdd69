/*
 * Records a text edit for undo and redo. TextLayerState holds the text, alignment, font, size,
 * color and alpha for both the before side and the after side, plus a session id, and createEvent
 * turns it into a TextLayer whose getters expose those values. On undo or redo, drawUndo or
 * drawRedo erases the path area, builds a TextPaint from the matching side's settings, and lays
 * out the text with StaticLayout inside the matching bounds under the matching matrix. setFonts
 * and setTextSizes need a Context because they resolve a typeface and a pixel size when called,
 * not when drawing.
 */
package com.video.animation.maker.canvas.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.video.animation.maker.canvas.tool.TextTool;
import com.video.animation.maker.canvas.tool.TextTool.Font;
import com.video.animation.maker.util.FontCache;

public class TextLayer extends LayerHistoryEvent {

    public TextLayer(TextLayerState textLayerState) {
        super(textLayerState);
    }

    @Override
    public int getType() {
        return 10;
    }

    public int getSessionId() {
        // The cast holds because the only constructor takes a TextLayerState.
        return ((TextLayerState) state).sessionId;
    }

    public String getUndoText() {
        return ((TextLayerState) state).undoText;
    }

    public Alignment getUndoAlignment() {
        return ((TextLayerState) state).undoAlignment;
    }

    public Font getUndoFont() {
        return ((TextLayerState) state).undoFont;
    }

    public int getUndoTextSizeSp() {
        return ((TextLayerState) state).undoTextSizeSp;
    }

    public int getUndoColor() {
        return ((TextLayerState) state).undoColor;
    }

    public int getUndoAlpha() {
        return ((TextLayerState) state).undoAlpha;
    }

    public String getRedoText() {
        return ((TextLayerState) state).redoText;
    }

    public Alignment getRedoAlignment() {
        return ((TextLayerState) state).redoAlignment;
    }

    public Font getRedoFont() {
        return ((TextLayerState) state).redoFont;
    }

    public int getRedoTextSizeSp() {
        return ((TextLayerState) state).redoTextSizeSp;
    }

    public int getRedoColor() {
        return ((TextLayerState) state).redoColor;
    }

    public int getRedoAlpha() {
        return ((TextLayerState) state).redoAlpha;
    }

    public static class TextLayerState extends LayerState {

        /**
         * Only stored and returned by getSessionId; drawing never reads it.
         */
        public int sessionId;
        public String undoText;
        public Alignment undoAlignment;
        private Font undoFont;
        /**
         * Derived by setFonts and left null if no font was given; a null typeface on a Paint means
         * the default typeface is used.
         */
        private Typeface undoTypeface;
        private int undoTextSizeSp;
        private float undoTextSize;
        private int undoColor;
        private int undoAlpha;

        public String redoText;
        public Alignment redoAlignment;
        private Font redoFont;
        private Typeface redoTypeface;
        private int redoTextSizeSp;
        private float redoTextSize;
        private int redoColor;
        private int redoAlpha;

        @Override
        public LayerHistoryEvent createEvent() {
            // Only the base bitmap is counted here, because a text state has no second mask.
            if(bitmap != null) byteCount += bitmap.getByteCount();
            return new TextLayer(this);
        }

        public void setSessionId(int sessionId) {
            this.sessionId = sessionId;
        }

        public void setTexts(String undo, String redo) {
            undoText = undo;
            redoText = redo;
        }

        public void setAlignments(Alignment undo, Alignment redo) {
            undoAlignment = undo;
            redoAlignment = redo;
        }

        public void setFonts(Context context, Font undo, Font redo) {
            undoFont = undo;
            redoFont = redo;
            // A null font leaves any typeface set by an earlier call in place; the typeface is not
            // reset to null.
            if(undoFont != null) {
                undoTypeface = FontCache.getFontPreset(context, undoFont.fontId);
            }
            if(redoFont != null) {
                redoTypeface = FontCache.getFontPreset(context, redoFont.fontId);
            }
        }

        public void setTextSizes(Context context, int undo, int redo) {
            undoTextSizeSp = undo;
            redoTextSizeSp = redo;
            // The pixel sizes are worked out once from the sp sizes, and the sp sizes are kept for
            // the getters.
            undoTextSize = TextTool.spToPixels(context.getResources(), undoTextSizeSp);
            redoTextSize = TextTool.spToPixels(context.getResources(), redoTextSizeSp);
        }

        public void setColors(int undo, int redo) {
            undoColor = undo;
            redoColor = redo;
        }

        public void setAlphas(int undo, int redo) {
            undoAlpha = undo;
            redoAlpha = redo;
        }

        /**
         * The text is rebuilt on every call from the stored settings, so a new paint and layout
         * are created each time the edit is undone.
         */
        @Override
        public void drawUndo(Canvas canvas, Paint clearPaint) {
            if(undoMatrix != null && undoBounds != null) {
                if (path != null) {
                    canvas.drawPath(path, clearPaint);
                }
                TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setTypeface(undoTypeface);
                // Placement inside the box comes from the StaticLayout's Alignment argument, so
                // the paint itself stays left-aligned.
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTextSize(undoTextSize);
                textPaint.setColor(undoColor);
                // Order matters: setColor also sets the alpha from the color, so setAlpha must
                // follow it or undoAlpha would be lost.
                textPaint.setAlpha(undoAlpha);

                canvas.save();

                canvas.setMatrix(undoMatrix);

                // The clip is applied under the matrix and before the translate, so it uses the
                // same coordinates as the bounds and cuts off any text that overflows the box.
                canvas.clipRect(undoBounds);
                // The translation moves the layout origin to the box's top-left corner, because
                // StaticLayout draws from (0, 0).
                canvas.translate(undoBounds.left, undoBounds.top);

                // The width is truncated to whole pixels, so bounds 120.7 wide wrap the text at
                // 120. The spacing arguments 1.0 and 0.0 keep normal line height, and false leaves
                // out the extra font padding.
                StaticLayout staticLayout = new StaticLayout(undoText, textPaint, (int) undoBounds.width(), undoAlignment, 1.0f, 0.0f, false);
                staticLayout.draw(canvas);

                canvas.restore();
            }
        }

        @Override
        public void drawRedo(Canvas canvas, Paint clearPaint) {
            if(redoMatrix != null && redoBounds != null) {
                if (path != null) {
                    canvas.drawPath(path, clearPaint);
                }
                TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setTypeface(redoTypeface);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTextSize(redoTextSize);
                textPaint.setColor(redoColor);
                textPaint.setAlpha(redoAlpha);

                canvas.save();

                canvas.setMatrix(redoMatrix);

                canvas.clipRect(redoBounds);
                canvas.translate(redoBounds.left, redoBounds.top);

                // Mirrors drawUndo using the redo settings, including the truncated width and the
                // clip-then-translate order.
                StaticLayout staticLayout = new StaticLayout(redoText, textPaint, (int) redoBounds.width(), redoAlignment, 1.0f, 0.0f, false);
                staticLayout.draw(canvas);

                canvas.restore();
            }
        }
    }
}
