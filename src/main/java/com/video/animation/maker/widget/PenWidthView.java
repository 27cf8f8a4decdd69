package com.video.animation.maker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.video.animation.maker.R;

/** A special ImageView responsible for showing the width, color and alpha of canvas-pen. 
 * Provides setters to update the properties. */
public class PenWidthView extends ImageView
{
	private int previewWidth;
	private int previewColor;
	private int previewAlpha;
	
	private float centerX;
	private float centerY;
	private Rect padding;
	
	private final Paint previewPaint;
	private Drawable shadowDrawable;
	
	public PenWidthView(Context context)
	{
		this(context, null);
	}
	
	public PenWidthView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public PenWidthView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		previewAlpha = 0xff;
		previewWidth = 1;
		padding = new Rect();
		
		// The red default is kept until setPreviewColor() is called; previewColor itself starts as
		// 0.
		previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		previewPaint.setStyle(Paint.Style.FILL);
		previewPaint.setColor(0xffff0000);
		
		shadowDrawable = getResources().getDrawable(R.drawable.popup_tool_preview_shadow);
	}
	
	/**Sets the alpha value for the preview drawing.
	 * @param alpha value for the new preview. */
	public void setPreviewAlpha(int alpha)
	{
		previewAlpha = alpha;
		previewPaint.setAlpha(alpha);
		invalidate();
	}
	
	/**Sets the color value for the preview drawing.
	 * @param color value for the new preview. */
	public void setPreviewColor(int color)
	{
		// The getter always returns an opaque color, while the paint uses previewAlpha for its
		// alpha channel.
		previewColor = color | (0xff << 24);//NOTE storing complete color value here.
		previewPaint.setARGB(previewAlpha, Color.red(color),
								Color.green(color),
								Color.blue(color));
		invalidate();
	}
	
	/**Sets the width for the preview drawing.
	 * @param width of the preview-shape in concentric to the PenWidthView. */
	public void setPreviewWidth(int width)
	{
		if (previewWidth != width)
		{
			// Keeps the drawn circle's radius at least half a pixel.
			previewWidth = Math.max(1, width);//Minimum value accepted is 1;
			invalidate();
		}
	}
	
	/**@return Alpha value of the preview in use.*/
	public int getPreviewAlpha()
	{
		return previewAlpha;
	}
	
	/**@return Color value of the preview in use. Will always have the first 8 bits as '0xff'.*/
	public int getPreviewColor()
	{
		return previewColor;
	}
	
	/**@return Width of the preview in use.*/
	public int getPreviewWidth()
	{
		return previewWidth;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		Rect padding = this.padding;
		shadowDrawable.setBounds(	getPaddingLeft(),
									getPaddingTop(),
									w - getPaddingRight(),
									h - getPaddingBottom());
		
		// Adopts the shadow drawable's own padding as the view padding, so the ImageView content
		// sits inside the shadow.
		shadowDrawable.getPadding(padding);
		
		setPadding(padding.left, padding.top, padding.right, padding.bottom);
		
		centerX = w / 2.f;
		centerY = h / 2.f;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.drawCircle(centerX, centerY, previewWidth / 2.f, previewPaint);
		
		// The shadow is drawn after the circle, so it overlays the preview.
		shadowDrawable.draw(canvas);
	}
}
