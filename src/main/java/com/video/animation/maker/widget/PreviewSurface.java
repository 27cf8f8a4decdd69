/*
 * Displays preview bitmaps on a transparent SurfaceView placed above its window, stretching each
 * bitmap over the whole surface. Surface callbacks record readiness and size while setPreview
 * draws; both lock on the holder so they never interleave, and frames sent while no surface exists
 * are dropped with a warning.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback
{
	private SurfaceHolder holder;
	
	private Rect surfaceRect = new Rect();
	/**
	 * True only between surfaceCreated and surfaceDestroyed; setPreview checks it before locking a
	 * canvas.
	 */
	private boolean surfaceReady;
	
	public PreviewSurface(Context context)
	{
		this(context, null);
	}
    
	public PreviewSurface(Context context, AttributeSet attrs)
	{
        this(context, attrs, 0);
    }
	
	public PreviewSurface(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
        
        // With the surface above the window, the transparent format lets the window show through
        // wherever the bitmap leaves alpha.
        setZOrderOnTop(true);
        
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        holder.setFormat(PixelFormat.TRANSPARENT);
        
        this.holder = holder;
    }
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.i("PreviewSurface", "surfaceChanged() -> width: " + width + ", height: " + height);
		// Set under the holder lock, so a frame drawn by setPreview() never sees a half-set rect.
		synchronized (this.holder)
		{
			surfaceRect.set(0, 0, width, height);
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i("PreviewSurface", "surfaceCreated()");
		synchronized (this.holder)
		{
			surfaceReady = true;
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i("PreviewSurface", "surfaceDestroyed()");
		synchronized (this.holder)
		{
			surfaceReady = false;
		}
	}
	
	public void setPreview(Bitmap bitmap)
	{
		synchronized (holder)
		{
			if (surfaceReady)
			{
				Canvas canvas = null;
				
				try
				{
					// A null dirty rect asks for the whole surface; lockCanvas can still return
					// null when the surface is not usable.
					canvas = holder.lockCanvas(null);
					
					if (canvas != null)
					{
						// With a null source rect the entire bitmap is scaled into the size from
						// the last surfaceChanged, ignoring aspect ratio.
						canvas.drawBitmap(bitmap, null, surfaceRect, null);
					}
					else
					{
						Log.w("PreviewSurface", "setPreview(Bitmap) -> Canvas is null not ready to draw!");
					}
				}
				finally
				{
					if (canvas != null)
					{
						// Unlocking in finally posts the frame and releases the surface even when
						// drawing throws.
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
			else
			{
				Log.w("PreviewSurface", "setPreview(Bitmap) -> Surface not ready for drawing!");
			}
		}
	}
}
