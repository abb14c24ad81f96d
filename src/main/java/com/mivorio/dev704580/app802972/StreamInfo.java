/*
 * Holds one reading of a live stream's status page as six integer counters and a title; instances
 * come only from parse or the shared empty one. parse returns null for text that is not a status
 * page, and StreamInfoTask then reports the error itself.
 */
package com.mivorio.dev704580.app802972;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as its server's status page ("7.html") gives it: the body holds
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class StreamInfo {
	/**
	 * All counters are 0 and the title is "", so the empty instance also reads as offline.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(new int[6], "");
	/**
	 * Greedy and DOTALL, so it captures everything from the first body tag to the last closing
	 * one, across lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public final int currentListeners;
	/** 0 while the stream is offline, otherwise online. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	private StreamInfo(int[] numbers, String songTitle) {
		currentListeners = numbers[0];
		status = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.songTitle = songTitle;
	}

	/** The one instance that stands for "no status"; the screens compare against it by reference. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The title now playing, "" when there is none. */
	public String getSongTitle() {
		return songTitle;
	}

	/** Reads a status page; null when the page is not one. */
	static StreamInfo parse(String html) {
		Matcher body = BODY.matcher(html);
		if (!body.find()) {
			return null;
		}
		// The title is last and may itself hold commas.
		String[] values = body.group(1).trim().split(",", 7);
		// Six numbers with no title field give six pieces and so null; a trailing comma gives
		// seven pieces with an empty title.
		if (values.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// The body "12,1,40,100,9,128,Band - Song" gives 12 current, status 1, peak 40, max 100, 9
		// unique, 128 kbps and the title "Band - Song".
		return new StreamInfo(numbers, values[6]);
	}
}
