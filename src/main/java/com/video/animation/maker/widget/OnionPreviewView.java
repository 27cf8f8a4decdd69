/*
 * Draws a white strip with "0" in the middle and numbered labels fanning out to each side,
 * alternating above and below the center line, each label faded by its own alpha. setData stores
 * the step and counts, picks a text size and precomputes one alpha per label from two-value
 * ranges; onDraw only lays out and paints them, and draws nothing but the background until setData
 * has been called once.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class OnionPreviewView extends View
{
	/**
	 * Screen density, used to scale the text size and the small extra gaps between labels.
	 */
	final float density;
	private Paint textPaint;
	
	private int step;
	private int leftCount;
	private int rightCount;
	
	private float[] leftAlphas;
	private float[] rightAlphas;
	
	public OnionPreviewView(Context context)
	{
		super(context);
		
		density = context.getResources().getDisplayMetrics().density;
		initPaint();
	}
	
	public OnionPreviewView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		density = context.getResources().getDisplayMetrics().density;
		initPaint();
	}
	
	public OnionPreviewView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		density = context.getResources().getDisplayMetrics().density;
		initPaint();
	}
	
	private void initPaint()
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(25.f * density);
		paint.setTextAlign(Paint.Align.CENTER);
		
		textPaint = paint;
	}
	
	/**
	 * left and right each hold a start and an end opacity as fractions; label i on a side reads i
	 * * step.
	 */
	public void setData(int step, float[] left, float[] right, int leftCount, int rightCount)
	{
		// A value of 10 or more means the widest label has at least two digits, so the text
		// shrinks from 25 to 20 density-scaled pixels.
		if (Math.max((leftCount * step), (rightCount * step)) >= 10)
		{
			textPaint.setTextSize(20.f * density);
		}
		else
		{
			textPaint.setTextSize(25.f * density);
		}
		
		this.step = step;
		this.leftCount = leftCount;
		this.rightCount = rightCount;
		
		computeAlphas(leftCount, rightCount, left, right);
		invalidate();
	}
	
	/**
	 * Interpolates linearly from the start alpha at index 0 toward the end alpha at the last
	 * index, scaled to 0..255; left and right need at least two entries each. For leftCount 3 and
	 * left {1.0, 0.2} the step is 0.8 / -2 = -0.4, giving 255, 153 and 51. With a count of one the
	 * divisor is held at 1, so only the start value is used.
	 */
	private void computeAlphas(int leftCount, int rightCount, float[] left, float[] right)
	{
		leftAlphas = new float[leftCount];
		rightAlphas = new float[rightCount];
		
		final float leftAlphaStep = (left[0] - left[1]) / (0 - Math.max(leftCount - 1, 1));
		final float rightAlphaStep = (right[0] - right[1]) / (0 - Math.max(rightCount - 1, 1));
		
		final float startLeftAlpha = left[0];
		final float startRightAlpha = right[0];
		
		for(int i=0; i<leftCount; i++)
		{
			leftAlphas[i] = ((i * leftAlphaStep + startLeftAlpha) * 0xff) / 1f;
		}
		
		for(int i=0; i<rightCount; i++)
		{
			rightAlphas[i] = ((i * rightAlphaStep + startRightAlpha) * 0xff) / 1f;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.WHITE);
		
		if (leftAlphas != null && rightAlphas != null)
		{
			// Adding a third of the text size lowers the baseline so the digits sit roughly
			// centered on the middle of the height.
			int textLocationY = (int) ((getHeight() / 2) + (textPaint.getTextSize() / 3f));
			int oddStepX = getWidth() / 8;
			int evenStepX = getWidth() / 2 / 3;
			
			// Odd labels start an eighth of the width from center and even ones a sixth; with
			// width 480 that is x 180 and 160 on the left.
			int oddPartLocationX = getWidth() / 2 - oddStepX;
			int evenPartLocationX = getWidth() / 2 - evenStepX;
			
			textPaint.setAlpha(0xff);
			canvas.drawText("0", getWidth() / 2, textLocationY, textPaint);
			
			for(int i=1; i<=leftCount; i++)
			{
				int textX = 0;
				int textY = 0;
				
				if ((i % 2) > 0)
				{
					textX = oddPartLocationX;
					textY = textLocationY - (getHeight() / 6);
				}
				else
				{
					textX = (int) (evenPartLocationX - (4 * density));
					textY = textLocationY + (getHeight() / 6);
				}
				
				// Left labels read the alpha array backwards, so the label next to "0" gets the
				// last computed alpha and the outermost gets the first; the right side below reads
				// forwards.
				textPaint.setAlpha((int)leftAlphas[leftAlphas.length-i]);
				canvas.drawText((i * step) + "", textX, textY, textPaint);
				
				if ((i % 2) > 0)
				{
					// Odd labels step outward by an eighth of the width plus 4 density-pixels,
					// even labels by a sixth, keeping the upper and lower rows staggered.
					oddPartLocationX = (int) (oddPartLocationX - ((oddStepX + (4 * density))));
				}
				else
				{
					evenPartLocationX -= evenStepX;
				}
			}
			
			oddPartLocationX = getWidth() / 2 + oddStepX;
			evenPartLocationX = getWidth() / 2 + evenStepX;
			
			for(int i=1; i<=rightCount; i++)
			{
				int textX = 0;
				int textY = 0;
				
				if ((i % 2) > 0)
				{
					textX = oddPartLocationX;
					textY = textLocationY - (getHeight() / 6);
				}
				else
				{
					textX = (int) (evenPartLocationX + (4 * density));
					textY = textLocationY + (getHeight() / 6);
				}
				
				textPaint.setAlpha((int)rightAlphas[i-1]);
				canvas.drawText((i * step) + "", textX, textY, textPaint);
				
				if ((i % 2) > 0)
				{
					oddPartLocationX = (int) (oddPartLocationX + (oddStepX + (4 * density)));
				}
				else
				{
					evenPartLocationX += evenStepX;
				}
			}
		}
	}
}
