/*
 * Reports free and total space as readable strings such as 5,120MB. The internal figures come from
 * the data partition. The external figures come from external storage and are NA unless it is
 * mounted. Free space counts only the blocks available to the app.
 */
package com.video.animation.maker.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageInfo {
	public static boolean isExternalMounted() {
		String extStorageState = Environment.getExternalStorageState();
		if (extStorageState.equals(Environment.MEDIA_MOUNTED)) return true;
		return false;
	}
	
	public static String getInternalFreeSpace() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		
		return formatSize(availableBlocks*blockSize);
	}
	
	public static String getInternalTotalSpace() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		
		return formatSize(totalBlocks*blockSize);
	}
	
	/**
	 * The state must equal MEDIA_MOUNTED exactly, so read-only mounted storage also reports NA.
	 */
	public static String getExternalFreeSpace() {
		String size = "NA";
		
		if (isExternalMounted()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			size = formatSize(availableBlocks*blockSize);
		}
		
		return size;
	}
	
	public static String getExternalTotalSpace() {
		String size = "NA";
		
		if (isExternalMounted()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			size = formatSize(totalBlocks*blockSize);
		}
		
		return size;
	}
	
	/**
	 * Divides by 1024 at most twice and truncates, so the largest unit is MB. For example,
	 * 5,368,709,120 bytes become 5,242,880 KB and then 5,120 MB. Values under 1024 get no suffix.
	 */
	public static String formatSize(long size) {
		String suffix = null;
		
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}
		
		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
		
		// Inserts commas every three digits from the right; e.g. 1234567 gets commas at offsets 4
		// and then 1, giving 1,234,567.
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}
		
		if (suffix != null) resultBuffer.append(suffix);
		
		return resultBuffer.toString();
	}
}
