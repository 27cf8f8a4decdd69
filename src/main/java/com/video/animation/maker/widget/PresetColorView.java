/*
 * Shows one preset color as a focusable swatch: a single full-size ImageView whose background is
 * the color and whose icon, if set, is centered and tinted white on top of it. The color is also
 * kept in a field so getColor can return it.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PresetColorView extends FrameLayout
{
	private ImageView imageView;
	
	private int color;
	
	public PresetColorView(Context context)
	{
		this(context, null);
	}
	
	public PresetColorView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public PresetColorView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		setFocusable(true);
		
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		// The default SRC_ATOP mode paints every visible pixel of the icon white, so only its
		// shape shows over the color.
		imageView.setColorFilter(0xffffffff);
		
		// The color fills the whole frame.
		addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	public void setImageResource(int resId)
	{
		imageView.setImageResource(resId);
	}
	
	public void setImageDrawable(Drawable drawable)
	{
		imageView.setImageDrawable(drawable);
	}
	
	public void setColor(final int color)
	{
		this.color = color;
		imageView.setBackgroundColor(color);
	}
	
	public int getColor()
	{
		return color;
	}
}
