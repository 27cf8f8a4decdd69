/*
 * Base for drawable canvas layers: subclasses supply drawing and history state, while this class
 * keeps the layer's bounds and lets advance move single edges without letting them cross.
 */
package com.video.animation.maker.canvas.layer;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.video.animation.maker.canvas.layers.LayerHistoryEvent.LayerState;

public abstract class BaseLayer {
	
	protected final RectF bounds = new RectF();
	protected float speed = 1;
	
	/**
	 * The same array is returned by every advance call, so callers must read it before the next
	 * call.
	 */
	private boolean [] clipFlags = new boolean[2];
	
	public abstract LayerState createLayerState();

	public abstract void draw(Canvas c);
	
	public void release() {
	}
	
	public RectF getBounds() {
		return bounds;
	}
	
	public void setBounds(RectF b) {
		bounds.set(b);
	}
	
	public boolean isComplete() {
		return true;
	}
	
	public void setSpeed(float spd) {
		speed = spd;
	}
	
	// moves the edges selected by clipState; the result tells
	// whether the horizontal / vertical extent collapsed
	public boolean [] advance(int clipState, float dx, float dy) {

		clipFlags[0] = false;
		clipFlags[1] = false;
		
		// Flag 4096 moves the left edge, 16 the right, 256 the top and 1 the bottom; when both
		// horizontal bits are set, the right edge's result replaces the left's.
		if(hasFlag(clipState, 4096)) {
			clipFlags[0] = clipLeft(dx);
		}
		
		if(hasFlag(clipState, 16)) {
			clipFlags[0] = clipRight(dx);
		}
		
		if(hasFlag(clipState, 256)) {
			clipFlags[1] = clipTop(dy);
		}
		
		if(hasFlag(clipState, 1)) {
			clipFlags[1] = clipBottom(dy);
		}
		
		return clipFlags;
	}
	
	private boolean clipLeft(float dx) {
		// E.g. left 10, right 50 and dx 45 pin left at 50 and report a collapse.
		if((bounds.left + dx) >= bounds.right) {
			bounds.left = bounds.right;
			return true;
		} else {
			bounds.left += dx;
		}
		
		return false;
	}
	
	private boolean clipTop(float dy) {
		if((bounds.top + dy) >= bounds.bottom) {
			bounds.top = bounds.bottom;
			return true;
		} else {
			bounds.top += dy;
		}
		
		return false;
	}
	
	private boolean clipRight(float dx) {
		if((bounds.right + dx) <= bounds.left) {
			bounds.right = bounds.left;
			return true;
		} else {
			bounds.right += dx;
		}
		
		return false;
	}
	
	private boolean clipBottom(float dy) {
		if((bounds.bottom + dy) <= bounds.top) {
			bounds.bottom = bounds.top;
			return true;
		} else {
			bounds.bottom += dy;
		}

		return false;
	}
	
	protected boolean hasFlag(int flags, int flag) {
		return((flags & flag) == flag);	
	}
}
