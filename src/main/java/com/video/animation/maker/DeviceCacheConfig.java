/*
 * Holds the byte sizes for the image cache and the history image cache. Both are computed once, in
 * a static initializer, the first time the class is used. It also answers two device questions:
 * the exact API level, and the manufacturer.
 */
package com.video.animation.maker;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class DeviceCacheConfig {
	private static int imageCacheSize;
	private static int historyCacheSize;
	
	static {
		initCacheSizes();
	}

	@SuppressLint("NewApi")
	private static void initCacheSizes() {
		// The history cache is a fixed 100 MiB (104857600 bytes) on every device.
		historyCacheSize = 100 * 1024 * 1024;
		
		if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
			// 30% of total memory, capped at 400MB
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			// Needs App's context to be set already; if the class is first used before
			// App.onCreate, this lookup fails on API 16 and up.
			ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(mi);
			// Uses 30% of total memory, capped at 400 MiB. For example, with 1 GiB total,
			// 322122547 bytes stay under the cap. With 2 GiB total, 644245094 bytes exceed it, so
			// 419430400 bytes are used.
			imageCacheSize = Math.min((int)(mi.totalMem * 0.3), 400 * 1024 * 1024);
			
		} else {
			// Below API 16 the total-memory field cannot be used, so a flat 200 MiB is used.
			imageCacheSize = 200 * 1024 * 1024;
		}
		
		// Integer division by one MiB truncates, so 322122547 bytes logs as 307MB.
		Log.v("Device", "maxImageCacheSize=" + (imageCacheSize / (1024 * 1024)) + "MB" + " maxHistoryImageCacheSize=" + (historyCacheSize / (1024 * 1024)));
	}
	
	/**
	 * Return the application image cache size.
	 */
	public static int getImageCacheSize() {
		return imageCacheSize;
	}
	
	
	/**
	 * Return the history image cache size.
	 */
	public static int getHistoryCacheSize() {
		return historyCacheSize;
	}


	public static boolean isIceCreamSandwichMr1() {
		return Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT;
	}
	
	public static boolean isAmazonDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
	}
}
