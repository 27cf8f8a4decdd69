/*
 * Places and edits one block of styled text on the canvas through a TransformSelector that owns
 * the text box's matrix and bounds. prepareBitmaps keeps a copy of layer 2 as the unmodified
 * original. Each redraw clears layer 3 and renders a StaticLayout of the text through the
 * transform matrix. The text goes onto layer 3 as a preview while editingOnCanvas is set;
 * otherwise layer 2 is first restored from the copy and the text is drawn there. Changes are
 * pushed as TextLayer history events tagged with the session id and diffed against a snapshot of
 * the last pushed state. onUndo and onRedo restore editable text only for events from the current
 * session.
 */
package com.video.animation.maker.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.RenderHandler;
import com.video.animation.maker.canvas.helper.BitmapHolder;
import com.video.animation.maker.canvas.helper.BitmapMask;
import com.video.animation.maker.canvas.layers.HistoryEvent;
import com.video.animation.maker.canvas.layers.TextLayer;
import com.video.animation.maker.canvas.touch.TouchData;
import com.video.animation.maker.util.FontCache;

public class TextTool extends Tool implements ColorHolder
{
    /** Default values */
    public static final Alignment DEFAULT_ALIGNMENT = Alignment.ALIGN_NORMAL;
    public static final Font DEFAULT_FONT = Font.SANS_SERIF;

    /** Identifies each drawing session */
    private static int sessionId = 1;

    /**
     * Debugging
     */
    private static final String LOG_TAG = TextTool.class.getName();

    /**
     * The dirty rect of the last drawn frame. It is unioned with the new one so that a move also
     * repaints where the text used to be.
     */
    private final Rect previousRect;
    private final Rect invalidRect;
    /**
     * Reused by commitAt to map view points back to artwork coordinates.
     */
    private final Matrix inverseMatrix;
    private final TextPaint textPaint;
    private final TextPaint helpPaint;
    private final String helpText;
    private final TransformSelector transform;
    /**
     * View coordinates of the last ACTION_DOWN, used to tell a tap from a drag.
     */
    private final float[] lastDownPoint;

    /**
     * Movement, in pixels scaled by the platform, below which a down-up pair can count as a tap.
     */
    private final float touchSlop;
    /**
     * The saved* fields hold the state at the last history push, or null and defaults after
     * resetText. They form the "before" side of the next event.
     */
    private Matrix savedMatrix;
    private RectF savedBounds;
    private String savedText;
    private Alignment savedAlignment;
    private Font savedFont;
    private int savedSize;
    private int savedColor;
    private int savedAlpha;
    /**
     * Wraps the same layer-2 copy as textMask. It is attached to each history event, and
     * saveHistoryEvent pushes nothing while it is null.
     */
    private BitmapMask textBitmapMask;
    private BitmapHolder textMask;
    private TextListener textListener;
    /**
     * Rebuilt by updateLayout. It is null after resetText until drawText or a setter recreates it.
     */
    private StaticLayout layout;
    private Alignment alignment;
    private String text;
    private Font font;
    private int size;
    private int color;
    private int alpha;
    /**
     * True while a text block is being edited. The style setters re-layout and redraw only while
     * it is set, and setText and setColor can also push history then.
     */
    private boolean textActive;
    /**
     * When no text is active, controls whether draw paints the help text at the centre of the
     * display.
     */
    private boolean hintVisible;
    /**
     * When set, the live text is drawn onto layer 3. Otherwise layer 2 is restored from the copy
     * and the text is drawn onto it.
     */
    private boolean editingOnCanvas;

    /**
     * Transform manipulation listener.
     */
    private TransformSelector.SelectorListener transformListener = new TransformSelector.SelectorListener()
    {
        @Override
        public void onHandleChanged(int aFlags)
        {
            // update layout if size was changed
            if(transform.hasFlag(aFlags, 16777216) ||
                    transform.hasFlag(aFlags, 65536))
            {
                updateLayout();
            }
        }
    };

    /**
     * Fonts available to the text tool.
     */
    public enum Font
    {
        /**
         * fontId is passed to FontCache.getFontPreset. The constant's name() is what onSaveState
         * stores, so renaming a constant breaks loading of earlier saved state.
         */
        MONOSPACE(14, "Monospace"),
        HELVETICA(5, "Helvetica"),
        SANS_SERIF(12, "Sans Serif"),
        SERIF(13, "Serif"),
        FELT_TIP_WOMAN(11, "Felt Tip Woman");

