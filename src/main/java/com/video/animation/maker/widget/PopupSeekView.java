/*
 * Horizontal slider that maps touch x onto an integer progress between 0 and max along a track
 * inset by the thumb radius at both ends. onTouchEvent turns down, move and up positions into
 * progress through xToProgress, restores the touch-down value on cancel, and reports start, stop
 * and change events to one optional listener. onDraw recomputes the thumb position from progress
 * on every frame. setProgress and setMax only store the value and redraw, without notifying the
 * listener.
 */
package com.video.animation.maker.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.video.animation.maker.R;

/**
 * A simple SeekBar-like view whose track, progress and thumb sizes are taken from
 * dimension resources.
 */
public class PopupSeekView extends View
{
	/**
	 * On touch-down onStartTrackingTouch arrives before the resulting onProgressChanged, while on
	 * release onStopTrackingTouch arrives before the final onProgressChanged.
	 */
	public interface OnPopupSeekListener
	{
		public void onStartTrackingTouch(PopupSeekView seekBar);
		
		public void onStopTrackingTouch(PopupSeekView seekBar);
		
		public void onProgressChanged(PopupSeekView seekBar, int progress, boolean fromUser);
	}
	
	private OnPopupSeekListener listener;
	
	private int progress;
	private int max;
	
	/**
	 * Set once the finger has moved more than the touch slop since touch-down, and reset on every
	 * new touch-down.
	 */
	private boolean dragging;
	
	private final Paint trackPaint;
	private final Paint progressPaint;
	private final Paint thumbPaint;
	private final Paint shadowPaint;
	
	private float paddingLeft;
	private float paddingRight;
	private float progressX;
	
	private float thumbRadius;
	private float thumbInnerRadius;
	
	private final int touchSlop;
	private float downX;
	/**
	 * Progress at touch-down, put back when the gesture is cancelled.
	 */
	private int downProgress;
	
	public PopupSeekView(Context context)
	{
		this(context, null);
	}
	
	public PopupSeekView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public PopupSeekView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		Resources resource = getResources();
		
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		//default values
		max = 100;
		progress = 50;
		thumbRadius = resource.getDimension(R.dimen.popup_seek_view_thumb_size) / 2.f;
		thumbInnerRadius = 0.43f * thumbRadius;
		
		float trackSize = resource.getDimension(R.dimen.popup_seek_view_track_size);
		float progressSize = resource.getDimension(R.dimen.popup_seek_view_progress_size);
		
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		trackPaint.setStrokeWidth(trackSize);
		trackPaint.setColor(0xffffffff);
		
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStrokeWidth(progressSize);
		progressPaint.setColor(0xffffa300);
		
		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setColor(0xaaffa300);
		
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint.setStyle(Paint.Style.FILL);
		thumbPaint.setColor(0xffffffff);
		
		// Insetting the track by the thumb radius keeps the whole thumb circle inside the view at
		// 0 and at max.
		paddingRight = thumbRadius;
		paddingLeft = paddingRight;
	}
	
	public int getMax()
	{
		return max;
	}
	
	public int getProgress()
	{
		return progress;
	}
	
	public void setMax(int max)
	{
		this.max = max;
		invalidate();
	}
	
	public void setProgress(int progress)
	{
		this.progress = progress;
		invalidate();
	}
	
	public void setOnPopupSeekListener(OnPopupSeekListener listener)
	{
		this.listener = listener;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Pointer actions of a second finger keep the progress as it is.
		int newProgress = progress;
		
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				dragging = false;
				downProgress = progress;
				downX = event.getX(0);
				
				// Progress jumps straight to the touched point instead of waiting for movement.
				newProgress = xToProgress(event.getX(0));
				
				if (listener != null)
				{
					listener.onStartTrackingTouch(this);
				}
			}
			break;
			
			case MotionEvent.ACTION_MOVE:
			{
				if (!dragging && Math.abs(event.getX() - downX) > touchSlop)
				{
					// Past the slop the gesture counts as a drag, so parents such as scrolling
					// containers are told not to take over the remaining events.
					getParent().requestDisallowInterceptTouchEvent(true);
					dragging = true;
				}
				
				newProgress = xToProgress(event.getX(0));
			}
			break;
			
			case MotionEvent.ACTION_CANCEL:
			{
				// Any resulting change is still sent to onProgressChanged below with fromUser set
				// to true.
				newProgress = downProgress;
				if (listener != null)
				{
					listener.onStopTrackingTouch(this);
				}
			}
			break;
			
			case MotionEvent.ACTION_UP:
			{
				newProgress = xToProgress(event.getX(0));
				
				if (listener != null)
				{
					listener.onStopTrackingTouch(this);
				}
			}
			break;
		}
		
		if (progress != newProgress)
		{
			progress = newProgress;
			
			if (listener != null)
			{
				listener.onProgressChanged(this, newProgress, true);
			}
			
			invalidate();
		}
		
		// Every event is consumed so this view keeps receiving the rest of the gesture.
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		//compute the progress indicator x location
		final float trackWidth = (getMeasuredWidth() - paddingLeft - paddingRight);
		progressX = (trackWidth * ((float) progress / max)) + paddingLeft;
		
		//draw the track and progress
		final float cy = getMeasuredHeight() / 2f;
		// A negative progress would put the thumb left of the track, so it is held at the track
		// start.
		final float px = Math.max(progressX, paddingLeft);
		canvas.drawLine(paddingLeft, cy, getMeasuredWidth() - paddingRight, cy, trackPaint);
		canvas.drawLine(paddingLeft, cy, px, cy, progressPaint);
		
		//draw the thumb
		canvas.drawCircle(px, cy, thumbRadius, shadowPaint);
		canvas.drawCircle(px, cy, thumbInnerRadius, thumbPaint);
	}
	
	/**
	 * Computes the progress value corresponding to the 'x' location
	 *
	 * @param x X-location of touch event
	 * @return progress determined by the touch event
	 */
	private int xToProgress(float x)
	{
		if (x < paddingLeft)
		{
			x = paddingLeft;
		}
		else if (x > (getMeasuredWidth() - paddingRight))
		{
			x = (getMeasuredWidth() - paddingRight);
		}
		
		// The clamped x is taken as a fraction of the track and truncated toward zero; with width
		// 220 and thumb radius 10 the track is 200 wide, so x 110 gives 100 / 200 * 100 = 50.
		return (int) ((x - paddingLeft) / (getMeasuredWidth() - paddingRight - paddingLeft) * max);
	}
}
