/*
 * Application object that sets up process-wide state on launch. At startup it initialises the
 * library config and the clipboard and saves the application context. It then records first-run
 * and version-change flags, caches the display size in pixels and dp, stores the first launch
 * time, and configures the image loader. Static accessors share this state: the cached screen
 * size, the splash-finished flag, and a lazily reopened SQLite database that is guarded by a lock.
 */
package com.video.animation.maker;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bravetro.fclib.Config;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.video.animation.maker.clipboard.Clipboard;
import com.video.animation.maker.prefs.AppStatePrefs;
import com.video.animation.maker.prefs.UserSettings;
import com.video.animation.maker.project.FrameImageLoader;
import com.video.animation.maker.database.ProjectDbHelper;

public class App extends Application {
	private static Context appContext;
	private static boolean firstRun;
	private static boolean versionChanged;

	private static boolean splashFinished;

	public static float screenHeightDp = 0f;
	public static float screenWidthDp = 0f;

	/**
	 * Width in pixels at index 0 and height at index 1. Both stay 0 until loadDisplayMetrics runs
	 * in onCreate.
	 */
	private static int[] displaySize = {0,0};

	private static SQLiteDatabase database;
	private static final Object databaseLock = new Object();
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext so the extra dex files are available before any class they
		// contain is loaded.
		android.support.multidex.MultiDex.install(base);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		Config.init(getBaseContext());
		Clipboard.init(this);
		// DeviceCacheConfig's static initializer reads this context, so that class must not be
		// first used before this assignment.
		appContext = getApplicationContext();
		splashFinished = false;
		updateStoredVersion();

		loadDisplayMetrics();

		// set launch time if needed
		if (0 == UserSettings.getLaunchTime()) {
			UserSettings.setLaunchTime(System.currentTimeMillis());
		}

		// Configure image loader
		final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		
		// Images are neither cached in memory nor on disk, are decoded by FrameImageLoader, and
		// load on four threads.
		final ImageLoaderConfiguration.Builder imageLoadConfigBuilder = new ImageLoaderConfiguration.Builder(getBaseContext())
				.defaultDisplayImageOptions(defaultOptions)
				.imageDecoder(FrameImageLoader.getInstance())
				.threadPoolSize(4);
		
		final ImageLoaderConfiguration imageLoadConfig = imageLoadConfigBuilder.build();
		
		ImageLoader.getInstance().init(imageLoadConfig);
		
	}

	private void updateStoredVersion() {
		final int prevVersionCode = AppStatePrefs.getLastStoredVersion();

		// A stored version of 0 means nothing was saved yet, so this launch is flagged as the
		// first run.
		if (0 == prevVersionCode) {
			firstRun = true;
			AppStatePrefs.markFirstRun();
		}

		// Any stored value other than 63, including 0 on first run, sets versionChanged and then
		// stores 63, so the flag is raised once per change.
		if (63 != prevVersionCode) {
			versionChanged = true;
			AppStatePrefs.setLastStoredVersion(63);
		}
	}

	public static boolean isSplashFinished() {
		return App.splashFinished;
	}

	public static void markSplashFinished() {
		App.splashFinished = true;
	}

	private void loadDisplayMetrics() {
		final WindowManager dm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = dm.getDefaultDisplay();

		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		displaySize[0] = metrics.widthPixels;
		displaySize[1] = metrics.heightPixels;

		// Converts pixels to dp by dividing by the density factor: for example, 1080 pixels at
		// density 3.0 gives 360 dp.
		screenWidthDp = metrics.widthPixels / metrics.density;
		screenHeightDp = metrics.heightPixels / metrics.density;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static SQLiteDatabase getDatabase() {
		synchronized (databaseLock) {
			// The database is reopened only when it is missing or closed. If ProjectDbHelper
			// throws SQLiteException, the error is logged and the previous value is kept, which
			// may be null or a closed instance.
			if (null == database || !database.isOpen()) {
				try {
					database = ProjectDbHelper.getDatabase();
					Log.w("DB", "MyApp.getSQLiteDatabase() -> opened!");
				} catch (SQLiteException ex) {
					// swallow
					Log.e("DB", "MyApp.getSQLiteDatabase()", ex);
				}
			}

			if (database != null) {
				Log.w("DB", "MyApp.getSQLiteDatabase() -> isOpen: " + database.isOpen() + ", isDbLockedByOtherThreads: " + database.isDbLockedByOtherThreads() + ", isDbLockedByCurrentThread: " + database.isDbLockedByCurrentThread());
			} else {
				Log.w("DB", "smSQLiteDatabase is null!");
			}
			
			return database;
		}
	}

	public static int getScreenWidth() {
		return displaySize[0];
	}

	public static int getScreenHeight() {
		return displaySize[1];
	}

}