        public final int fontId;
        public final String fontLabel;

        Font(int aFontId, String aFontLabel)
        {
            fontId = aFontId;
            fontLabel = aFontLabel;
        }

        @Override
        public String toString()
        {
            return fontLabel;
        }
    }

    public interface TextListener
    {
        /**
         * Called when user places text.
         *
         * @param aText  Text to place, empty if no text is active
         * @param aArtCoordX  X coordinate in artwork space
         * @param aArtCoordY  Y coordinate in artwork space
         */
        void onTextPlaced(String aText, float aArtCoordX, float aArtCoordY);
    }

    public TextTool(Context context, RenderHandler canvas, ToolListener listener)
    {
        super(context, canvas, listener, 10, "Text");

        alignment = DEFAULT_ALIGNMENT;
        font = DEFAULT_FONT;
        size = 50;
        color = 0xFF000000;
        alpha = 255;
        // Uses the platform touch slop, already scaled for screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        helpText = context.getResources().getString(R.string.tool_text_help_text);

        // init paints
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(FontCache.getFontPreset(context, font.fontId));
        paint.setTextAlign(Paint.Align.LEFT);
        // The size is in sp and goes through display metrics, so it depends on density and the
        // user's font scale.
        paint.setTextSize(spToPixels(this.context.getResources(), size));
        paint.setColor(0xFF000000);
        paint.setAlpha(255);
        textPaint = paint;

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(0xFF000000);
        // Raw pixels, not scaled by density.
        paint.setTextSize(60);
        paint.setShadowLayer(2, 1, 1, 0xFFFFFFFF);
        helpPaint = paint;

        inverseMatrix = new Matrix();
        invalidRect = new Rect();
        previousRect = new Rect();
        lastDownPoint = new float[] { 0, 0 };

        // create transform
        transform = new TransformSelector(context, canvas, this.listener);
        transform.setListener(transformListener);
    }

    public void setListener(TextListener aListener)
    {
        textListener = aListener;
    }

    /**
     * Sets whether editing is done on canvas using the transform control.
     */
    public void setEditing(boolean aState)
    {
        // Turning editing on first puts the original copy back onto layer 2, so the layer-3
        // preview sits over unmodified pixels. With editing off, redraw restores layer 2 itself.
        editingOnCanvas = aState;

        // restore the original layer 2 image on start
        if(aState && textMask != null)
        {
            Bitmap bitmap = textMask.getBitmap();
            canvas.drawToLayer(2, bitmap, null, 0, false);
        }

        redraw();
    }

    public void onTransformStart()
    {
        // When not editing on canvas, records the state before a manipulation begins.
        if(editingOnCanvas == false)
        {
            saveHistoryEvent();
        }
    }

    /**
     * Places text on canvas at specified location.
     */
    public void setTextWithTransform(String aText, Matrix aMatrix, RectF aBounds)
    {
        // finalize current text
        if(textActive)
        {
            // Finalizes the active block first. Clearing textActive before the refresh stops the
            // old box's handles from being drawn.
            textActive = false;
            canvas.refresh(null);
        }

        // reset old text and text data
        hintVisible = false;
        // resetText also increments the session, so undo no longer reaches into the previous
        // block's editable state.
        resetText();

        // prepare canvas and buffers
        prepareBitmaps();

        // initialize transform
        transform.setMatrix(aMatrix);
        transform.setBounds(aBounds);

        // call set text to trigger transform ...
        textActive = true;
        setText(aText);
    }

    /**
     * Places text on the canvas at default size and specified position.
     */
    public void setTextPosition(String aText, float aX, float aY)
    {
        // When text is already active, only the string changes and the box keeps its position and
        // size.
        if(textActive == false)
        {
            // reset old text and text data
            resetText();

            // prepare canvas and buffers
            prepareBitmaps();

            // initialize transform
            transform.setMatrix(new Matrix());
            // The box size comes from measureText, capped at half the content width and height.
            transform.setBounds(measureText(aText));

            // update transform position
            transform.setTranslation(
                    aX - (transform.getInsetBounds().width() / 2F),
                    aY - (transform.getInsetBounds().height() / 2F));
        }

        // call set text to trigger transform ...
        textActive = true;
        hintVisible = false;
        setText(aText);
    }

    /**
     * @return Returns a copy of text transform matrix.
     */
    public Matrix getMatrix()
    {
        return new Matrix(transform.getMatrix());
    }

