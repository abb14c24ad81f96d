package com.mivorio.dev704580.app802972;

/** Callback of {@link AssetInfoTask} and {@link LocalInfoTask}, called on the main thread. */
public interface TrackInfoListener {
	/**
	 * @param trackInfo the track's tags (empty strings for the tags it lacks), or null when the
	 *            track could not be read
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
