/*
 * Copies five tags out of a MediaMetadataRetriever into strings that are never null, so callers
 * test isEmpty instead of checking for null.
 */
package com.mivorio.dev704580.app802972;

import android.media.MediaMetadataRetriever;

/** The tags of a bundled or remote track, as the track-info dialog shows them; "" for a missing tag. */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	/** Reads the tags from a retriever whose data source is set. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a tag the source lacks, and that is stored here as "".
		return value != null ? value : "";
	}

	/** True when the track has none of these tags. */
	public boolean isEmpty() {
		// A tag that exists but is empty counts the same as a missing one.
		return title.isEmpty() && artist.isEmpty() && album.isEmpty() && year.isEmpty() && genre.isEmpty();
	}
}
