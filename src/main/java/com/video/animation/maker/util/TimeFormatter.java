/*
 * Formats a millisecond duration either as clock time (mm:ss, or hh:mm:ss with hours not capped at
 * 24) or as weeks, days and hh:mm:ss.
 */
package com.video.animation.maker.util;

import java.util.Locale;

public class TimeFormatter {
	public static String formatTime(long timeMs, boolean hours, boolean clockTime) {
		String timeText = "";
		long timeSeconds = timeMs / 1000;
		int secs = (int)(timeSeconds % 60);
		int mins = (int)((timeSeconds % 3600) / 60);

		if (clockTime) {
			if (hours) {
				int hrs = (int)(timeSeconds / 3600);

				timeText = String.format(Locale.US, "%02d:%02d:%02d", hrs, mins, secs);
			} else {
				timeText = String.format(Locale.US, "%02d:%02d", mins, secs);
			}
		} else {
			// e.g. 700,000 s: 1 week, leaving 95,200 s, which is 1 day; the day remainder of 8,800
			// s is 02:26:40, giving 1w 1d 02:26:40.
			long remainderHrs = timeSeconds % (60*60*24);
			int hrs = (int)(remainderHrs / 3600);
			long remainderDays = timeSeconds % (60*60*24*7);
			int days = (int)(remainderDays / (60*60*24));
			int weeks = (int)(timeSeconds / (60*60*24*7));

			timeText = String.format(Locale.US, "%dw %dd %02d:%02d:%02d", weeks, days, hrs, mins, secs);
		}
		
		return timeText;
	}
}