    /**
     * @return Returns a copy of text bounding box rect.
     */
    public RectF getBounds()
    {
        return new RectF(transform.getInsetBounds());
    }

    /**
     * @return Returns a copy of text paint object.
     */
    public TextPaint getPaint()
    {
        return new TextPaint(textPaint);
    }

    public void setText(String aText)
    {
        // The text is stored even while inactive. While active it must not be null, because equals
        // is called on it.
        text = aText;
        if(textActive)
        {
            updateLayout();
            redraw();

            // save history only when the text differs from the saved state
            if(text.equals(savedText) == false)
            {
                saveHistoryEvent();
            }
        }
    }

    public String getText()
    {
        return text;
    }

    public void setAlignment(Alignment aAlignment)
    {
        alignment = aAlignment;

        // update layout if we have active text
        if(textActive)
        {
            updateLayout();
            redraw();
        }
    }

    public Alignment getAlignment()
    {
        return alignment;
    }

    public void setFont(Font aFont)
    {
        font = aFont;
        textPaint.setTypeface(FontCache.getFontPreset(context, font.fontId));

        // update layout if we have active text
        if(textActive)
        {
            updateLayout();
            redraw();
        }
    }

    public Font getFont()
    {
        return font;
    }

    public void setSize(int aSize)
    {
        size = aSize;
        textPaint.setTextSize(spToPixels(context.getResources(), size));

        // update layout if we have active text
        if(textActive)
        {
            updateLayout();
            redraw();
        }
    }

    public int getSize()
    {
        return size;
    }

    public void setAlpha(int aAlpha)
    {
        alpha = aAlpha;
        // Alpha changes re-layout and redraw but push no history event, unlike text and color
        // changes.
        textPaint.setAlpha(alpha);

        // update layout if we have active text
        if(textActive)
        {
            updateLayout();
            redraw();
        }
    }

    public int getAlpha()
    {
        return alpha;
    }

    @Override
    public void setColor(int aColor)
    {
        color = aColor;
        textPaint.setColor(color);
        // setColor replaces the paint alpha with the color's own alpha, so the separate alpha
        // setting is applied again. For example, color 0xFF000000 with alpha 128 draws at half
        // opacity.
        textPaint.setAlpha(alpha);     // reset alpha!

        // update layout if we have active text
        if(textActive)
        {
            updateLayout();
            redraw();

            // save history only when the color differs from the saved state
            if(color != savedColor)
            {
                saveHistoryEvent();
            }
        }
    }

    @Override
    public int getColor()
    {
        return color;
    }

    /**
     * Creates text in place, emit event to be handled.
     */
    private void commitAt(float aX, float aY)
    {
        if(textListener != null)
        {
            float[] pos = new float[] { aX, aY };
            // Inverts the canvas view transform so the view point maps into artwork space.
            canvas.getTransform().matrix.invert(inverseMatrix);
            inverseMatrix.mapPoints(pos);
            // Sends an empty string when no text is active, so the listener can treat the tap as a
            // place to start new text.
            textListener.onTextPlaced(textActive ? text : "", pos[0], pos[1]);
        }
    }

    private void prepareBitmaps()
    {
        // copy layer 2 bitmap
        Bitmap current = canvas.getLayer2Bitmap();
        // The mutable copy becomes the original image used to restore layer 2 between redraws. If
        // the copy is null, the previous wrappers are kept.
        Bitmap layerCopy = current.copy(current.getConfig(), true);

        if(null != layerCopy)
        {
            // delete old bitmaps, we have a new one
            if(textMask != null)
            {
                textMask.release();
                textMask = null;
            }
            if(textBitmapMask != null)
            {
                textBitmapMask.release();
                textBitmapMask = null;
            }

            textMask = BitmapHolder.wrap(layerCopy);
            textBitmapMask = BitmapMask.wrap(layerCopy);
        }
    }

    private RectF measureText(String aText)
    {
        float width = textPaint.measureText(aText);
        // Caps the width at half the content width, so longer text wraps in the layout. For
        // example, a 1200 px line on a 1000 px canvas gets width 500.
        width = Math.min(width, canvas.getTransform().getContentWidth() / 2F);

        // initialize new layout to get text height
        StaticLayout textLayout = new StaticLayout(aText, textPaint, (int) width, alignment, 1.0f, 0.0f, false);
        // The height of the wrapped layout is likewise capped at half the content height.
        float height = Math.min(textLayout.getHeight(), canvas.getTransform().getContentHeight() / 2F);

        return new RectF(0F, 0F, width, height);
    }

