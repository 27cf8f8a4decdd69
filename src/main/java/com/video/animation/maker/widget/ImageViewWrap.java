package com.video.animation.maker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose measured size is the largest 16:9 box that fits the size offered by the parent.
 */
public class ImageViewWrap extends ImageView
{
	public ImageViewWrap(Context context)
	{
		super(context);
		init();
	}
	
	public ImageViewWrap(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public ImageViewWrap(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			
		// An unconstrained axis gets at least the 16:9 match of the other axis's size, so the fit
		// still has a bound to work with and fills the bounded axis.
		if (widthMode == MeasureSpec.UNSPECIFIED)
		{
			widthSize = (int) Math.ceil(heightSize * 16f / 9f);
		}
		
		else if (heightMode == MeasureSpec.UNSPECIFIED)
		{
			heightSize = widthSize;
		}
		
		//fit the largest 16:9 box into the available size
		float[] measuredDimension = new float[] { widthSize, heightSize };
		// The smaller per-axis factor keeps both sides in bounds. Example: 1600x1000 gives
		// min(100, 111.1) = 100, so 1600x900.
		final float scale = Math.min(measuredDimension[0] / 16f,
				measuredDimension[1] / 9f);
		measuredDimension[0] = 16f * scale;
		measuredDimension[1] = 9f * scale;
		
		setMeasuredDimension((int) measuredDimension[0], (int) measuredDimension[1]);
	}
}
