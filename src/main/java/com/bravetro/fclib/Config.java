/*
 * Loads the native libraries once per process and keeps the app's AssetManager so getAssets can
 * hand it out; getAssets returns null until init has run.
 */
package com.bravetro.fclib;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import com.libloader.core.NativeLibraryLoader;

public final class Config {
	/**
	 * The assets the exporter reads its watermark from.
	 */
	private static AssetManager smAssets;

	/**
	 * Only the asset manager is stored; the display values passed in are not kept.
	 */
	private static void native_init(AssetManager am, float xDpi, float yDpi,
			float screenDensity, int screenWidth, int screenHeight) {
		smAssets = am;
	}

	public static AssetManager getAssets() {
		return smAssets;
	}

	private static boolean smInitComplete = false;

	public static synchronized void init (Context context) {
		init(context, false);
	}

	public static synchronized void init (Context context, boolean sendFcLogs) {
		// The flag is set last, so if a library load throws, a later call tries again.
		if (!smInitComplete) {
			NativeLibraryLoader.loadLibrary(context, "ffmpeg");
			NativeLibraryLoader.loadLibrary(context, "skia_android");
			NativeLibraryLoader.loadLibrary(context, "fc");

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			Config.native_init(
					context.getAssets(),
					metrics.xdpi,
					metrics.ydpi,
					metrics.density,
					metrics.widthPixels,
					metrics.heightPixels
			);
			smInitComplete = true;
		}
	}

}