    private void updateLayout()
    {
        // A negative inset width is floored at 0 before truncating, because StaticLayout rejects
        // negative widths.
        layout = new StaticLayout(text, textPaint, (int) Math.max(transform.getInsetBounds().width(), 0), alignment, 1.0f, 0.0f, false);
    }

    /**
     * Packs text state to history event and pushes it to the stack.
     */
    private void saveHistoryEvent()
    {
        BitmapMask canvasMask = textBitmapMask;

        // add undo event if there is original canvas
        if(canvasMask != null)
        {
            TextLayer.TextLayerState stateBuilder = new TextLayer.TextLayerState();
            stateBuilder.setSessionId(sessionId);
            stateBuilder.setTexts(savedText, text);
            stateBuilder.setAlignments(savedAlignment, alignment);
            stateBuilder.setFonts(context, savedFont, font);
            stateBuilder.setTextSizes(context, savedSize, size);
            stateBuilder.setColors(savedColor, color);
            stateBuilder.setAlphas(savedAlpha, alpha);
            // The matrix and bounds are copied so that later transform changes do not alter the
            // pushed event.
            stateBuilder.setMatrices(savedMatrix, new Matrix(transform.getMatrix()));
            stateBuilder.setBounds(savedBounds, new RectF(transform.getInsetBounds()));
            stateBuilder.setBitmap(textBitmapMask);

            // preserve history event
            pushHistory(stateBuilder.createEvent());

            // update state
            snapshotState();
        }
        else
        {
            Log.i(LOG_TAG, "There is no active text to save history event for...");
        }
    }

    /**
     * Stores the copy of current state.
     */
    private void snapshotState()
    {
        savedMatrix = new Matrix(transform.getMatrix());
        savedBounds = new RectF(transform.getInsetBounds());
        savedText = text;
        savedAlignment = alignment;
        savedFont = font;
        savedSize = size;
        savedColor = color;
        savedAlpha = alpha;
    }

    /**
     * Redraws the active text.
     */
    private void redraw()
    {
        RenderHandler canvas = this.canvas;

        try
        {
            // obtain lock
            canvas.acquireDrawLock();
        }
        catch(InterruptedException e)
        {
            Log.w(LOG_TAG, "onInputEvent() -> acquire lock failed");
            return;
        }

        try
        {
            // restore original image
            if(editingOnCanvas == false && textMask != null)
            {
                this.canvas.drawToLayer(2, textMask.getBitmap(), null, 0, false);
            }

            // clear canvas 3
            this.canvas.getLayer3Canvas().drawColor(0x00000000, PorterDuff.Mode.CLEAR);

            // draw text to canvas 3 while editing on canvas, otherwise to canvas 2
            drawText(editingOnCanvas ? this.canvas.getLayer3Canvas() : this.canvas.getLayer2Canvas());
        }
        finally
        {
            canvas.releaseDrawLock();
        }
    }

    private void drawText(Canvas aCanvas)
    {
        // Draws and refreshes nothing when no text is active.
        if(textActive)
        {
            // create layout
            if(layout == null)
            {
                updateLayout();
            }

            aCanvas.save();

            // setMatrix replaces the canvas matrix with the text transform. save and restore
            // return the canvas to its previous matrix and clip afterwards.
            aCanvas.setMatrix(transform.getMatrix());
            // The clip hides lines that overflow the box height. The translate puts the layout's
            // origin at the box's top-left corner.
            aCanvas.clipRect(transform.getInsetBounds());
            aCanvas.translate(transform.getInsetBounds().left, transform.getInsetBounds().top);
            layout.draw(aCanvas);

            aCanvas.restore();

            // create invalid rect
            invalidRect.set(transform.computeDirtyRect());
            // Covers both the old and new positions, so moving text leaves no trail.
            invalidRect.union(previousRect);

            // create new invalid rect from current frame
            previousRect.set(transform.computeDirtyRect());

            // refresh canvas
            canvas.refresh(invalidRect);
        }
    }

