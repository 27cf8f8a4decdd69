package com.video.animation.maker.canvas.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.video.animation.maker.canvas.layers.LayerHistoryEvent.LayerState;
import com.video.animation.maker.canvas.layers.BitmapLayer.BitmapLayerState;
import com.video.animation.maker.canvas.helper.BitmapHolder;
import com.video.animation.maker.canvas.helper.BitmapMask;

public class BitmapLayer extends BaseLayer {

	private BitmapHolder holder;
	private BitmapMask mask;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	
	@Override
	public LayerState createLayerState() {
		return createBitmapLayerState();
	}

	@Override
	public void release() {
		if(holder != null) {
			holder.release();
			holder = null;
		}
		if(mask != null) {
			mask.release();
			mask = null;
		}
	}
	
	public BitmapLayerState createBitmapLayerState() {
		BitmapLayerState layerState = new BitmapLayerState();
		layerState.setRedoBitmap(mask);
		
		return layerState;
	}
		
	public void setBitmap(Bitmap b) {
		// setFrame takes its own reference and releases the previous holder; the wrap is ours to release.
		BitmapHolder h = BitmapHolder.wrap(b);
		setFrame(h);
		h.release();
	}
	
	public void setFrame(BitmapHolder h) {
		
		final BitmapHolder old = holder;
		
		// The layer keeps its own reference through acquire, so the caller's holder h stays the
		// caller's to release.
		holder = h.share();
		
		if(old != null) {
			old.release();
		}
		
		final Bitmap b = holder.getBitmap();
		
		bounds.set(0, 0, b.getWidth(), b.getHeight());

		// The mask is rebuilt from the new bitmap on every frame change; the previous mask is
		// released here.
		if(mask != null) {
			mask.release();
		}
		mask = BitmapMask.wrap(h.getBitmap());
	}
	
	public BitmapHolder copyFrame() {
		// Each call hands out another acquired reference that the caller must release.
		return holder.share();
	}
	
	@Override
	public void draw(Canvas c) {
		if(holder == null)
			return;
		
		c.drawBitmap(holder.getBitmap(), null, bounds, paint);	
	}
}
