/*
 * Computes aspect-preserving sizes. fitSize matches one side of the target and lets the other side
 * reach or pass the target's size. fitRect letterboxes an image rectangle inside a canvas
 * rectangle and centers it.
 */
package com.video.animation.maker.util;

import android.graphics.Rect;

public class AspectRatioUtils {
	public static final class ScaledSize {
		public int width, height;
		public ScaledSize() {}
		public ScaledSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
		@Override
		public String toString() {
			return "W=" + width + " H=" + height;
		}
	}
	
	/**
	 * The result covers the target: e.g. 100x50 into 300x300 gives imgProp 2 > surfProp 1, so the
	 * height is matched and the result is 600x300.
	 */
	public static ScaledSize fitSize(int W, int H, int fitW, int fitH) {
		float imgProp = (float) W/H;
		float surfProp = (float) fitW/fitH;
		return (surfProp >= imgProp)
				? new ScaledSize(fitW, Math.round(fitW/imgProp))
				: new ScaledSize(Math.round(fitH*imgProp), fitH);

	}
	
	/**
	 * e.g. image 200x100 into canvas 0,0,300,300: canvasProp 1 < 2, so h = 150, top = 75, bottom =
	 * 225. The result goes into rectOut when it is given, otherwise into a new Rect.
	 */
	public static Rect fitRect(Rect imgRect, Rect canvasRect, Rect rectOut) {
		if (rectOut == null) rectOut = new Rect();
		float imgProp = (float) imgRect.width()/imgRect.height();
		float canvasProp = (float) canvasRect.width()/canvasRect.height();
		
		if (canvasProp >= imgProp) {
			int w = Math.round(canvasRect.height()*imgProp);
			rectOut.top = canvasRect.top;
			rectOut.bottom = canvasRect.bottom;
			rectOut.left = canvasRect.left + (canvasRect.width()-w)/2;
			rectOut.right = rectOut.left + w;
		} else {
			int h = Math.round(canvasRect.width()/imgProp);
			rectOut.left = canvasRect.left;
			rectOut.right = canvasRect.right;
			rectOut.top = canvasRect.top + (canvasRect.height()-h)/2;
			rectOut.bottom = rectOut.top + h;
		}
		
		return rectOut;
	}
}