    /**
     * Clears layer 3, the layout, the saved state and both layer-2 copies, increments the session,
     * and refreshes the whole view. textActive and hintVisible are left unchanged for the caller
     * to set.
     */
    private void resetText()
    {
        RenderHandler canvas = this.canvas;
        Canvas layer3Canvas = canvas.getLayer3Canvas();

        try
        {
            // acquire lock
            canvas.acquireDrawLock();

            // clear text layer
            layer3Canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

            layout = null;
            savedMatrix = null;
            savedBounds = null;
            savedText = null;
            savedAlignment = null;
            savedFont = null;
            savedSize = 0;
            savedColor = 0;
            // Alpha resets to fully opaque, while the saved size and color reset to 0.
            savedAlpha = 255;

            // increase session id (history events use it when comparing)
            sessionId++;

            // recycle old bitmap
            if(textMask != null)
            {
                textMask.release();
                textMask = null;
            }
            if(textBitmapMask != null)
            {
                textBitmapMask.release();
                textBitmapMask = null;
            }

            // refresh screen using full canvas matrix
            canvas.refresh(null);
        }
        catch(InterruptedException e)
        {
            Log.w(LOG_TAG, "onInactive() -> acquire lock failed");
        }
        finally
        {
            canvas.releaseDrawLock();
        }
    }

    public static float spToPixels(Resources res, float sp)
    {
        // For example, 50 sp at density scale 2 and font scale 1 gives 100 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
    }

    @Override
    public void draw(Canvas aCanvas, Rect aClipBounds)
    {
        if(textActive)
        {
            // Only the transform handles are drawn here. The text pixels themselves live in layers
            // 2 and 3.
            transform.draw(aCanvas);
        }
        else if(hintVisible)
        {
            // draw simple help text
            RectF bounds = canvas.getTransform().getDisplayRect();
            float textWidth = helpPaint.measureText(helpText);
            // Centres the text horizontally and places its baseline on the vertical centre.
            aCanvas.drawText(helpText, bounds.centerX() - (textWidth / 2F), bounds.centerY(), helpPaint);
        }
    }

    @Override
    public boolean onViewTouch(TouchData aTouchData)
    {
        RenderHandler canvas = this.canvas;

        boolean touchUpDone = false;
        MotionEvent event = aTouchData.event;
        int action = aTouchData.event.getActionMasked();

        // check touch up ...
        if(action == MotionEvent.ACTION_DOWN)
        {
            lastDownPoint[0] = event.getX();
            lastDownPoint[1] = event.getY();
        }
        else if(action == MotionEvent.ACTION_UP)
        {
            float difX = event.getX() - lastDownPoint[0];
            float difY = event.getY() - lastDownPoint[1];
            float moveDistance = (float) Math.abs(Math.sqrt(difX * difX + difY * difY));

            // A tap needs less than touchSlop of movement and at most 200 ms between down and up.
            // For example, 3 px in 150 ms is a tap, but 3 px in 250 ms is not.
            if(moveDistance < touchSlop && event.getEventTime() - event.getDownTime() <= 200L)
            {
                // check if user clicked outside and finalize editing
                if(textActive && transform.isPointerInside(event, 0) == false)
                {
                    // The final frame is rendered before textActive is cleared, because drawText
                    // draws nothing once it is false.
                    redraw();
                    textActive = false;
                    this.canvas.refresh(null);
                    touchUpDone = true;
                }
                else
                {
                    // A tap inside the box, or any tap with no active text, is reported to the
                    // listener.
                    commitAt(event.getX(), event.getY());
                    touchUpDone = true;
                }
            }
        }

        // update text transform
        if(textActive && touchUpDone == false)
        {
            try
            {
                canvas.acquireDrawLock();
            }
            catch(InterruptedException e)
            {
                Log.w(LOG_TAG, "onInputEvent() -> acquire lock failed");
                // Returns true even when the lock is not obtained, so the event still counts as
                // consumed.
                return true;
            }

            try
            {
                // update transform
                transform.onViewTouch(aTouchData);

                // restore original image on action down
                if(action == MotionEvent.ACTION_DOWN && textMask != null)
                {
                    // On down, layer 2 goes back to the original so the moving text can be
                    // previewed on layer 3 without copies left on layer 2.
                    this.canvas.drawToLayer(2, textMask.getBitmap(), null, 0, false);
                }

                // clear canvas 3
                this.canvas.getLayer3Canvas().drawColor(0x00000000, PorterDuff.Mode.CLEAR);

                // render to canvas 3 as preview, or to canvas 2 and save history for actions 1 and 3
                int touchAction = aTouchData.getAction();
                // Each gesture ending in action 1 or 3 therefore pushes one history event, whether
                // or not anything changed.
                if(touchAction != 1 && touchAction != 3)
                {
                    drawText(this.canvas.getLayer3Canvas());
                }
                else
                {
                    drawText(this.canvas.getLayer2Canvas());

                    // save history
                    saveHistoryEvent();
                }
            }
            finally
            {
                canvas.releaseDrawLock();
            }
        }

        return true;
    }

