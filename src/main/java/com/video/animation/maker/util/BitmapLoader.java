/*
 * Decodes an image file with BitmapFactory, which subsamples it by sampleSize to shrink the
 * decoded bitmap.
 */
package com.video.animation.maker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
	public static Bitmap decodeSampled(String path, int sampleSize) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, o);
	}
}
