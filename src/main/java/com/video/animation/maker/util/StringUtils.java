/*
 * Small string helpers: an empty-or-null test, equality that treats two nulls as equal, and
 * minutes:seconds formatting.
 */
package com.video.animation.maker.util;

public class StringUtils {
	public static boolean isBlank(CharSequence sq) {
        return sq == null || sq.length() == 0;
    }
	
	public static boolean isSameString(String str1, String str2) {
		if (str1 != null) return str1.equals(str2);
		if (str2 != null) return str2.equals(str1);
		return true;
	}
	
	/**
	 * The modulo drops whole hours: 3,725,000 ms gives 02:05.
	 */
	public static String formatMinutesSeconds(long timeMs) {
    	long secs = (timeMs%60000)/1000;
    	long mins = (timeMs%3600000)/60000;
    	
    	String secsStr = String.format("%02d", secs);
    	String minsStr = String.format("%02d", mins);
    	
    	return minsStr + ":" + secsStr;
    }
}
