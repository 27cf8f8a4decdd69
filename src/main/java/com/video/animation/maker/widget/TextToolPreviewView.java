/*
 * Draws a sample string from resources with the paint and alignment of the attached TextTool,
 * clipped to the padded content area. A size change rebuilds the bounds and setTextTool swaps the
 * tool, and both then call updateTextPosition, which recomputes the drawing origin and
 * invalidates. onDraw draws nothing until a tool has been set.
 */
package com.video.animation.maker.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.video.animation.maker.R;
import com.video.animation.maker.canvas.tool.TextTool;

@SuppressLint("NewApi")
public class TextToolPreviewView extends View {
  private final RectF textBounds;
  private String sampleText;
  private TextPaint textPaint;
  private float textX, textY;
  private Layout.Alignment textAlignment;
  private TextTool textTool;

  public TextToolPreviewView(Context context) {
    this(context, null);
  }

  public TextToolPreviewView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TextToolPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    final Resources resources = getResources();
    sampleText = resources.getString(R.string.popup_text_sample_text);
    textBounds = new RectF();
  }

  public void updateTextPosition() {
    if (null == textTool) {
      return;
    }

    textPaint = textTool.getPaint();
    textAlignment = textTool.getAlignment();

    // ALIGN_NORMAL, and any other alignment, starts at the left padding edge. Center subtracts
    // half the measured width from the middle, and opposite starts one full width before the right
    // edge. Example: bounds 0 to 200 and text 60 wide give x = 70 when centered and x = 140 when
    // opposite.
    float textCenterX = textBounds.left;

    if (textAlignment == Layout.Alignment.ALIGN_CENTER) {
      textCenterX = textBounds.centerX() - (textPaint.measureText(sampleText) / 2f);
    } else if (textAlignment == Layout.Alignment.ALIGN_OPPOSITE) {
      textCenterX = textBounds.right - textPaint.measureText(sampleText);
    }

    // baseline that centers the text vertically in the bounds
    final float textCenterY = textBounds.centerY() - ((textPaint.descent() + textPaint.ascent()) / 2f);

    textX = textCenterX;
    textY = textCenterY;

    invalidate();
  }

  public void setTextTool(TextTool textTool) {
    this.textTool = textTool;
    updateTextPosition();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Bounds are rebuilt only on a real size change. Padding is subtracted so that placement and
    // clipping both use the content area.
    if ((w != oldw) || (h != oldh)) {
      textBounds.set(getPaddingLeft(), getPaddingTop(),
          w - getPaddingRight(), h - getPaddingBottom());

      updateTextPosition();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (null != textTool) {
      canvas.save();
      // Clipping to the bounds keeps a long sample string from drawing into the padding.
      canvas.clipRect(textBounds);
      canvas.drawText(sampleText, textX, textY, textPaint);
      canvas.restore();
    }
  }
}
