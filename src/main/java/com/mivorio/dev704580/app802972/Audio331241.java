/*
 * Configures a track list screen backed by Audio331241_PlaylistManager and wires its four helpers
 * through the factory overrides. The helpers fill the trackInfo fields, call updateTrackInfo and
 * set trackInfoLoaded. This screen shows a description from the item and no url.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 331241: lists its tracks through Audio331241_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio331241StreamListener, Audio331241TrackInfoListener,
 * Audio331241LoadRunnable and Audio331241ErrorRunnable.
 */
public class Audio331241 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription;
	/** Set by the helpers once the fields are filled. */
	boolean trackInfoLoaded;

	public Audio331241() {
		super(R.string.Audio331241_activity_title, R.array.Audio331241_track_files,
				R.array.Audio331241_track_titles, R.array.Audio331241_track_descriptions, R.array.Audio331241_track_types,
				R.layout.audio_list_row_audio331241, Audio331241_PlaylistManager.class,
				Audio331241_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		// No playlist is held here; reads and writes go to the manager class.
		return Audio331241_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio331241_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		// A new listener for each request, bound to the requested item.
		return new Audio331241StreamListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio331241TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio331241LoadRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio331241ErrorRunnable(this);
	}

	/** Shows the fields the helpers filled. */
	void updateTrackInfo() {
		// Slots in order: title, artist, album, year, null genre, comment, description and null
		// url; the comment is always empty as the helpers set it.
		setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum,
				trackInfoYear, null, trackInfoComment, trackInfoDescription, null);
	}
}
