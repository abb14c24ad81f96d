/*
 * Formats a duration as a clock string, dropping partial seconds and treating negatives as zero.
 */
package com.mivorio.dev704580.app802972;

import java.util.Locale;

/** Formats a track time. */
public class TimeFormatter {
	/** Milliseconds as m:ss, or h:mm:ss from an hour on. */
	public static String format(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		if (seconds >= 3600) {
			// 3661000 ms gives "1:01:01", and 59999 ms gives "0:59".
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
