/*
 * A clipboard item holding a snapshot of the text tool: its text, matrix, bounds, alignment, font,
 * size, color and alpha. The builder reads all of these from a TextTool in build and then serves
 * as the state shared by every copy. Pasting applies the style with applyTo and then sets the text
 * with its transform. onReleased has nothing to free.
 */
package com.video.animation.maker.clipboard;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.Layout;

import com.video.animation.maker.canvas.tool.TextTool;

public class TextItem extends ClipboardItem<TextItem.TextItemBuilder> {

    protected TextItem(TextItemBuilder data) {
        super(data);
    }

    @Override
    public int getKind() {
        return 14;
    }

    @Override
    protected ClipboardItem copy() {
        return new TextItem(this.shared);
    }

    @Override
    protected void onReleased() {
    }

    /**
     * Writes the snapshot back to the tool, alpha included, as build() below took it.
     */
    public void applyTo(TextTool tool) {
        tool.setAlignment(shared.alignment);
        tool.setFont(shared.style);
        tool.setSize(shared.fontSize);
        tool.setColor(shared.fontColor);
        tool.setAlpha(shared.alpha);
    }

    public String getText() {
        return shared.text;
    }

    /**
     * Returns fresh copies, so a caller can change them without affecting other copies of the
     * item.
     */
    public Matrix getMatrix() {
        return shared.matrix != null ?  new Matrix(shared.matrix) : null;
    }

    public RectF getBounds() {
        return shared.bounds != null ? new RectF(shared.bounds) : null;
    }

    public static class TextItemBuilder extends ClipboardItem.SharedState {
        private String text;
        private Matrix matrix;
        private RectF bounds;
        private Layout.Alignment alignment;
        private TextTool.Font style;
        private int fontSize, fontColor, alpha;

        /**
         * Each call overwrites this builder's fields, which would also change any item already
         * built from it. CanvasView therefore creates a new builder for every copy.
         */
        public TextItem build(TextTool tool) {
            this.text = tool.getText();
            this.matrix = tool.getMatrix();
            this.bounds = tool.getBounds();

            this.alignment = tool.getAlignment();
            this.style = tool.getFont();
            this.fontSize = tool.getSize();
            this.fontColor = tool.getColor();
            this.alpha = tool.getAlpha();
            return new TextItem(this);
        }
    }
}
