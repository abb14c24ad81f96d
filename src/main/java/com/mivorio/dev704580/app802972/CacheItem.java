/*
 * A plain record whose public fields callers read and change directly; empty() gives state NONE,
 * no file and position 0.
 */
package com.mivorio.dev704580.app802972;

/** The cache record of one track: its file in the cache folder, its state and its saved playback position. */
public class CacheItem {
	/**
	 * Holds download states and player states in one enum.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		/** Not busy: found in the cache when asked for again, or its file just deleted. */
		READY,
		PLAYING, PAUSED, STOPPED, STREAMING
	}

	/** Name of the track's file in the cache folder; empty until a download is started. */
	public String fileName = "";
	/** True once the file holds the whole download. */
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/** Saved playback position, in milliseconds. */
	public int progress;

	/** The record of a track the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
