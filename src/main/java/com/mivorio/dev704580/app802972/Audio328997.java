/*
 * Configures a track list screen by passing its title, its track file, title, description and type
 * arrays, a row layout and its playlist manager to AudioListActivity. The overrides route the
 * current playlist to Audio328997_PlaylistManager and create a new helper for each request: one
 * for stream info, one for track tags, a fallback and an error step. The helpers fill the info
 * fields, and updateTrackInfo then passes them to setTrackInfo.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 328997: lists its tracks through Audio328997_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio328997StreamListener, Audio328997TrackInfoListener,
 * Audio328997LoadRunnable and Audio328997ErrorRunnable.
 */
public class Audio328997 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/** Set by the helpers once the fields are filled. */
	boolean infoAvailable;

	public Audio328997() {
		super(R.string.Audio328997_activity_title, R.array.Audio328997_track_files,
				R.array.Audio328997_track_titles, R.array.Audio328997_track_descriptions, R.array.Audio328997_track_types,
				R.layout.audio_list_row_audio328997, Audio328997_PlaylistManager.class,
				Audio328997_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		// No playlist is kept in a field here; every read goes to the manager class.
		return Audio328997_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio328997_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		// A fresh listener for each request captures the item, so a result is matched with the
		// track it was asked for.
		return new Audio328997StreamListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio328997TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio328997LoadRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio328997ErrorRunnable(this);
	}

	void handleStreamInfo(AudioItem item, StreamInfo info) {
		showTrackInfo(item, info);
	}

	void updateTrackInfo() {
		// Slot by slot: title, artist, album, no year (null), genre, comment, description and no
		// url (null); this screen keeps no year or url.
		setTrackInfo(infoTitle, infoArtist, infoAlbum, null, infoGenre, infoComment, infoDescription, null);
	}
}