    @Override
    public boolean onUndo(RenderHandler aHandler, HistoryEvent aEvent)
    {
        boolean success = false;

        // restore text if it belongs to current session
        TextLayer state = (TextLayer) aEvent;
        // The layer is restored before the session check, so this also happens for events from
        // older text blocks. Editable text state is rebuilt only for the current session.
        state.applyUndo(aHandler);
        if(state.getSessionId() == sessionId)
        {
            // clear canvas 3
            aHandler.getLayer3Canvas().drawColor(0x00000000, PorterDuff.Mode.CLEAR);

            // get undo data values
            Matrix undoMatrix = state.getUndoMatrix();
            RectF undoBounds = state.getUndoBounds();
            if(undoMatrix != null && undoBounds != null)
            {
                // textActive is cleared while the setters run, so they only store values and
                // update the paint, with no re-layout, redraw or history events. Afterwards it is
                // set again and the layout is built once.
                textActive = false;

                // restore old state
                transform.setMatrix(undoMatrix);
                transform.setBounds(undoBounds);
                setText(state.getUndoText());
                setAlignment(state.getUndoAlignment());
                setFont(state.getUndoFont());
                setSize(state.getUndoTextSizeSp());
                setColor(state.getUndoColor());
                setAlpha(state.getUndoAlpha());

                // enable transform & reset undo data
                textActive = true;
                updateLayout();
                // Matches the saved state to the restored one, so the next edit's event starts
                // from here.
                snapshotState();

                notifySettingsChanged();
            }
            else
            {
                // Without a stored matrix and bounds, the text block is deactivated and the method
                // returns false.
                textActive = false;
            }

            success = textActive;
        }

        return success;
    }

    @Override
    public boolean onRedo(RenderHandler aHandler, HistoryEvent aEvent)
    {
        boolean success = false;

        // restore text if it belongs to current session
        TextLayer state = (TextLayer) aEvent;
        // Mirrors onUndo, using the redo side of the event.
        state.applyRedo(aHandler);
        if(state.getSessionId() == sessionId)
        {
            // clear canvas 3
            aHandler.getLayer3Canvas().drawColor(0x00000000, PorterDuff.Mode.CLEAR);

            // get redo data values
            Matrix redoMatrix = state.getRedoMatrix();
            RectF redoBounds = state.getRedoBounds();
            if(redoMatrix != null && redoBounds != null)
            {
                textActive = false;

                // restore old state
                transform.setMatrix(redoMatrix);
                transform.setBounds(redoBounds);
                setText(state.getRedoText());
                setAlignment(state.getRedoAlignment());
                setFont(state.getRedoFont());
                setSize(state.getRedoTextSizeSp());
                setColor(state.getRedoColor());
                setAlpha(state.getRedoAlpha());

                // enable transform & reset undo data
                textActive = true;
                updateLayout();
                snapshotState();

                notifySettingsChanged();
            }
            else
            {
                textActive = false;
            }

            success = textActive;
        }

        return success;
    }

    @Override
    public void onActivate()
    {
        textActive = false;
        // Shows the help text until text is placed.
        hintVisible = true;

        // refresh canvas to show hint
        canvas.refresh(null);
    }

    @Override
    public void onDeactivate()
    {
        // clear UI
        resetText();

        // turn off states
        textActive = false;
        hintVisible = false;
    }

    @Override
    protected void onReset()
    {
        // reset text
        resetText();

        // turn off states
        textActive = false;
        hintVisible = false;
    }

    @Override
    public void onLoadState(Bundle aState)
    {
        // set default state
        setAlignment(Alignment.valueOf(aState.getString("align", DEFAULT_ALIGNMENT.name())));
        setFont(Font.valueOf(aState.getString("font", DEFAULT_FONT.name())));
        setSize(aState.getInt("size", 50));
        // The color is set before the alpha, so the stored alpha overrides the color's own alpha.
        setColor(aState.getInt("color", 0xFF000000));
        setAlpha(aState.getInt("alpha", 255));
    }

    @Override
    public void onSaveState(Bundle aState)
    {
        // Enums are stored by name() so that onLoadState can read them back with valueOf.
        aState.putString("align", getAlignment().name());
        aState.putString("font", getFont().name());
        aState.putInt("size", getSize());
        aState.putInt("color", getColor());
        aState.putInt("alpha", getAlpha());
    }
}
