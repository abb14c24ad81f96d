/*
 * Configures a track list screen backed by Audio331169_PlaylistManager and wires its four helpers
 * through the factory overrides. The helpers fill the trackInfo fields, call updateTrackInfo and
 * set showingTrackInfo. This screen shows the item's description and leaves the url slot null.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 331169: lists its tracks through Audio331169_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio331169StreamListener, Audio331169TrackInfoListener,
 * Audio331169LoadRunnable and Audio331169ErrorRunnable.
 */
public class Audio331169 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/** Set by the helpers once the fields are filled. */
	boolean showingTrackInfo;

	public Audio331169() {
		super(R.string.Audio331169_activity_title, R.array.Audio331169_track_files,
				R.array.Audio331169_track_titles, R.array.Audio331169_track_descriptions, R.array.Audio331169_track_types,
				R.layout.audio_list_row_audio331169, Audio331169_PlaylistManager.class,
				Audio331169_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		// No playlist is held here; reads and writes go to the manager class.
		return Audio331169_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio331169_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		// A new listener for each request, bound to the requested item.
		return new Audio331169StreamListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio331169TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio331169LoadRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio331169ErrorRunnable(this);
	}

	/** Shows the fields the helpers filled. */
	void updateTrackInfo() {
		// Slots in order: title, artist, album, year, null genre, shoutcast in the comment slot,
		// description, null url.
		setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum,
				trackInfoYear, null, trackInfoShoutcast, trackInfoDescription, null);
	}
}
